/*
 * Downloads a list of URLs into a DataBundle and reports start, progress and completion to one
 * Listener. Files already in the bundle are skipped unless they are also in the overwrite list.
 * The constructor registers the preloader with the bundle, and RegisteredAsBundleController
 * supplies the Handler that Start and every listener callback are posted on, so that registration
 * must happen before Start. Callers fill URLs() and OverwriteURLs() and then call Start. Each
 * finished or skipped URL advances a shared counter until it reaches the total.
 */
package libs.warptec.Data;

import android.os.Handler;

import java.util.ArrayList;

import libs.warptec.Controllers.ThreadController;

public class DataBundlePreloader implements
		DataBundle.DataBundleController,
		DataBundle.DownloadListener
{

	private Handler _asyncHandler;
	private DataBundle.BundleName _dirManager;
	private DataBundle.FileList _filesManager;
	private ThreadController _threadController;
	private DataBundle.Info _infoDict;
	private DataBundle _dataBundle;
	
	public interface Listener
	{
		
		public void DataBundlePreloaderStarted(DataBundlePreloader sender);
	
		public void DataBundlePreloaderProgress(
				DataBundlePreloader sender,
				int downloadsFinished,
				int downloadsTotal);
	
		public void DataBundlePreloaderFinished(DataBundlePreloader sender);
		
		
	}
	
	/**
	 * Kept as a field so Start can remove a pending post of this same Runnable; calling Start
	 * twice within 200 ms then runs the download pass only once.
	 */
	private Runnable _starter = new Runnable() {
		@Override
		public void run() {
			_startInternal();
		}
	}; 
	
	public DataBundlePreloader(DataBundle db)
	{
		this._dataBundle = db;
		this._dataBundle.RegisterDataBundleController(this);
	}
	
	private void _startInternal()
	{
		// The total is fixed from the list before any download is issued, so completions are
		// compared against the full count; with three URLs, the third completion makes finished
		// equal total.
		this._downloadsTotal = this._urls.size();
		try 
		{
			// A null or throwing listener is ignored here because the catch swallows every
			// Throwable, so downloads still start.
			this._listener.DataBundlePreloaderStarted(this);
			this._listener.DataBundlePreloaderProgress(this,
					this._downloadsFinished,
					this._downloadsTotal);
		}
		catch(Throwable t)
		{}
		try
		{
			for(String s : this._urls)
			{
				boolean overwrite = false;
				if (this._overwriteUrls.contains(s))
				{
					overwrite = true;
				}
				if (
						(overwrite==false) &&
						(this._dataBundle.FileExistsInBundle(s)==true))
				{
					// A file already in the bundle counts as done at once, through the same
					// completion path with null data.
					this.DownloadCompletedForUrl_Threaded(s, null);
				}
				else
				{
					this._dataBundle.DownloadBundleFileFromUrl(
							s,
							this,
							overwrite);
				}
			}
		}
		catch(Throwable t)
		{}
		// The URL list is emptied after each pass, so a later Start takes the immediate started,
		// 2/2, finished path unless new URLs are added; the overwrite list is kept.
		this._urls.removeAll(this._urls);
	}
	
	@Override
	public void DownloadCompletedForUrl_Threaded(String url, byte[] data) 
	{
		this._downloadsFinished += 1;
		if (this._downloadsTotal == this._downloadsFinished)
		{
			// Both counters are reset before Finished is posted, so the next pass starts from
			// zero.
			this._downloadsFinished = 0;
			this._downloadsTotal = 0;
			this._asyncHandler.post(new Runnable() {
				public void  run()
				{
					try
					{
						_listener.DataBundlePreloaderFinished(DataBundlePreloader.this);
					}
					catch(Throwable t)
					{}
				}
			});
		}
		else
		{
			// The Runnable reads the counters when it runs, not when it is posted, so a report can
			// show a later count than the completion that posted it.
			this._asyncHandler.post(new Runnable() {
				public void  run()
				{
					try
					{
						_listener.DataBundlePreloaderProgress(DataBundlePreloader.this,
								_downloadsFinished,
								_downloadsTotal);
					}
					catch(Throwable t)
					{}
				}
			});
		}
		
	}
	
	public Listener Listener()
	{
		return(this._listener);
	}

	@Override
	public void RegisteredAsBundleController(
			DataBundle dataBundle, 
			DataBundle.BundleName directoryManager,
			DataBundle.FileList filesManager, 
			ThreadController threadController,
			DataBundle.Info infoDictionary,
			Handler asyncHandler) 
	{
		this._dirManager = directoryManager;
		this._filesManager = filesManager;
		this._threadController = threadController;
		this._infoDict = infoDictionary;
		this._asyncHandler = asyncHandler;
	}
	
	public void SetListener(Listener l)
	{
		this._listener = l;
	}
	public void Start()
	{
		this._asyncHandler.removeCallbacks(this._starter);
		if (this._urls.size()>0)
		{
			this._asyncHandler.postDelayed(this._starter,200);
		}
		else
		{
			this._asyncHandler.post(new Runnable() {
				public void  run()
				{
					try
					{
						_listener.DataBundlePreloaderStarted(DataBundlePreloader.this);
						_listener.DataBundlePreloaderProgress(DataBundlePreloader.this,
								2,2);
						_listener.DataBundlePreloaderFinished(DataBundlePreloader.this);
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}
			});
		}
	}
	
	public ArrayList<String> URLs()
	{
		return(this._urls);
	}
	
	public ArrayList<String> OverwriteURLs()
	{
		return(this._overwriteUrls);
	}
	
	private ArrayList<String> _urls = new ArrayList<String>();
	private ArrayList<String> _overwriteUrls = new ArrayList<String>();
	private Listener _listener = null;
	private int _downloadsFinished=0;
	private int _downloadsTotal=0;

}
