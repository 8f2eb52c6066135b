package libs.warptec.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRPrecacheFiles;
import libs.warptec.Controllers.ViewController;
import libs.warptec.R;

/**
 * A service that downloads files into the cache in the background (CRPrecacheFiles), says so when
 * it starts and ends, and stops itself when the last of its downloads has ended.
 */
public class PrecacheService extends Service implements CRPrecacheFiles.Listener
{
	public static abstract class PrecacheServiceStartedListener
	{
		public abstract void PrecacheServiceFinishedStarting(PrecacheService srv);
	}

	private static PrecacheService __shared = null;
	private static final ArrayList<PrecacheServiceStartedListener> __waiting = new ArrayList<PrecacheServiceStartedListener>();

	private int _running = 0;

	public static PrecacheService sharedService()
	{
		return __shared;
	}

	/**
	 * Hands the running service to the listener, at once when it runs, else once it is created.
	 */
	public static void startServiceWithCallback(Context c, PrecacheServiceStartedListener l)
	{
		if (__shared != null)
		{
			l.PrecacheServiceFinishedStarting(__shared);
			return;
		}
		synchronized (__waiting) { __waiting.add(l); }
		c.startService(new Intent(c, PrecacheService.class));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		__shared = this;
		ArrayList<PrecacheServiceStartedListener> waiting;
		synchronized (__waiting)
		{
			waiting = new ArrayList<PrecacheServiceStartedListener>(__waiting);
			__waiting.clear();
		}
		for (PrecacheServiceStartedListener l : waiting) l.PrecacheServiceFinishedStarting(this);
	}

	@Override
	public void onDestroy()
	{
		if (__shared == this) __shared = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Runs the precacher on a thread of its own; feedUrl names the feed in the messages.
	 */
	public void StartPrecacher(CRPrecacheFiles cr, Context c, String feedUrl)
	{
		cr.SetListener(this);
		_running++;
		Toast.makeText(this, getString(R.string.PrecacheServiceStarted, feedUrl), Toast.LENGTH_SHORT).show();
		new Thread(cr).start();
	}

	@Override
	public void CRPrecacheFilesLoadedFile(CRPrecacheFiles precacher, int currentIndex, int maxIndex)
	{
	}

	@Override
	public void CRPrecacheFilesFinished(CRPrecacheFiles precacher)
	{
		ViewController.Handler().post(new Runnable() {
			@Override
			public void run()
			{
				Toast.makeText(PrecacheService.this, R.string.PrecacheServiceEnded, Toast.LENGTH_SHORT).show();
				if (--_running == 0) stopSelf();
			}
		});
	}
}
