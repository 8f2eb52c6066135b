/*
 * Fetches the bytes for a URL from a DataBundle's cache or bundle store, or over HTTP GET, and
 * writes network results back into the store. It publishes them as Result before handing on to
 * ChainRunnable.run. Three factory methods choose the mode: cache only, bundle only, or an
 * automatic lookup that checks the cache, then the bundle, then the network.
 * CRPreferLoadingFromNetwork makes the first two modes try the network before the store. When no
 * URL was given, it is taken from the previous runnable's Result, as a String or a byte array.
 */
package libs.warptec.ChainRunnables;

import android.util.Log;

import libs.warptec.Data.DataBundle;

public class CRDataBundleRequest extends ChainRunnable {
	
	/**
	 * Only consulted in the cache and bundle modes; in the automatic mode a stored copy always
	 * wins.
	 */
	public boolean CRPreferLoadingFromNetwork = false;
	private boolean loadToBundle = false;
	private boolean fromCache = false;
	private boolean fromBundle = false;
	private String url = null;
	private DataBundle _bundle = null;
	
	public static CRDataBundleRequest CRBundleRequest(String url, DataBundle data)
	{
		CRDataBundleRequest req = new CRDataBundleRequest();
		req.fromBundle = true;
		
		req.url = url;
		req._bundle = data;
		
		return req;
	}
	
	public static CRDataBundleRequest CRCacheRequest(String url, DataBundle data)
	{
		CRDataBundleRequest req = new CRDataBundleRequest();
		req.fromCache = true;
		
		req.url = url;
		req._bundle = data;
		
		return req;
	}
	
	public static CRDataBundleRequest CRRequest(String url, DataBundle data, boolean loadDataToBundle)
	{
		CRDataBundleRequest req = new CRDataBundleRequest();
		req.url = url;
		req._bundle = data;
		req.loadToBundle = loadDataToBundle;
		
		return req;
	}
	
	
	@Override
	public void run() {
		Success = false;
		
		// With url null, each fallback runs only if the one before it threw: the previous Result
		// as a String, then decoded from bytes, then this object's own Result, again as a String
		// and then as bytes. A null previous Result casts without throwing, so url stays null.
		try { if (url == null) url = (String) PreviousRunnable.Result; } catch (Throwable e) { try { url = new String(((byte[])PreviousRunnable.Result)); } catch (Throwable e1) { try { url = (String) Result; } catch (Throwable e2) { try { url = new String (((byte[])Result)); } catch (Throwable e3) { } } } }
		
		byte[] data = null;
		try
		{
			if (fromCache)
			{
				if (CRPreferLoadingFromNetwork)
				{
					try
					{
						CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet,url);
						http.run();
						if (http.Success)
						{
							data = (byte[])http.Result;
							// An empty or missing network body is not stored and leaves Success
							// false, so the stored copy below is tried next.
							if (data != null && data.length > 0)
							{
								_bundle.SetContentsOfCacheFile(url, data);
								Success = true;
							} else data = new byte[0];
						}
					} catch (Throwable t) { Log.e("CRDataBundleRequest", "EXC"); t.printStackTrace(); } 
				}
				if (!Success)
				{
					if (_bundle.FileExistsInCache(url))
					{
						data = _bundle.ContentsOfCacheFile(url);
						Success = true;
					} else
					{
						try
						{
							CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet,url);
							http.run();
							if (http.Success)
							{
								data = (byte[])http.Result;
								if (data != null && data.length > 0)
								{
									_bundle.SetContentsOfCacheFile(url, data);
									Success = true;
								} else data = new byte[0];
							}
						} catch (Throwable t) { Log.e("CRDataBundleRequest", "EXC"); t.printStackTrace(); }
					}
				}
			} else if (fromBundle)
			{
				if (CRPreferLoadingFromNetwork)
				{
					try
					{
						CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet,url);
						http.run();
						if (http.Success)
						{
							data = (byte[])http.Result;
							if (data != null && data.length > 0)
							{
								_bundle.SetContentsOfBundleFile(url, data);
								Success = true;
							} else data = new byte[0];
						}
					} catch (Throwable t) { Log.e("CRDataBundleRequest", "EXC"); t.printStackTrace(); }
				}
				if (!Success)
				{
					if (_bundle.FileExistsInBundle(url))
					{
						data = _bundle.ContentsOfBundleFile(url);
						Success = true;
					} else
					{
						try
						{
							CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet,url);
							http.run();
							if (http.Success)
							{
								data = (byte[])http.Result;
								if (data != null && data.length > 0)
								{
									_bundle.SetContentsOfBundleFile(url, data);
									Success = true;
								} else data = new byte[0];
							}
						} catch (Throwable t) { Log.e("CRDataBundleRequest", "EXC"); t.printStackTrace(); }
					}
				}
			} else
			{
				// These assignments stay on the object, so running it a second time takes the
				// cache or bundle branch above instead of this one.
				fromCache = _bundle.FileExistsInCache(url);
				fromBundle = _bundle.FileExistsInBundle(url);
				
				if (fromCache)
				{
					data = _bundle.ContentsOfCacheFile(url);
					Success = true;
				} else if (fromBundle)
				{
					data = _bundle.ContentsOfBundleFile(url);
					Success = true;
				} else
				{
					try
					{
						CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet,url);
						http.run();
						if (http.Success)
						{
							data = (byte[])http.Result;
							// Unlike the other modes, the network body is stored here without
							// checking that it is non-empty.
							if (loadToBundle) _bundle.SetContentsOfBundleFile(url, data);
							else _bundle.SetContentsOfCacheFile(url, data);
							Success = true;
						}
					} catch (Throwable t) { Log.e("CRDataBundleRequest", "EXC"); t.printStackTrace(); }
				}
			}
		} catch (Throwable t) { Log.e("CRDataBundleRequest", "EXC"); t.printStackTrace(); }
		
		// Callers always get a byte array, empty when nothing was found; only Success tells a
		// failure apart.
		if (data == null) data = new byte[0];
		Result = data;
		
		super.run();
	}

}
