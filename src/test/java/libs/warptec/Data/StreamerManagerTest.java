/*
 * Robolectric tests that drive WarptecStreamerManager, the Shoutcast status-page loader and
 * HeadPlugReceiver against a local TestServer. Each test starts a new TestServer, builds a
 * WAudioManager on the application and sets the manager's static context. Afterwards StopStream is
 * called until it returns false, the static playqueue is cleared and the server is closed, so no
 * stream or queued entry carries into the next test. Manager notifications are collected in _heard
 * as "Name UserInfo" strings, and WaitFor checks them while the streams run.
 */
package libs.warptec.Data;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import libs.warptec.ChainRunnables.CRLoadShoutcastTitleAndArtist;
import libs.warptec.Data.WarptecStreamerManager.StreamerClass;
import libs.warptec.Interop.HeadPlugReceiver;
import libs.warptec.Interop.HeadPlugReceiver.HeadsetAction;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Interop.WNotificationCenter;
import libs.warptec.Media.RadioTunes_Streamer;
import libs.warptec.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The streamer manager, the Shoutcast title page and the headset receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerManagerTest
{
	private TestServer _server;
	private final Application _app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, so notifications can be appended while the test thread searches the list.
	 */
	private final List<String> _heard = new CopyOnWriteArrayList<String>();
	private final WNotificationCenter.WNotificationReceiver _receiver = n -> _heard.add(n.Name + " " + n.UserInfo);

	@Before
	public void StartServer() throws Exception
	{
		_server = new TestServer();
		// Built only for its effect; the instance is not kept.
		new WAudioManager(_app);
		WarptecStreamerManager.context = _app;
	}

	@After
	public void StopAll() throws Exception
	{
		// Each true return means one stream was dropped from the stack; the loop ends once there
		// is nothing left to stop.
		while (WarptecStreamerManager.StopStream()) { }
		WarptecStreamerManager.playqueue.clear();
		_server.close();
	}

	@Test
	public void managerRunsAStackOfStreamsAndPostsTheirNotifications() throws Exception
	{
		// The UserInfo of audiourl is the URL of the stream being published.
		for (String name : new String[] { "kWarptecStreamerManagerNotification_PlaybackDidStart", "kWarptecStreamerManagerNotification_PlaybackDidStop", "audiourl" })
			WNotificationCenter.AddObserver(_receiver, name);
		String a = _server.Url("/live"), b = _server.Url("/live2");
		assertTrue(WarptecStreamerManager.StartStream(a, StreamerClass.AAC));
		assertTrue(WaitFor(() -> _heard.contains("kWarptecStreamerManagerNotification_PlaybackDidStart " + a)));
		// a second stream pauses the first one and plays on top of it
		assertTrue(WarptecStreamerManager.StartStream(b, StreamerClass.RTunes));
		assertTrue(WaitFor(() -> _heard.contains("kWarptecStreamerManagerNotification_PlaybackDidStart " + b)));
		// Starting b is expected to post a stop for a, and both URLs are expected to have been
		// published as audiourl.
		assertTrue(_heard.contains("kWarptecStreamerManagerNotification_PlaybackDidStop " + a));
		assertTrue(_heard.containsAll(List.of("audiourl " + a, "audiourl " + b)));
		// a call pauses the stream on top, its end resumes it with the same player
		WarptecStreamerManager.SetupPhoneInterruptionHandler();
		TelephonyManager tm = (TelephonyManager)_app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// While the phone rings, no player is current: the stream on top is paused.
		assertNull(WarptecStreamerManager.CurrentPlayer());
		// Cleared so the wait below can only be met by the start that follows the call, not by b's
		// earlier start, and so the audiourl check after StopStream cannot match a's earlier
		// entry.
		_heard.clear();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The resumed player has the class chosen by StreamerClass.RTunes when b was started.
		assertTrue(WarptecStreamerManager.CurrentPlayer() instanceof RadioTunes_Streamer);
		assertTrue(WaitFor(() -> _heard.contains("kWarptecStreamerManagerNotification_PlaybackDidStart " + b)));
		// stopping drops it, and the stream below becomes the published one
		assertTrue(WarptecStreamerManager.StopStream());
		assertTrue(WaitFor(() -> _heard.contains("audiourl " + a)));
		// After the top stream stops, no player is current, yet a still keeps its entry in
		// playqueue.
		assertNull(WarptecStreamerManager.CurrentPlayer());
		assertEquals(1, WarptecStreamerManager.playqueue.size());
	}

	@Test
	public void shoutcastPageGivesArtistAndTitle() throws Exception
	{
		// The song cell "Artist &amp; Co - Title - Live" is expected to give artist "Artist & Co",
		// with the entity decoded, and title "Title"; the part after the second " - " is not kept.
		_server.Serve("/status", "<html><td>Stream Title:</td><td><b>Radio</b></td><td>Current Song:</td><td><b>Artist &amp; Co - Title - Live</b></td></html>");
		// The text views sit in a live activity's content view before the loader writes to them.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView artist = new TextView(activity), title = new TextView(activity);
		LinearLayout row = new LinearLayout(activity);
		row.addView(artist);
		row.addView(title);
		activity.setContentView(row);
		CRLoadShoutcastTitleAndArtist loader = new CRLoadShoutcastTitleAndArtist(_server.Url("/status"), artist, title);
		// A daemon thread, so a loader still running when the test ends cannot keep the JVM alive;
		// Cancel is set at the end to stop it.
		Thread poll = new Thread(loader);
		poll.setDaemon(true);
		poll.start();
		assertTrue(WaitFor(() -> title.getText().toString().equals("Title")));
		assertEquals("Artist & Co", artist.getText().toString());
		loader.Cancel = true;
	}

	@Test
	public void headsetUnplugAndMediaButtonsReachTheListener()
	{
		List<HeadsetAction> actions = new CopyOnWriteArrayList<HeadsetAction>();
		HeadPlugReceiver.HeadPlugListener listener = actions::add;
		HeadPlugReceiver.setHeadPlugListener(listener);
		// Plugging in (state 1) gives no action; unplugging (state 0) gives Unplugged.
		_app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		_app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		// Six keys, each sent as a down and an up event, give five actions, one per key in this
		// order. MEDIA_NEXT gives none, and both PLAY_PAUSE and HEADSETHOOK give Toggle.
		int[] keys = { KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT };
		for (int key : keys)
		{
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
				_app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
		}
		// Runs the main looper so the queued broadcasts reach the receiver before the list is
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(HeadsetAction.Unplugged, HeadsetAction.Toggle, HeadsetAction.Toggle, HeadsetAction.Pause, HeadsetAction.Play, HeadsetAction.Stop), actions);
	}
}
