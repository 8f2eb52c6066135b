/*
 * Stores files by key in two directories, the bundle in app-private storage and the cache under
 * the cache directory, naming each file by ChainRunnable.md5 of its key. Reads and writes go
 * through two static synchronized helpers, so they are serialised across threads; moving, renaming
 * and clearing are synchronized on the instance. DownloadBundleFileFromUrl queues work on the
 * bundle's ThreadController, fetches over HTTP, stores the body and reports to the listener on
 * that worker. The single instance needs WDisplayMetrics.AppContext set before its first use.
 */
package libs.warptec.Data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.ChainRunnables.CRHttpConnection;
import libs.warptec.Controllers.ThreadController;
import libs.warptec.Interop.WDisplayMetrics;

/**
 * Two stores of files by key (usually an address): the bundle holds the app's lasting content, the
 * cache temporary downloads. Downloads run on the bundle's own worker thread.
 */
public class DataBundle
{
	public interface DownloadListener
	{
		void DownloadCompletedForUrl_Threaded(String url, byte[] data);
	}

	public interface DataBundleController
	{
		void RegisteredAsBundleController(DataBundle dataBundle, DataBundle.BundleName directoryManager, DataBundle.FileList filesManager, ThreadController threadController, DataBundle.Info infoDictionary, Handler asyncHandler);
	}

	/**
	 * The directories of the two stores.
	 */
	public static class BundleName
	{
		public File BundleDirectory;
		public File CacheDirectory;
	}

	public static class FileList
	{
	}

	public static class Info
	{
	}

	private static DataBundle __shared = null;

	public static synchronized DataBundle SharedDataBundle()
	{
		if (__shared == null) __shared = new DataBundle();
		return __shared;
	}

	private final BundleName _dirs = new BundleName();
	private final FileList _files = new FileList();
	private final Info _info = new Info();
	private final ThreadController _thread = new ThreadController();
	private Handler _handler = null;

	private DataBundle()
	{
		Context c = WDisplayMetrics.AppContext;
		_dirs.BundleDirectory = c.getDir("bundle", Context.MODE_PRIVATE);
		_dirs.CacheDirectory = new File(c.getCacheDir(), "bundle");
	}

	private File BundleFile(String url)
	{
		return new File(_dirs.BundleDirectory, ChainRunnable.md5(url));
	}

	private File CacheFile(String url)
	{
		return new File(_dirs.CacheDirectory, ChainRunnable.md5(url));
	}

	private static synchronized byte[] Read(File f)
	{
		if (!f.isFile()) return null;
		try
		{
			FileInputStream in = new FileInputStream(f);
			// The buffer has the file's length; the loop repeats because read may return fewer
			// bytes than asked, and if the stream ends early the rest stays zero.
			byte[] data = new byte[(int) f.length()];
			int n = 0;
			while (n < data.length)
			{
				int r = in.read(data, n, data.length - n);
				if (r < 0) break;
				n += r;
			}
			in.close();
			return data;
		} catch (Exception e) { return null; }
	}

	private static synchronized void Write(File f, byte[] data)
	{
		try
		{
			// Creates the store's directory on first write, since the constructor does not create
			// the cache directory.
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			// A null data leaves an empty file.
			if (data != null) out.write(data);
			out.close();
		} catch (Exception e) { }
	}

	public boolean FileExistsInBundle(String url) { return BundleFile(url).isFile(); }
	public boolean FileExistsInCache(String url) { return CacheFile(url).isFile(); }
	public byte[] ContentsOfBundleFile(String url) { return Read(BundleFile(url)); }
	public byte[] ContentsOfCacheFile(String url) { return Read(CacheFile(url)); }
	public void SetContentsOfBundleFile(String url, byte[] data) { Write(BundleFile(url), data); }
	public void SetContentsOfCacheFile(String url, byte[] data) { Write(CacheFile(url), data); }

	public synchronized void MoveCacheFileToBundle(String url)
	{
		File from = CacheFile(url);
		if (!from.isFile()) return;
		File to = BundleFile(url);
		to.getParentFile().mkdirs();
		// The old target is deleted first, since renameTo may fail when the target exists.
		to.delete();
		// When renaming fails, the bytes are copied and the cache file removed.
		if (!from.renameTo(to))
		{
			Write(to, Read(from));
			from.delete();
		}
	}

	public synchronized void DeleteFileInBundle(String url)
	{
		BundleFile(url).delete();
	}

	public synchronized void ClearBundle()
	{
		File[] files = _dirs.BundleDirectory.listFiles();
		// listFiles gives null when the directory can't be read.
		if (files != null) for (File f : files) f.delete();
	}

	/**
	 * The absolute path of the cache file for key; its directory exists.
	 */
	public String FileNameOfCacheFile(String key)
	{
		File f = CacheFile(key);
		f.getParentFile().mkdirs();
		return f.getAbsolutePath();
	}

	public synchronized void RenameFileInCache(String fromKey, String toKey)
	{
		File from = CacheFile(fromKey);
		if (!from.isFile()) return;
		File to = CacheFile(toKey);
		// Any file under toKey is replaced; when fromKey has no file, nothing changes.
		to.delete();
		from.renameTo(to);
	}

	public ThreadController Thread()
	{
		return _thread;
	}

	public Info Info()
	{
		return _info;
	}

	public void RegisterDataBundleController(DataBundleController c)
	{
		synchronized (this)
		{
			// Created once, on the first registration, for the main thread.
			if (_handler == null) _handler = new Handler(Looper.getMainLooper());
		}
		c.RegisteredAsBundleController(this, _dirs, _files, _thread, _info, _handler);
	}

	public void DownloadBundleFileFromUrl(String url, DownloadListener l)
	{
		DownloadBundleFileFromUrl(url, l, false);
	}

	/**
	 * Hands the bundle file to l, or, when there is none or overwrite is set, downloads it into the
	 * bundle first. l is called once, on the worker thread, with the same url; data is null when
	 * neither the network nor the bundle has it.
	 */
	public void DownloadBundleFileFromUrl(final String url, final DownloadListener l, final boolean overwrite)
	{
		_thread.AddRunnable(new Runnable() {
			public void run()
			{
				byte[] data = null;
				try
				{
					if (overwrite || !FileExistsInBundle(url))
					{
						CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, url);
						http.run();
						// Only a non-empty byte array body counts as downloaded; it overwrites the
						// stored file.
						if (http.Success() && http.Result instanceof byte[] && ((byte[]) http.Result).length > 0)
						{
							data = (byte[]) http.Result;
							SetContentsOfBundleFile(url, data);
						}
					}
					// When the download failed or was not needed, the stored copy is read; it is
					// null when there is none.
					if (data == null) data = ContentsOfBundleFile(url);
				} catch (Throwable t) { }
				// Outside the try, so the listener is called even when a step threw.
				l.DownloadCompletedForUrl_Threaded(url, data);
			}
		});
	}
}
