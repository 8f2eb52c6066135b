package libs.warptec.MultiAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libs.warptec.Interop.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiAlarmTest
{
	private Application _app;
	/** An hour ago: today is over for it, however the clock moves while a test runs. */
	private final Calendar _hourAgo = Calendar.getInstance();
	{ _hourAgo.add(Calendar.HOUR_OF_DAY, -1); }
	/**
	 * The weekday of _hourAgo, so just after midnight it is yesterday's weekday, matching the
	 * alarm's time.
	 */
	private final int _today = _hourAgo.get(Calendar.DAY_OF_WEEK);
	/**
	 * The next Calendar weekday, wrapping: SATURDAY (7) gives 7 % 7 + 1 = 1, SUNDAY.
	 */
	private final int _tomorrow = _today % 7 + 1;

	@Before
	public void NewProcess() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		Restart();
		AlarmReceiver.TodoResumePlayback = false;
		MultiAlarmManager.stopTimer();
	}

	/** Drops the shared manager, as a new process would. */
	private static void Restart() throws Exception
	{
		Field f = MultiAlarmManager.class.getDeclaredField("__shared");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** An enabled alarm at this hour and minute of the day on the given Calendar weekdays. */
	private static String Serial(Calendar at, int... days)
	{
		String[] on = {"0", "0", "0", "0", "0", "0", "0"}; // Monday to Sunday
		// Maps a Calendar weekday to an index counted from Monday: MONDAY (2) gives (2 + 5) % 7 =
		// 0, SUNDAY (1) gives 6, SATURDAY (7) gives 5.
		for (int d : days) on[(d + 5) % 7] = "1";
		// The name is Wecker followed by the number of days, and the last field 1 enables the
		// alarm. For 7:45 on Tuesday this gives "7-45-0-1-0-0-0-0-0-5-0--Wecker 1-1".
		return at.get(Calendar.HOUR_OF_DAY) + "-" + at.get(Calendar.MINUTE) + "-" + String.join("-", on) + "-5-0--Wecker " + days.length + "-1";
	}

	private MultiAlarm Alarm(MultiAlarmManager m, String serial)
	{
		MultiAlarm a = m.createAlarm();
		a.deserialize(serial);
		m.addAlarm(a);
		return a;
	}

	/** That minute of the day, days ahead. */
	private long DaysAhead(int days)
	{
		// Seconds are zeroed but milliseconds stay, so the assertions allow 1000 ms of difference.
		Calendar c = (Calendar)_hourAgo.clone();
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, days);
		return c.getTimeInMillis();
	}

	@Test
	public void nextAlarmIsTheFirstActiveDayWhoseTimeIsStillAhead()
	{
		MultiAlarm a = new MultiAlarm();
		a.deserialize(Serial(_hourAgo, _today));
		// Only today is active and its time has passed, so the next alarm is a week ahead.
		assertEquals(DaysAhead(7), a.nextAlarm(), 1000);
		a.deserialize(Serial(_hourAgo, _today, _tomorrow));
		// With tomorrow also active, the next alarm is tomorrow.
		assertEquals(DaysAhead(1), a.nextAlarm(), 1000);
		a.deserialize(Serial(_hourAgo));
		// No active day gives 0.
		assertEquals(0, a.nextAlarm());
		a.setEnabled(false);
		// Replacing the ending "-1" with "-0" gives a disabled alarm, which also gives 0 even
		// though tomorrow is active.
		a.deserialize(Serial(_hourAgo, _tomorrow).replaceAll("-1$", "-0"));
		assertEquals(0, a.nextAlarm());
	}

	@Test
	public void storedAlarmsComeBackAfterARestart() throws Exception
	{
		MultiAlarmManager m = MultiAlarmManager.sharedInstance(_app);
		MultiAlarm a = m.createAlarm();
		m.addAlarm(a);
		a.setHour(7);
		a.setMinute(45);
		a.setTuesday(true);
		// The name contains '-', which also separates the serial fields, so the round trip below
		// checks that it comes back whole.
		a.setName("Früh-Dienst");
		a.setMessage("Auf-stehen!");
		a.setEnabled(true);
		// Scheduled before Restart; the new shared instance is expected to read the alarm back
		// afterwards.
		m.scheduleNextAlarm(Activity.class);
		Restart();
		List<MultiAlarm> back = MultiAlarmManager.sharedInstance(_app).getAlarms();
		assertEquals(1, back.size());
		assertEquals(a.serialize(), back.get(0).serialize());
		assertEquals("Früh-Dienst", back.get(0).getName());
		assertTrue(back.get(0).getEnabled());
	}

	@Test
	public void theEarliestAlarmGoesOffStartsTheActivityAndResumesTheRadio()
	{
		MultiAlarmManager m = MultiAlarmManager.sharedInstance(_app);
		// Three alarms: today only (next in a week), today and tomorrow (next tomorrow, the
		// earliest), and a disabled one on three days.
		Alarm(m, Serial(_hourAgo, _today));
		MultiAlarm earliest = Alarm(m, Serial(_hourAgo, _today, _tomorrow));
		Alarm(m, Serial(_hourAgo, _today, _tomorrow, _tomorrow % 7 + 1).replaceAll("-1$", "-0"));
		m.scheduleNextAlarm(Activity.class);

		ShadowAlarmManager am = shadowOf((AlarmManager)_app.getSystemService(Context.ALARM_SERVICE));
		// Only one system alarm is set, of type RTC_WAKEUP, at the earliest alarm's time, which
		// ScheduledAlertTime also reports.
		assertEquals(1, am.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(earliest.nextAlarm(), alarm.triggerAtTime, 1000);
		assertEquals(alarm.triggerAtTime, AlarmReceiver.ScheduledAlertTime(_app));

		am.fireAlarm(alarm);
		// Runs the main looper so the receiver's work is done before the started activity and the
		// toast are checked.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(_app).getNextStartedActivity();
		assertEquals(Activity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(AlarmReceiver.TodoResumePlayback);
		// "Wecker 2" is the name Serial gave the earliest alarm, which has two days.
		assertEquals("Wecker 2", ShadowToast.getTextOfLatestToast());
		// the weekly alarm is set again
		assertEquals(1, am.getScheduledAlarms().size());

		// With every alarm disabled, scheduling removes the system alarm and ScheduledAlertTime
		// falls to 0.
		for (MultiAlarm a : m.getAlarms()) a.setEnabled(false);
		m.scheduleNextAlarm(Activity.class);
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals(0, AlarmReceiver.ScheduledAlertTime(_app));
	}

	@Test
	public void theSleepTimerRunsItsCallbackOnceAfterTheDelayUnlessStopped()
	{
		int[] ran = {0};
		// The second call replaces the first: at 59 s the 10 s callback, which would add 10, has
		// not run, and 1000 ms remain of the 60 s.
		MultiAlarmManager.scheduleTimerWithCallback(() -> ran[0] += 10, 10000);
		MultiAlarmManager.scheduleTimerWithCallback(() -> ran[0]++, 60000);
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertEquals(0, ran[0]);
		assertTrue(MultiAlarmManager.isTimerRunning());
		assertEquals(1000, MultiAlarmManager.timerRemainingMillis());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, ran[0]);
		assertFalse(MultiAlarmManager.isTimerRunning());

		MultiAlarmManager.scheduleTimerWithCallback(() -> ran[0]++, 60000);
		// A timer stopped right away never runs its callback, even two minutes later.
		MultiAlarmManager.stopTimer();
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertEquals(1, ran[0]);
		assertFalse(MultiAlarmManager.isTimerRunning());
	}
}
