/*
 * Robolectric tests of the player page, each starting from a fresh app whose autostart has already
 * failed. PlayLoopbackStream points the JVM's HTTP proxy at a TestServer, so that the page's
 * Play/Stop button, a posted notification or a restart can reach a stream and show its title. The
 * tests check the title, the Play/Stop icon, the notification, the server's request log, the
 * volume bar and muting during a call. Proxy and server are torn down after each test.
 */
package com.huawei.onlineradio;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import libs.warptec.Interop.NotificationPoster;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Interop.WNotificationCenter;
import libs.warptec.Media.AACStreamer;
import libs.warptec.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The player page as RadioPlayerActivity builds it. Its own stream address answers nowhere here
 * (the autostart fails), until the JVM's HTTP proxy points that host at the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	private TestServer _server;
	private RadioPlayerActivity _activity;
	private VCPlayer _player;

	@Before
	public void StartApp() throws Exception
	{
		// each test is a new start of the process
		SetStatic(VCPlayer.class, "autostart", true);
		// Reflection reaches these non-public statics, which otherwise keep their values from an
		// earlier test in the same JVM.
		SetStatic(VCPlayer.class, "bufferedTitle", null);
		SetStatic(NotificationPoster.class, "notificationManager", null);
		SetStatic(WNotificationCenter.class, "receivers", new java.util.HashMap<>());
		RadioPlayerActivity.streamer = null;
		// Focus listeners left by an earlier activity would otherwise still react to audio focus
		// changes.
		if (WAudioManager.shared != null) WAudioManager.shared.RemoveAllFocusListeners();
		_server = new TestServer();
		_activity = RadioPlayerActivityTest.Start();
		_player = (VCPlayer)_activity._pageController.ViewControllers().get(2);
		// Setup waits until the failed autostart shows its error, so every test begins stopped.
		assertTrue(WaitFor(() -> Artist().equals("Error starting stream!")));
	}

	@After
	public void StopServer() throws Exception
	{
		// Stops a stream the test left running, so it does not go on into the next test.
		if (RadioPlayerActivity.streamer != null) RadioPlayerActivity.streamer.Stop();
		// System properties are JVM-wide; left set, they would send the next test's requests to a
		// closed server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		_server.close();
	}

	private static void SetStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private String Artist()
	{
		return _player._textView_Artist.getText().toString();
	}

	private int PlayStopIcon()
	{
		ImageView button = (ImageView)_player.View().findViewById(R.id.VCPlayer_PlayStop);
		// Gives the resource id the drawable was made from, so the icon can be compared with
		// R.drawable ids.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Taps the player's start, with its stream's host reached through the loopback server. */
	private void PlayLoopbackStream() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is taken from the server's own URL; every plain-HTTP host now goes to the
		// loopback server.
		System.setProperty("http.proxyPort", String.valueOf(new URL(_server.Url("/")).getPort()));
		_player.View().findViewById(R.id.VCPlayer_PlayStop).performClick();
	}

	@Test
	public void autostartTriesTheLiveStreamAndShowsTheError()
	{
		assertEquals("Example Online Radio", ((android.widget.TextView)_player.View().findViewById(R.id.Nav_Title)).getText().toString());
		assertEquals(R.drawable.b_play, PlayStopIcon());
		assertEquals(View.GONE, _player.View().findViewById(R.id.VCPlayer_Activity).getVisibility());
		// After the failure no streamer is kept.
		assertNull(RadioPlayerActivity.streamer);
	}

	@Test
	public void playingShowsTheTitleOnPageAndInTheNotification() throws Exception
	{
		PlayLoopbackStream();
		assertTrue(WaitFor(() -> Artist().equals("Artist B - Title B")));
		assertEquals(R.drawable.b_stop, PlayStopIcon());
		assertEquals(View.GONE, _player.View().findViewById(R.id.VCPlayer_Activity).getVisibility());
		NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.drawable.ic_launcher);
		// The notification splits "Artist B - Title B" into title "Artist B" and text "Title B".
		assertEquals("Artist B", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Title B", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void playStopButtonStopsAndStartsTheStream() throws Exception
	{
		PlayLoopbackStream();
		assertTrue(WaitFor(() -> Artist().startsWith("Artist")));
		View button = _player.View().findViewById(R.id.VCPlayer_PlayStop);
		button.performClick();
		assertEquals("Stream stopped", Artist());
		assertEquals(R.drawable.b_play, PlayStopIcon());
		assertNull(RadioPlayerActivity.streamer);
		button.performClick();
		assertTrue(RadioPlayerActivity.streamer instanceof AACStreamer);
		assertTrue(WaitFor(() -> Artist().startsWith("Artist")));
		// Requests through a proxy carry the full address in the request line, so the two starts
		// appear as two absolute GET lines for the live stream.
		assertEquals(2, _server.Requests.stream().filter(r -> r.startsWith("GET http://stream.radioapp.example/live ")).count());
	}

	@Test
	public void notificationsStopAndStartTheStream() throws Exception
	{
		PlayLoopbackStream();
		assertTrue(WaitFor(() -> Artist().startsWith("Artist")));
		WNotificationCenter.PostNotification(VCPlayer.kNotificationStopStreamer, null, null);
		assertTrue(WaitFor(() -> Artist().equals("Stream stopped")));
		assertNull(RadioPlayerActivity.streamer);
		// a second stop does not start it again
		WNotificationCenter.PostNotification(VCPlayer.kNotificationStopStreamer, null, null);
		// Runs 200 ms of posted work, giving a wrongly restarted stream time to show a title.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("Stream stopped", Artist());
		WNotificationCenter.PostNotification(VCPlayer.kNotificationStartStreamer, null, null);
		assertTrue(WaitFor(() -> Artist().startsWith("Artist")));
	}

	@Test
	public void volumeBarAndKeysFollowTheMusicStream()
	{
		AudioManager am = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar)_player.View().findViewById(R.id.VCPlayer_Volume);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		// Calls the bar's listener as a user drag would (fromUser true), which sets the music
		// volume to 3.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// false means the key is left to the system; afterwards the bar shows the volume of 7 that
		// was set outside it.
		assertFalse(_activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(7, volume.getProgress());
	}

	@Test
	public void musicIsMutedDuringACall()
	{
		AudioManager am = (AudioManager)_activity.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager tm = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Both ringing and an answered call keep music muted; only idle unmutes it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
