/*
 * Tests the alarm start time and sleep timer screen with a delegate that records its calls in
 * _heard as short strings, so each assertion checks an ordered call history. Start imitates a
 * fresh process: it zeroes the three static time fields, then builds, attaches and idles a new
 * screen. The stored alert time and the shadow alarm manager are not reset, so anything the screen
 * still shows after Start was recovered from outside those fields. SetWheels drives the wheel
 * picker through taps, as a user would.
 */
package libs.warptec.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libs.warptec.Interop.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VCAlertAndSleepTest
{
	/** What the delegate was asked to do, in order. */
	private final List<String> _heard = new ArrayList<String>();

	private final VCAlertAndSleep.VCAlertAndSleepDelegate _delegate = new VCAlertAndSleep.VCAlertAndSleepDelegate() {
		public String StringForDisplayingAlertCalendar(Calendar c) { return String.format("Start %tR", c); }
		public String StringForDisplayingNoAlert() { return "kein Start"; }
		public String StringForAlertMessageToTheUser() { return "Guten Morgen!"; }
		// Half a minute is added before integer division, so the remaining time rounds to the
		// nearest minute: 119000 ms left gives (119000 + 30000) / 60000 = 2.
		public String StringForDisplayingSleepInterval(long ms) { return "Stop in " + (ms + 30000) / 60000 + " min"; }
		public String StringForDisplayingNoSleep() { return "kein Stop"; }
		public String StringForDisplayingMessageAfterAlertWasSet() { return null; }
		public VCAlertAndSleep.VCAlertAndSleepStreamStopper RunnableForStoppingStream() {
			return new VCAlertAndSleep.VCAlertAndSleepStreamStopper() { public void run() { _heard.add("stream stopped"); } };
		}
		public void notifyNewInstance(VCAlertAndSleep instance) { }
		// Rounds to the nearest hour in the same way: 82,740,000 ms (22 h 59 min) plus 1,800,000
		// gives 84,540,000, and dividing by 3,600,000 gives 23.
		public void scheduleAppQuitAfterInterval(long ms) { _heard.add("quit in " + (ms + 1800000) / 3600000 + " h"); }
		public void cancelAppQuitInterval() { _heard.add("no quit"); }
	};

	/** A fresh process: the shared times are gone, the screen is built and shown. */
	private VCAlertAndSleep Start() throws Exception
	{
		// The fields are private and static, so they would keep their values across instances in
		// one JVM; reflection sets each to 0L.
		for (String name : new String[] {"startStreamTime", "stopStreamTime", "quitAppTime"})
		{
			Field f = VCAlertAndSleep.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, 0L);
		}
		// setup() takes the activity through create, start and resume, so it can host the screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VCAlertAndSleep vc = new VCAlertAndSleep(activity);
		vc.setDelegate(_delegate);
		vc.setStartActivityClass(Activity.class);
		activity.setContentView(vc.View());
		// Lets the work that the new screen posted to the main thread run before anything is
		// checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return vc;
	}

	/** Opens a row's wheels, turns them to hour:minute and applies. */
	private static void SetWheels(VCAlertAndSleep vc, View row, int hour, int minute)
	{
		row.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A tap on the row must open the wheel container before the wheels can be turned.
		assertEquals(View.VISIBLE, vc.getWheelContainer().getVisibility());
		vc.getHoursWheel().setCurrentItem(hour);
		vc.getMinutesWheel().setCurrentItem(minute);
		vc.getButtonApplyTime().performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void startTimeAndSleepTimerAreSetOutliveARestartAndCancel() throws Exception
	{
		VCAlertAndSleep vc = Start();
		assertEquals("kein Start", vc.getButtonStartText().getText().toString());
		assertEquals("kein Stop", vc.getButtonStopText().getText().toString());

		// an hour ago has passed today, so the start goes to that minute on the next day; an hour
		// keeps the expectation apart from the minute the wheels are applied in
		Calendar alert = Calendar.getInstance();
		alert.add(Calendar.HOUR_OF_DAY, -1);
		// For example, at 14:37:20 the wheels get 13:37, and the expected start becomes
		// 13:37:00.000 on the next day.
		SetWheels(vc, vc.getStartRow(), alert.get(Calendar.HOUR_OF_DAY), alert.get(Calendar.MINUTE));
		alert.set(Calendar.SECOND, 0);
		alert.set(Calendar.MILLISECOND, 0);
		alert.add(Calendar.DAY_OF_MONTH, 1);
		// The stored alert time and the alarm manager's next alarm must both equal that instant.
		long start = AlarmReceiver.ScheduledAlertTime(vc._activity);
		assertEquals(alert.getTimeInMillis(), start);
		assertEquals(String.format("Start %tR", alert), vc.getButtonStartText().getText().toString());
		ShadowAlarmManager am = shadowOf((AlarmManager)vc._activity.getSystemService(Context.ALARM_SERVICE));
		assertEquals(start, am.peekNextScheduledAlarm().triggerAtTime);

		SetWheels(vc, vc.getStopRow(), 0, 2);
		assertEquals("Stop in 2 min", vc.getButtonStopText().getText().toString());
		// Only 54 of the 120 seconds have passed, so the quit is scheduled about 23 hours ahead,
		// as far as the start time, but the stream is not stopped yet.
		ShadowLooper.idleMainLooper(54, TimeUnit.SECONDS);
		assertEquals(List.of("quit in 23 h"), _heard);

		// opened again, the screen keeps both times, and the sleep timer still stops the stream
		vc._activity.setContentView(new View(vc._activity));
		vc = Start();
		assertEquals(String.format("Start %tR", alert), vc.getButtonStartText().getText().toString());
		// The rebuilt screen still shows the start time although its static fields were zeroed,
		// and it schedules the quit a second time.
		assertEquals(List.of("quit in 23 h", "quit in 23 h"), _heard);
		// After 54 + 120 seconds the two-minute timer has passed, so the stopper runs once.
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		assertEquals(List.of("quit in 23 h", "quit in 23 h", "stream stopped"), _heard);

		vc.getCancelRow().performClick();
		assertEquals("kein Start", vc.getButtonStartText().getText().toString());
		assertEquals("kein Stop", vc.getButtonStopText().getText().toString());
		// Cancelling clears both labels, every scheduled alarm and the stored alert time; by the
		// next Start the delegate has heard "no quit".
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals(0, AlarmReceiver.ScheduledAlertTime(vc._activity));
		vc = Start();
		assertEquals("kein Start", vc.getButtonStartText().getText().toString());
		assertEquals(List.of("quit in 23 h", "quit in 23 h", "stream stopped", "no quit"), _heard);
	}

	@Test
	public void aStopperRegisteredWithAnIntervalKeepsItWhenTheScreenAppears() throws Exception
	{
		// The stopper is registered before any screen exists, with 60000 ms.
		VCAlertAndSleep.registerStreamStopperWithInterval(_delegate.RunnableForStoppingStream(), 60000);
		VCAlertAndSleep vc = Start();
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		// At 50 seconds nothing has run, and at 60 the stopper has, so building the screen kept
		// the registered interval.
		assertEquals(List.of(), _heard);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(List.of("stream stopped"), _heard);
		vc.getCancelRow().performClick();
	}
}
