package libs.warptec.Interop;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import libs.warptec.MultiAlarm.MultiAlarmManager;

/**
 * Receives the alarm (declared in the manifest): asks the radio to resume, starts the stored
 * activity in a new task, shows the message and schedules the next weekly alarm, if any.
 */
public class AlarmReceiver extends AlarmReceiverAbstract
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		TodoResumePlayback = true;
		String activity = intent.getStringExtra(kExtraActivity);
		if (activity != null)
		{
			Intent start = new Intent();
			start.setClassName(context, activity);
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
		String message = intent.getStringExtra(kExtraMessage);
		if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		// The alarm has gone: the next enabled weekly alarm takes its place, or the stored time is cleared.
		Class<?> cls = null;
		try { cls = Class.forName(activity); } catch (Exception e) {}
		MultiAlarmManager.sharedInstance(context).scheduleNextAlarm(cls);
	}
}
