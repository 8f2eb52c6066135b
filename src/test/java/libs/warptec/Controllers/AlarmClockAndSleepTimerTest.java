/*
 * Builds VCAlert and VCSleep controllers from XML controller descriptions with TestServer.Info,
 * presents them on a started XML app's activity and drives them by clicking views and setting the
 * hour and minute wheels. Both controllers take their button and field texts from an alert
 * document that the loopback server serves under the bundle root. Present waits until that text
 * shows before the test clicks anything. The alarm manager and the playing stream are static, so
 * setup resets the manager and its timer, and teardown stops the stream.
 */
package libs.warptec.Controllers;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import libs.warptec.Interop.WAudioManager;
import libs.warptec.MultiAlarm.MultiAlarmManager;
import libs.warptec.Parsers.Parser;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;
import libs.warptec.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The alarm clock and sleep timer controllers as an XML app makes and presents them, with their
 * texts from an alert source on the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockAndSleepTimerTest
{
	private TestServer _server;
	private Activity _start;

	@Before
	public void Start() throws Exception
	{
		_server = new TestServer();
		_start = _server.StartXmlApp();
		new WAudioManager(_start);
		// a new process: no shared alarm manager, no timer
		Field f = MultiAlarmManager.class.getDeclaredField("__shared");
		f.setAccessible(true);
		f.set(null, null);
		MultiAlarmManager.stopTimer();
		// The schedule text labels the start buttons and the cancel text fills the sleep time
		// field when no timer runs.
		_server.Serve("/b/alert.xml", "<alert><message>Aufstehen!</message><schedule-text>Los</schedule-text><cancel-text>Aus</cancel-text></alert>");
	}

	@After
	public void Stop() throws Exception
	{
		WXmlRadioChannelItem.StopStream();
		_server.close();
	}

	/** The controller of that class on the alert source, presented, once its button shows the source's text. */
	private XmlInitViewController Present(String classname, int button) throws Exception
	{
		// The bundle: source is fetched from the server's bundle root, so the controller fills in
		// asynchronously.
		XmlInitViewController c = TestServer.Info("<controller><classname>" + classname + "</classname><title>T</title><source>bundle:alert.xml</source></controller>").MakeViewController(_start);
		TestServer.Present(c);
		// Waiting for the schedule text means the alert document has been applied before any
		// click.
		assertTrue(WaitFor(() -> "Los".equals(Text(c, button))));
		return c;
	}

	private static String Text(XmlInitViewController c, int id)
	{
		return ((TextView) c._view.findViewById(id)).getText().toString();
	}

	private static void Click(XmlInitViewController c, int id)
	{
		c._view.findViewById(id).performClick();
	}

	/**
	 * Sets the two wheels by item index; the tests pass the wanted hour and minute as the indexes.
	 */
	private static void Wheels(XmlInitViewController c, int hour, int minute)
	{
		((WheelView) c._view.findViewById(R.id.hours)).setCurrentItem(hour);
		((WheelView) c._view.findViewById(R.id.minutes)).setCurrentItem(minute);
	}

	@Test
	public void alarmClockSetsTheFirstAlarmUntilCancelled() throws Exception
	{
		VCAlert.AlarmReceiverClass = Activity.class;
		XmlInitViewController c = Present("VCAlert", R.id.VCAlert_Start);
		// The cancel button stays hidden until an alarm is set.
		assertEquals(View.GONE, c._view.findViewById(R.id.VCAlert_Cancel).getVisibility());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 7);
		tomorrow.set(Calendar.MINUTE, 30);
		tomorrow.set(Calendar.SECOND, 0);
		int[] days = { R.id.VCAlert_Monday, R.id.VCAlert_Tuesday, R.id.VCAlert_Wednesday, R.id.VCAlert_Thursday, R.id.VCAlert_Friday, R.id.VCAlert_Saturday, R.id.VCAlert_Sunday };
		Wheels(c, 7, 30);
		// The day buttons run Monday to Sunday, while Calendar numbers Sunday 1 and Monday 2. (day
		// + 5) % 7 therefore maps Monday to 0 and Sunday to 6; for example, Wednesday (4) gives 9
		// % 7 = 2.
		Click(c, days[(tomorrow.get(Calendar.DAY_OF_WEEK) + 5) % 7]);
		Click(c, R.id.VCAlert_Start);
		assertEquals(View.VISIBLE, c._view.findViewById(R.id.VCAlert_EnabledInterface).getVisibility());
		assertEquals(View.GONE, c._view.findViewById(R.id.VCAlert_Start).getVisibility());
		ShadowAlarmManager am = shadowOf((AlarmManager) _start.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		// Only tomorrow's weekday is chosen, so the next alarm must be tomorrow at 7:30:00. The
		// one-second tolerance covers the milliseconds that the Calendar kept from the current
		// time.
		assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime, 1000);

		Click(c, R.id.VCAlert_Cancel);
		// Cancelling removes every scheduled alarm but keeps the first stored alarm, now disabled,
		// and shows the start button again.
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertFalse(MultiAlarmManager.sharedInstance(_start).getAlarms().get(0).getEnabled());
		assertEquals(View.VISIBLE, c._view.findViewById(R.id.VCAlert_Start).getVisibility());
	}

	@Test
	public void sleepTimerCountsDownAndStopsTheStreamUnlessCancelled() throws Exception
	{
		Parser p = new Parser();
		p.setInputString("<item><url>" + _server.Url("/live") + "</url><format>aac</format></item>");
		// A stream on a loopback path gives the sleep timer something to stop; the null-free
		// activity argument is the app's start activity.
		WXmlRadioChannelItem.PlayStream(new WXmlRadioChannelItem(p.rootParserElement), _start);
		assertTrue(WXmlRadioChannelItem.IsPlaying());
		XmlInitViewController c = Present("VCSleep", R.id.VCSleep_SelectSleep);
		// With no timer running, the time field shows the document's cancel text with two spaces
		// on each side.
		assertEquals("  Aus  ", Text(c, R.id.VCSleep_StreamSleepTime));
		// the wheels open at a 20-minute sleep, not at the time of day
		Click(c, R.id.VCSleep_SelectSleep);
		assertEquals("0:20:00", Text(c, R.id.VCSleep_StreamSleepTime));
		Click(c, R.id.VCSleep_CancelSleep);
		// Hour 0 and minute 2 give a two-minute timer, shown as h:mm:ss.
		Wheels(c, 0, 2);
		Click(c, R.id.VCSleep_SelectSleep);
		assertEquals("0:02:00", Text(c, R.id.VCSleep_StreamSleepTime));
		Click(c, R.id.VCSleep_CancelSleep);
		assertEquals("  Aus  ", Text(c, R.id.VCSleep_StreamSleepTime));
		// Three minutes of looper time after cancelling show that a cancelled timer never stops
		// the stream.
		ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
		assertTrue(WXmlRadioChannelItem.IsPlaying());

		Click(c, R.id.VCSleep_SelectSleep);
		// each drawn second takes the looper's clock a frame further, so the count runs a little fast
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// Thirty seconds into the two-minute timer, the field is still in the second minute.
		assertTrue(Text(c, R.id.VCSleep_StreamSleepTime).startsWith("0:01:"));
		// 30 + 95 = 125 seconds passes the two-minute mark, which stops the stream and puts the
		// cancel text back.
		ShadowLooper.idleMainLooper(95, TimeUnit.SECONDS);
		assertFalse(WXmlRadioChannelItem.IsPlaying());
		assertEquals("  Aus  ", Text(c, R.id.VCSleep_StreamSleepTime));
	}
}
