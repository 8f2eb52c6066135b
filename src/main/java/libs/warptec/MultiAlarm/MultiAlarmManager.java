package libs.warptec.MultiAlarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import libs.warptec.Interop.AlarmReceiverAbstract;

/**
 * Keeps the weekly alarms (stored one entry per alarm in the app's preferences), hands the
 * earliest to the AlarmManager, and runs the one in-process sleep timer.
 */
public class MultiAlarmManager
{
	public static boolean DEBUG = false;

	private static MultiAlarmManager __shared = null;

	private static final Handler _timerHandler = new Handler(Looper.getMainLooper());
	private static Runnable _timer = null;
	private static long _timerFireTime = 0;

	private final Context _context;
	private final SharedPreferences _prefs;
	private final List<MultiAlarm> _alarms = new ArrayList<MultiAlarm>();

	public static void Log(String msg)
	{
		android.util.Log.d("MultiAlarm", msg);
	}

	/**
	 * The first call loads the stored alarms.
	 */
	public static synchronized MultiAlarmManager sharedInstance(Context c)
	{
		if (__shared == null) __shared = new MultiAlarmManager(c.getApplicationContext());
		return __shared;
	}

	private MultiAlarmManager(Context c)
	{
		_context = c;
		_prefs = c.getSharedPreferences("MultiAlarm", Context.MODE_PRIVATE);
		int count = _prefs.getInt("count", 0);
		for (int i = 0; i < count; i++)
		{
			MultiAlarm a = new MultiAlarm(this);
			a.deserialize(_prefs.getString("alarm" + i, ""));
			_alarms.add(a);
		}
	}

	public List<MultiAlarm> getAlarms()
	{
		return _alarms;
	}

	public MultiAlarm createAlarm()
	{
		return new MultiAlarm(this);
	}

	public void addAlarm(MultiAlarm a)
	{
		_alarms.add(a);
		save();
	}

	public void save()
	{
		SharedPreferences.Editor e = _prefs.edit().clear().putInt("count", _alarms.size());
		for (int i = 0; i < _alarms.size(); i++) e.putString("alarm" + i, _alarms.get(i).serialize());
		e.apply();
	}

	/**
	 * Saves, then gives the earliest coming alarm to the AlarmManager (starting cls when it fires);
	 * with none coming the alarm is cancelled.
	 */
	public void scheduleNextAlarm(Class<?> cls)
	{
		save();
		MultiAlarm first = null;
		long next = 0;
		for (MultiAlarm a : _alarms)
		{
			long t = a.nextAlarm();
			if (t > 0 && (first == null || t < next))
			{
				first = a;
				next = t;
			}
		}
		if (first == null) AlarmReceiverAbstract.CancelAlarm(_context);
		else AlarmReceiverAbstract.NotifyAlarmManager(next, _context, first.getMessage(), cls);
	}

	/**
	 * Runs r on the main thread after delayMillis, in place of any running timer.
	 */
	public static void scheduleTimerWithCallback(final Runnable r, long delayMillis)
	{
		stopTimer();
		_timer = new Runnable() { public void run() { _timer = null; r.run(); } };
		_timerFireTime = SystemClock.uptimeMillis() + delayMillis;
		_timerHandler.postAtTime(_timer, _timerFireTime);
	}

	public static boolean isTimerRunning()
	{
		return _timer != null;
	}

	public static long timerRemainingMillis()
	{
		return Math.max(0, _timerFireTime - SystemClock.uptimeMillis());
	}

	public static void stopTimer()
	{
		if (_timer != null) _timerHandler.removeCallbacks(_timer);
		_timer = null;
	}
}
