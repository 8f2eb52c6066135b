package libs.warptec.ChainRunnables;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads the desired URLs to the cache.
 * Keep in mind that it won't download anything if they are already there.
 * 
 */
public class CRPrecacheFiles extends ChainRunnable {
	
	/*
	 * The context is needed for CRWriteCache.
	 */
	protected Context c;
	
	/**
	 * This contains all the URLs desired to be precached.
	 */
	protected ArrayList<String> _urls;
	
	/**
	 * This is the listener, which can be used to get progress update from this
	 * download.
	 */
	protected Listener _listener = null;
	
	/**
	 * This is the index of the current URL. It can be -1 if this has not started yet.
	 */
	protected int currentIndex = -1;
	
	/**
	 * Constructor
	 * @param ctx The application context
	 */
	public CRPrecacheFiles(Context ctx) {
		c = ctx;
		_urls = new ArrayList<String>();
	}
	
	@Override
	public void run() {
		Success = false;
		
		try {
			// This is the last index, not the count: three URLs give maxIndex 2. An empty list
			// skips the loop, and the finished callback still fires.
			int maxIndex = _urls.size()-1;
			// A field, so it can be read from the listener during the callback.
			for (currentIndex = 0; currentIndex <= maxIndex; currentIndex++) {
				String url = _urls.get(currentIndex);
				File f = new File(FileNameForUrl(url));
				
				// Files already present are skipped and produce no per-file callback.
				if (!f.exists()) {
					try {
						
						CRHttpConnection conn = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, url);
						CRWriteCache wr = new CRWriteCache(c, url);
						conn.addNextRunnable(wr);
						
						//Load the file into one large Byte[]
						conn.run();
						
						// after the download attempt, execute a listener method
						try {
							// Fires after every download attempt, successful or not. A null
							// listener throws here, and that is ignored.
							_listener.CRPrecacheFilesLoadedFile(this, currentIndex, maxIndex);
						} catch (Exception e) { }
						System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		} catch (Exception e) { }
		
		// If it came here, all URLs have been processed.
		try {
			// Also fires when the loop stopped early because of an exception.
			_listener.CRPrecacheFilesFinished(this);
		} catch (Exception e) { }
		Success = true;
		super.run();
	}
	
	/**
	 * This is the easiest way to add URLs.
	 * @param Url An URL to a resource, for example: http://google.com
	 */
	public void AddUrl(String Url) {
		_urls.add(Url);
	}
	
	/**
	 * Sets a listener for this download.
	 * @param l A Listener-object.
	 */
	public void SetListener(Listener l) {
		_listener = l;
	}
	
	/**
	 * Returns this object's listener object, if it exists. 
	 * @return A Listener-object, which could be null!
	 */
	public Listener Listener() {
		return _listener;
	}
	
	/**
	 * This method creates a filename for the URL. 
	 * The md5 sum of the URL is used instead of the URL itself,
	 * because the URL could contain illegal symbols.
	 * @param Url The URL of the file
	 * @return The resulting filename.
	 */
	protected String FileNameForUrl(String Url) {
		// Must build the same path CRReadCache uses: "/temp" on external storage when mounted,
		// otherwise the app cache directory.
		String cacheDir = null;
		
		String state = android.os.Environment.getExternalStorageState();
		String s;
		if(android.os.Environment.MEDIA_MOUNTED.equals(state)){
			//We can read and write the media		
			cacheDir = Environment.getExternalStorageDirectory()+"/temp";  
			File test = new File(cacheDir);
			test.mkdirs();

			s = ""+cacheDir+"/"+md5(Url);
		} else {
			//Load from internal memory        
			File _cacheDir = c.getApplicationContext().getCacheDir();
			try {
				cacheDir = _cacheDir.getAbsolutePath();
			} catch (Throwable t) {}
			s = ""+cacheDir+"/"+md5(Url);
		}

		return s;
	}
	
	
	/**
	 * This interface is used if you want to listen to the progress of a
	 * CRPrecacheFiles.
	 *
	 */
	public interface Listener {
		
		/**
		 * This method is executed when a file has finished downloading.
		 * @param precacher The CRPrecacheFiles instance
		 */
		public void CRPrecacheFilesLoadedFile(CRPrecacheFiles precacher, int currentIndex, int maxIndex);
		
		/**
		 * This method is executed when all files have finished downloading.
		 * However this does NOT mean that a local copy has been cached.
		 * @param precacher The CRPrecacheFiles instance
		 */
		public void CRPrecacheFilesFinished(CRPrecacheFiles precacher);
	}
	
}
