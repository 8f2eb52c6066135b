/*
 * Loads an image as a Drawable, optionally scaled to a maximum width and given rounded corners. It
 * looks in an in-memory drawable cache, then the DataBundle, then the network, and saves the
 * source and derived thumbnail bytes back into the bundle. The QuickCheck runnable does the local
 * lookup. QuickCheckWithThreadControllerforNetworkAccess runs it on the worker daemon and, on a
 * miss, queues this object so that run() repeats the check and then downloads. Calling run()
 * directly does both steps on the current thread.
 */
package libs.warptec.ChainRunnables;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import libs.warptec.Controllers.ThreadController;
import libs.warptec.Controllers.WorkerDeamon;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DrawableCache;
import libs.warptec.Helpers.BitmapOption;
import libs.warptec.Interop.WReachability;

public class CRDataBundleThumbnailImageRequest extends ChainRunnable {
	
	public static final boolean CRDataBundleThumbnailImageRequestDebug = false;
	
	/**
	 * Null unless RoundImageCorners got a positive radius; a call through a null rounder throws
	 * and is caught, leaving the bitmap unrounded.
	 */
	private CRRoundBitmapCorners rounder = null;
	
	public boolean TreatNullAsSuccess = true;
	// for rounding corners
	protected String _UnroundedThumbSavedUrl = null;
	/**
	 * Storage and cache key for the finished image: with source "a.png" and width 200 it is
	 * "a.png-t200", and rounding adds "R" and the radius.
	 */
	protected String _ThumbSavedUrl = null;
	protected String _Url = null;
	protected DataBundle _DataBundle = null;
	protected boolean _DrawableCache = false;
	protected boolean _performingQuickCheck = false;
	protected Drawable img = null;
	protected int _Width = 0;
	public boolean IgnoreExistingThumbnail = false;
	
	public boolean LoadNetworkDataUsingHighPriority = false;
	
	protected static ThreadController TC = new ThreadController();
	/**
	 * Static, so every instance shares the controller set by the latest
	 * QuickCheckWithThreadControllerforNetworkAccess call.
	 */
	protected static ThreadController NetTC = null;
	
	
	/**
	 * Each Add method attaches a new follow-up runnable and returns it so the caller can configure
	 * it further.
	 */
	public CRSetBackgroundDrawable AddBackgroundView(View v, boolean ReplaceExistingDrawable)
	{
		CRSetBackgroundDrawable cr = new CRSetBackgroundDrawable(v);
		cr.ReplaceExistingDrawable = ReplaceExistingDrawable;
		
		addNextRunnable(cr);
		return cr;
	}
	
	public CRSetImageViewDrawable AddImageView(ImageView iv, boolean ReplaceExistingDrawable)
	{
		CRSetImageViewDrawable cr = new CRSetImageViewDrawable(iv);
		cr.ReplaceExistingDrawable = ReplaceExistingDrawable;
		
		addNextRunnable(cr);
		return cr;
	}
	
	public CRPostFinish AddSuccessReceiver(CRPostFinish.FinishReceiver f)
	{
		CRPostFinish cr = new CRPostFinish(f);
		addNextRunnable(cr);
		return cr;
	}
	
	/**
	 * maxWidth: If the source image is larger than this width, a cached thumbnail will try to be loaded/saved.
	 * If the image is of smaller width, the same image will be loaded.
	 * */
	public CRDataBundleThumbnailImageRequest(String sourceUrl, DataBundle dataBundle,boolean useDrawableCache, int maxWidth)
	{
		_Url = sourceUrl;
		_DataBundle = dataBundle;
		_DrawableCache = useDrawableCache;
		_Width = maxWidth;
		findThumbUrl();
	}

	/***
	 * This will use the same image as the source, no thumbnail will be made
	 * @param sourceUrl
	 * @param dataBundle
	 * @param useDrawableCache whether to use a cache for the final outcome
	 */
	public CRDataBundleThumbnailImageRequest(String sourceUrl, DataBundle dataBundle, boolean useDrawableCache)
	{
		_Url = sourceUrl;
		_DataBundle = dataBundle;
		_DrawableCache = useDrawableCache;
		
		_ThumbSavedUrl = _Url;
	}
	
	private void findThumbUrl()
	{
		if (_Width > 0)
		{
			_ThumbSavedUrl = _Url + "-t"+_Width;
		} else
		{
			_ThumbSavedUrl = _Url;
		}
	}
	
	private final Runnable QuickCheck = new Runnable()
	{

		@Override
		public void run() {
			byte[] data = null;
			// A drawable cache hit finishes the request at once without touching the bundle.
			if (_DrawableCache)
			{
				img = DrawableCache.DrawableForKey(_ThumbSavedUrl);
				try
				{
					if (img != null)
					{
						Result = img;
						
						Success = true;
						
						CRDataBundleThumbnailImageRequest.super.run();
						return;
					} 
				} catch (Exception e) { return; }
			}
			if (_DataBundle != null)
			{
				boolean resize = false;
				try
				{
					// Lookup order is the stored thumbnail in the bundle, then in the cache, then
					// the source in the bundle, then in the cache. IgnoreExistingThumbnail skips
					// the two thumbnail lookups so the source is processed again, and only a
					// source hit sets resize.
					if (IgnoreExistingThumbnail == false && _DataBundle.FileExistsInBundle(_ThumbSavedUrl))
					{
						data = _DataBundle.ContentsOfBundleFile(_ThumbSavedUrl);
					} else if (IgnoreExistingThumbnail == false && _DataBundle.FileExistsInCache(_ThumbSavedUrl))
					{
						data = _DataBundle.ContentsOfCacheFile(_ThumbSavedUrl);
					} else if (_DataBundle.FileExistsInBundle(_Url))
					{
						data = _DataBundle.ContentsOfBundleFile(_Url);
						resize = true;
					} else if (_DataBundle.FileExistsInCache(_Url))
					{
						data = _DataBundle.ContentsOfCacheFile(_Url);
						resize = true;
					}
				} catch (Exception e) { }
				if (data != null)
				{
					try
					{
						CRDecodeBytesToBitmap d2i = new CRDecodeBytesToBitmap(data);
						d2i.run();
						Bitmap bm = (Bitmap)d2i.Result;
						// Stored bytes that do not decode count as no stored image.
						if (bm == null) throw new IllegalStateException();
						if (resize)
						{
							bm = resizedBitmap(bm);
							// optional round corners
							try
							{
								rounder.src = bm;
								rounder.run();
								bm = (Bitmap) rounder.Result;
							} catch (Exception e) { }
							// The processed thumbnail is saved to the bundle even when its source
							// came from the cache, so the next lookup finds it by the thumbnail
							// key.
							CREncodeBitmapToBytes enc = new CREncodeBitmapToBytes(bm, Bitmap.CompressFormat.PNG, 100);
							enc.run();
							if (enc.Success)
							{
								try { _DataBundle.SetContentsOfBundleFile(_ThumbSavedUrl,((byte[]) enc.Result)); } catch (Exception e) { }
							}
						}
						img = new BitmapDrawable(bm);
						Result = img;
						if (_DrawableCache)
						{
							DrawableCache.AddDrawableForKey(img, _ThumbSavedUrl);
						}
						Success = true;
						
						CRDataBundleThumbnailImageRequest.super.run();
					} catch (Exception e) {  }
				}
			}
			// Nothing usable was stored, or there is no bundle: the request is queued for the network.
			if (!Success && _performingQuickCheck)
			{
				// Cleared before queuing, so that when run() repeats this check it does not queue
				// the request a second time.
				_performingQuickCheck = false;
				 
				if (LoadNetworkDataUsingHighPriority)
				{
					if (NetTC != null)
					{
						NetTC.AddRunnableHighPriority(CRDataBundleThumbnailImageRequest.this);
					} else
					{
						WorkerDeamon.addRunnable(CRDataBundleThumbnailImageRequest.this, WorkerDeamon.kPriorityHigh);
						WorkerDeamon.finishedAddingJobs();
					}
				} else
				{
					if (NetTC != null)
					{
						NetTC.AddRunnable(CRDataBundleThumbnailImageRequest.this);
					} else
					{
						WorkerDeamon.addRunnable(CRDataBundleThumbnailImageRequest.this, WorkerDeamon.kPriorityNormal);
						WorkerDeamon.finishedAddingJobs();
					}
				}
			} 
			
		}
	};
	
	/**
	 * Runs the quick check (drawable cache and data bundle) on the worker daemon.<br />
	 * If nothing is found locally, this request is queued on the given ThreadController<br />
	 * (or on the worker daemon if it is null) to be loaded from the network.
	 * */
	public synchronized void QuickCheckWithThreadControllerforNetworkAccess(ThreadController tc)
	{
		// Set before queuing so that QuickCheck may hand the request on for a network load after a
		// local miss.
		_performingQuickCheck = true;
		NetTC = tc;
		WorkerDeamon.addRunnable(QuickCheck, WorkerDeamon.kPriorityNormal);
		WorkerDeamon.finishedAddingJobs();
	}
	
	private Bitmap resizedBitmap(Bitmap bm) {
		try
		{
			// Only narrows the image: with _Width 300 a bitmap 1000 pixels wide is scaled to 300
			// wide, while a bitmap 200 wide, or a _Width of 0, leaves it as is.
			bm = ((_Width > 0) && (bm.getWidth() > _Width)) ? BitmapOption.ScaleWidthOfBitmapToSize(bm, _Width) : bm;
		} catch (Exception e) { }
		return (bm);
	}
	
	@Override
	public void run() {
		Success = false;
		
		// A local hit sets Success and calls super.run() inside QuickCheck, so the network branch
		// below is skipped.
		try { QuickCheck.run(); } catch (Exception e) { }
			
		if (!Success)
		{
			if (!Success)
			{
				// Any connection mode above Offline counts as online; offline requests fall
				// through with no image.
				if (WReachability.shared.ConnectionType().ModeValue() > WReachability.ReachabilityMode.Offline.ModeValue())
				{
					try
					{
						CRHttpConnection get = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, _Url);
						CRDecodeBytesToBitmap d2i = new CRDecodeBytesToBitmap();
						get.addNextRunnable(d2i);
						get.run();
						// Decoding is chained after the GET, so the bitmap comes from the decoder
						// and is null when the download or the decoding fails. A null bitmap
						// throws on getWidth below and is caught.
						Bitmap bm = (Bitmap)d2i.Result;
						// limit very large images to 2048 pixels on the longer side
						try
						{
							// For example, a 4000 by 3000 image exceeds the limit and is rescaled.
							// Its re-encoded PNG replaces the downloaded bytes, so the smaller
							// version is stored as the source.
							if (bm.getWidth() > 2048 || bm.getHeight() > 2048)
							{
								bm = BitmapOption.ScaleLongerBoundOfBitmapToSize(bm, 2048);
								CREncodeBitmapToBytes enc = new CREncodeBitmapToBytes(bm, Bitmap.CompressFormat.PNG, 100);
								enc.run();
								if (enc.Success)
								{
									// assign entire image as result
									get.Result = enc.Result;
								}
							}
						} catch (Exception e) { }
						
						if (bm != null)
						{
							try
							{
								// The source is stored under the original URL, so later quick
								// checks can derive thumbnails without downloading again.
								_DataBundle.SetContentsOfBundleFile(_Url, (byte[]) get.Result);
							} catch (Exception e) { }
							if ((_Width > 0) && (bm.getWidth() > _Width))
							{
								try
								{
									bm = resizedBitmap(bm);
									try
									{
										rounder.src = bm;
										rounder.run();
										bm = (Bitmap) rounder.Result;
									} catch (Exception e) { }
									
									CREncodeBitmapToBytes enc = new CREncodeBitmapToBytes(bm, Bitmap.CompressFormat.PNG, 100);
									enc.run();
									if (enc.Success)
									{
										_DataBundle.SetContentsOfBundleFile(_ThumbSavedUrl,((byte[]) enc.Result));
									}
								} catch (Exception e) { }
								
							} else
							{
								// Images no wider than the limit are only rounded and no thumbnail
								// file is written; a later quick check finds the source and writes
								// the thumbnail then.
								try 
								{
									rounder.src = bm;
									rounder.run();
									bm = (Bitmap) rounder.Result;
								} catch (Exception e) { }
							}
							img= new BitmapDrawable(bm);
							Result = img;
							if (_DrawableCache)
							{
								if (img != null)
									DrawableCache.AddDrawableForKey(img, _ThumbSavedUrl);
							}
						}
					} catch (Exception e) { }
				}
			}
			
			// With TreatNullAsSuccess left at its default of true, a failed load still reports
			// success; set it false to make Success reflect whether img was produced.
			if (TreatNullAsSuccess) Success = true;
			else Success = (img != null);
			CRGarbageCollect gc = new CRGarbageCollect();
			gc.run();
			super.run();
		}
	}
	
	/**
	 * Rounds corners to radius "r" before saving to cache file (Bitmap)
	 * Pass zero or less to clear selection.
	 * */
	public void RoundImageCorners(float r)
	{
		// Rounded keys are built from the remembered unrounded key, so repeated calls replace the
		// suffix rather than stack it: "a-t200" with radius 4 gives "a-t200R4.0", and a later 6
		// gives "a-t200R6.0".
		if (r > .0f)
		{
			if (_UnroundedThumbSavedUrl == null)
				_UnroundedThumbSavedUrl = _ThumbSavedUrl;
			_ThumbSavedUrl = _UnroundedThumbSavedUrl + "R"+r;
			rounder = new CRRoundBitmapCorners(r);
		} else
		{
			if (_UnroundedThumbSavedUrl != null)
				_ThumbSavedUrl = _UnroundedThumbSavedUrl;
			rounder = null;
		}
	}
	
	
}
