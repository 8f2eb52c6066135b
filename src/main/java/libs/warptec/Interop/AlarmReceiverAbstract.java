package libs.warptec.Interop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The one alarm the app keeps with the AlarmManager: scheduling, cancelling and the stored time.
 * The alarm is delivered to AlarmReceiver, which does the work when it fires.
 */
public abstract class AlarmReceiverAbstract extends BroadcastReceiver
{
	/**
	 * Set when an alarm fired; the radio then plays even after a user stop, and clears it.
	 */
	public static boolean TodoResumePlayback = false;

	protected static final String kExtraMessage = "message";
	protected static final String kExtraActivity = "activity";
	private static final String kPrefs = "AlarmReceiver";
	private static final String kPrefTime = "time";

	/**
	 * Always the same request, so a new alarm replaces the old one and CancelAlarm finds it.
	 */
	private static PendingIntent Operation(Context c, Intent intent)
	{
		return PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * At whenMillis the alarm shows message and starts startActivityClass (null starts nothing).
	 */
	public static void NotifyAlarmManager(long whenMillis, Context c, String message, Class<?> startActivityClass)
	{
		Intent intent = new Intent(c, AlarmReceiver.class);
		intent.putExtra(kExtraMessage, message);
		intent.putExtra(kExtraActivity, startActivityClass == null ? null : startActivityClass.getName());
		AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, whenMillis, Operation(c, intent));
		c.getSharedPreferences(kPrefs, Context.MODE_PRIVATE).edit().putLong(kPrefTime, whenMillis).apply();
	}

	public static void CancelAlarm(Context c)
	{
		AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(Operation(c, new Intent(c, AlarmReceiver.class)));
		c.getSharedPreferences(kPrefs, Context.MODE_PRIVATE).edit().remove(kPrefTime).apply();
	}

	/**
	 * The time of the scheduled alarm, or 0 when none is set.
	 */
	public static long ScheduledAlertTime(Context c)
	{
		return c.getSharedPreferences(kPrefs, Context.MODE_PRIVATE).getLong(kPrefTime, 0);
	}
}
