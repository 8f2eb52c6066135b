package libs.warptec.ChainRunnables;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
	 * This reads from a cache.
	 * If no file is found in the context's files, it returns a zero-length byte array.
	 * 
	 *
	 */
	public class CRReadCache extends ChainRunnable {
		
		// The available application's context. Must be set
		private Context c = null;
		
		// The URL can be used to create a cache name
		private String Url = null;
		
		/*
		 * By default false. If it is true, it uses the openFileInput method
		 * of the context instead of the given disk-cache.
		 */
		private boolean FileInContext = false;
		
		// This is the resulting CacheFile
		private String CacheFile = null;
		
		/**
		 * With this constructor the URL is taken from the previous
		 * runnable's or this runnable's result.
		 * @param C The current Android app's context
		 */
		public CRReadCache(Context C) {
			super();
			Url = null;
			c = C;
		}
		
		/**
		 * Basic constructor
		 * @param C The current Android app's context
		 * @param url The URL of the loaded file
		 */
		public CRReadCache(Context C, String url) {
			super();
			Url = url;
			c = C;
		}
		
		/**
		 * Constructor that allows to specify if the file is in the context.
		 * @param C The current Android app's context
		 * @param url The URL of the loaded file
		 * @param fileInContext Whether the file is in Context (true) or a local file (false)
		 */
		public CRReadCache(Context C, String url, boolean fileInContext) {
			super();
			Url = url;
			c = C;
			FileInContext = fileInContext;
		}
		
		/**
		 * Runs the read operation.
		 */
		@Override
		public void run() {
			Success = false;
			
			/* Read the URL
			 * If the URL is still null, use the previous runnable's result
			 */
			try {
				// Each fallback runs in its own try and only while Url is still null, so a null
				// previous result still falls through to this runnable's Result. The URL found is
				// kept for later runs.
				if (Url == null) {
					Url = (String)PreviousRunnable.Result;
				}
			} catch (Throwable t) {}
			
			try {
				if (Url == null) {
					Url = new String((byte[])PreviousRunnable.Result);
				}
			} catch (Throwable t2) {}
			
			try {
				if (Url == null) {
					Url = (String)Result;
				}
			} catch (Throwable t3) {}
			
			try {
				if (Url == null) {
					Url = new String((byte[])Result);
				}
			} catch (Throwable t4) {}
			
			// This branch always sets Success. A missing file yields an empty array.
			if (FileInContext) {
				/* Read from the context's files
				 */
				byte[] buffer = new byte[1024];
		        BufferedInputStream inputStream = null;
		        ByteArrayOutputStream baos =  new ByteArrayOutputStream();
		        int charCount=0;
		        try {  
		            // open the file for reading
		            inputStream = new BufferedInputStream(c.openFileInput(md5(Url)));  
		 
		            // read until the end of the file
		            while ((charCount = inputStream.read(buffer)) > -1) { 
		                // write to baos
		                baos.write(buffer, 0, charCount);  
		            }  
		        } catch (Exception e) {  
		        	
		        }
		        
		        try {
		        	// inputStream is null if opening failed, and that close error is ignored.
		        	inputStream.close();
	       		} catch (Exception e2) {}  
		       
		        Result = baos.toByteArray();
		        Success = true;
			} else {
			
				// The disk branch sets Success only when the file was opened and fully read.
				String cacheDir = null;

				String state = android.os.Environment.getExternalStorageState();
				// Storage state is checked on each read. If external storage is unmounted, reads
				// go to the internal cache and miss files stored externally.
				if(android.os.Environment.MEDIA_MOUNTED.equals(state)){
					//We can read and write the media		
					cacheDir = Environment.getExternalStorageDirectory()+"/temp";  
					File test = new File(cacheDir);
					test.mkdirs();

					CacheFile = ""+cacheDir+"/"+md5(Url);
				} else {
					//load from internal memory        
					File _cacheDir = c.getApplicationContext().getCacheDir();
					try {
						cacheDir = _cacheDir.getAbsolutePath();
					} catch (Throwable t) {}
					CacheFile = ""+cacheDir+"/"+md5(Url);
				}

				InputStream in = null;
				try {
					in = new FileInputStream(CacheFile);
					byte[] buffer = new byte[8192];
					ByteArrayOutputStream baos =  new ByteArrayOutputStream();
					int charCount=0;
					while ((charCount = in.read(buffer)) > -1) { 

						baos.write(buffer, 0, charCount);  
					}  
	
					// An empty cache file gives an empty array with Success true.
					Result = baos.toByteArray();
					Success = true;
				} catch (Throwable t) { }
				try {
					in.close();
				} catch (Throwable t2) {}
			}
			super.run();
		}
	}
