package libs.warptec.ChainRunnables;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads an image either from a cache or online.
 * If it was loaded online, it will be cached.
 * @see CRReadCache, CRHttpConnection, CRWriteCache, CRDecodeBytesToBitmap
 */
public class CRLoadCachedImage extends ChainRunnable {
	
	///////////////// START OF VARIABLES ///////////////////
	
	///////////// Pipeline
	
	// Loads the image online
	private CRHttpConnection http = null;
	
	// Reads a file from the cache
	private CRReadCache read = null;
	
	// Write a file to the cache
	private CRWriteCache writ = null;
	
	// Decodes a byte[] to a Bitmap 
	private CRDecodeBytesToBitmap deco = null;
	
	////////////// Results && Parameters
	
	// The finished image. Can be (and is) used externally.
	public Bitmap ResultingBitmap = null;
	
	public int Tag = 0;
	
	// This is the URL of the image.
	private String Url;
	
	// Context, required for the cache runnables.
	private Context C;
	
	///////////////// START OF METHODS ///////////////////
	
	public CRLoadCachedImage(Context c, String url) {
		this.Url = url;
		this.C = c;
	}
	
	/**
	 * Loads the specified image.
	 */
	@Override
	public void run() {
		// Any exception leaves Success false. The parent run() is still called afterwards.
		Success = false;
		
		// Try to read the image
		try {
			// Full images are cached under the plain URL. Scaled copies use URL plus size, so the
			// keys never collide.
			read = new CRReadCache(C, Url);
			read.run();
			
			// A cached file that fails to decode does not fall back to a download.
			if (read.Success) {
				// if it was successful, it can be decoded
				deco = new CRDecodeBytesToBitmap();
				deco.PreviousRunnable = read;
				deco.run();
				
				if (deco.Success) {
					// If this was succesful too, the image is loaded.
					Success = true;
					ResultingBitmap = (Bitmap) deco.Result;
					Result = ResultingBitmap;
				}
			} else {
				// If there's no cached version, load the image online
				http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, Url);
				
				http.run();
				
				// If there was an internet connection,  
				if (http.Success) {
					// The image can be written to the cache.
					writ = new CRWriteCache(C, Url);
					writ.PreviousRunnable = http;
					
					// and then be decoded
					deco = new CRDecodeBytesToBitmap();
					deco.Result = http.Result;
					deco.run();
					
					if (deco.Success) {
						// Only bytes that decode are written to the cache.
						writ.run();
						// If this was succesful too, the image is loaded.
						Success = true;
						ResultingBitmap = (Bitmap) deco.Result;
						Result = ResultingBitmap;
					}
					
				}
			}
		} catch (Throwable t) { }
		super.run();
	}
}
