package libs.warptec.ChainRunnables;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import libs.warptec.Helpers.BitmapOption;

/**
 * Uses CRLoadCachedImage and upscales or downscales the image to a bound size and
 * then returns it. If there's a scaled image in the cache, it is loaded
 * without executing CRLoadCachedImage before.
 *
 */
public class CRLoadScaledCachedImage extends ChainRunnable {
	
	// The target size of this image. It will be resized to 
	// this size and cached with this size in mind.
	private int _size;
	
	// The URL of the ORIGINAL image.
	private String _url;
	
	// This will be available after the run method has finished.
	public Bitmap scaledImage = null;
	
	// A context. This is needed for the cache runnables.
	private Context C;
	
	// CRs used by this CR.
	private CRReadCache read = null;
	private CRLoadCachedImage loadCachedImage = null;
	
	
	// This is true if the first stage has been executed. Stage one
	// tries to load a scaled, cached image.
	private boolean Stage1Executed = false;
	
	// This is true if the second stage has been executed. Stage two
	// executes CRLoadCachedImage, scales the image and then caches it.
	private boolean Stage2Executed = false;
	
	/**
	 * If originalUrl is null, the URL is taken from the previous
	 * runnable's or this runnable's result.
	 * @param originalUrl The URL of the original image
	 * @param scaledSize The size of the shorter bound of the scaled image
	 * @param context A context
	 */
	public CRLoadScaledCachedImage(String originalUrl, int scaledSize, Context context) {
		super();
		_size = scaledSize;
		_url = originalUrl;
		C = context;
	}
	
	/**
	 * This method can be used to find out whether the full image must be
	 * loaded after the first stage has finished. This is usually the case
	 * when no scaled image was in the cache. If the loading has already 
	 * been done, this method returns false.
	 * @return True, if the full image must be loaded.
	 */
	public boolean NeedsLoadImage() {
		// True only after a first run() that found no usable scaled copy. Calling run() again then
		// performs stage 2.
		return (Stage1Executed) && !Stage2Executed && !Success;
	}
	
	/**
	 * Loads the image.
	 */
	@Override
	public void run() {
		Success = false;
		
		String inpUrl = _url;
		
		// Fallback order is the previous result as a String, then as bytes, then this runnable's
		// Result as a String, then as bytes. The next step is tried only when the previous one
		// throws, so a null result ends the search.
		if (inpUrl == null) {
			try {
				inpUrl = (String)PreviousRunnable.Result;
			} catch (Throwable t) {
				try {
					inpUrl = new String((byte[])PreviousRunnable.Result);
				} catch (Throwable t2) {
					try {
						inpUrl = (String)Result;
					} catch (Throwable t3) { 
						try {
							inpUrl = new String((byte[])Result);
						} catch (Throwable t4) {}
					}
				}
			}
			// The resolved URL is kept so that the stage 2 call reuses it.
			_url = inpUrl;
		}
		
		
		
		try {
			// Each call advances one stage. Once stage 1 has run, every later call repeats stage
			// 2.
			if (!Stage1Executed) {
				// Stage 1.
				// Try to load a scaled image.
				Stage1Executed = true;
				// The scaled copy's key is the URL with the size appended, e.g. "x.jpg" with size
				// 200 gives "x.jpg200".
				read = new CRReadCache(C, inpUrl+_size);
				read.run();
				
				// If it was successful, decode it
				if (read.Success) {
					CRDecodeBytesToBitmap deco = new CRDecodeBytesToBitmap();
					deco.PreviousRunnable = read;
					deco.run();
					
					// If the decoding was successful, the image is loaded
					if (deco.Success) {
						Success = true;
						scaledImage = (Bitmap) deco.Result;
						Result = scaledImage;
					}
				}
			} else {
				// Stage 2.
				// Load the full image, scale it and cache the scaled one.
				Stage2Executed = true;
				
				loadCachedImage = new CRLoadCachedImage(C, _url);
				loadCachedImage.run();
				
				if (loadCachedImage.Success) {
					
					scaledImage = BitmapOption.ScaleShorterBoundOfBitmapToSize(loadCachedImage.ResultingBitmap, _size);
					Result = scaledImage;
					// Success is set before caching, so a failure while compressing or writing
					// still returns the scaled image.
					Success = true;
					
					// Cache
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                // The cached copy is JPEG at quality 85, so any transparency is lost in it.
	                scaledImage.compress(Bitmap.CompressFormat.JPEG, 85, stream);
					
					// Get the byte array of the image
					byte[] byteArray = stream.toByteArray();
					// Written under the same URL-plus-size key that stage 1 reads.
					CRWriteCache wr = new CRWriteCache(C,_url+_size,false);
					wr.Result = byteArray;
					wr.run();
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		super.run();
	}

}
