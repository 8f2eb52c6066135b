/*
 * Robolectric tests of the Streamer subclasses against a local TestServer. Listened attaches a
 * status listener that appends to _statuses and registers the streamer, so StopAll stops each of
 * them after the test. The waits watch these statuses or a streamer's own StreamerStatus. Before
 * each test a WAudioManager is built on the application and its focus listeners are cleared, so
 * streamers from earlier tests do not react to the focus changes made here. Requests counts the
 * server's GET lines to tell which URLs a streamer opened.
 */
package libs.warptec.Media;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import libs.warptec.ChainRunnables.CRLoadM3U;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Media.Streamer.StreamerStatus;
import libs.warptec.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StreamerTest
{
	private TestServer _server;
	/**
	 * Copy-on-write, so statuses can be appended while the test thread reads the list.
	 */
	private final List<StreamerStatus> _statuses = new CopyOnWriteArrayList<StreamerStatus>();
	private final List<Streamer> _streamers = new CopyOnWriteArrayList<Streamer>();

	@Before
	public void StartServer() throws Exception
	{
		_server = new TestServer();
		new WAudioManager(RuntimeEnvironment.getApplication());
		WAudioManager.shared.RemoveAllFocusListeners();
	}

	@After
	public void StopAll() throws Exception
	{
		for (Streamer s : _streamers) s.Stop();
		_server.close();
	}

	private <T extends Streamer> T Listened(T streamer)
	{
		streamer.SetStreamStatusListener((sender, status) -> _statuses.add(status));
		_streamers.add(streamer);
		return streamer;
	}

	private long Requests(String path)
	{
		// The space after the path keeps "/live" from also matching "GET /live2 ...".
		return _server.Requests.stream().filter(r -> r.startsWith("GET " + path + " ")).count();
	}

	@Test
	public void m3uPlaysItsLastEntry() throws Exception
	{
		// Two entries, Old then Live; only the last, /live, is expected to be requested.
		_server.Serve("/radio.M3U", "#EXTM3U\r\n#EXTINF:-1,Old\r\n" + _server.Url("/old") + "\r\n#EXTINF:-1,Live\r\n" + _server.Url("/live") + "\r\n");
		CRLoadM3U.SetTrimEnd(1);
		Listened(new AACStreamer(RuntimeEnvironment.getApplication())).Start(_server.Url("/radio.M3U"));
		assertTrue(WaitFor(() -> _statuses.contains(StreamerStatus.Playing)));
		assertEquals(1, Requests("/live"));
		assertEquals(0, Requests("/old"));
	}

	@Test
	public void plsPlaysItsLastFile() throws Exception
	{
		// File2 (/live) is the one played; File1 (/old) is never requested.
		_server.Serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + _server.Url("/old") + "\nTitle1=Old\nFile2=" + _server.Url("/live") + "\nTitle2=Live\nVersion=2\n");
		Listened(new AACStreamer(RuntimeEnvironment.getApplication())).Start(_server.Url("/radio.pls"));
		assertTrue(WaitFor(() -> _statuses.contains(StreamerStatus.Playing)));
		assertEquals(1, Requests("/live"));
		assertEquals(0, Requests("/old"));
	}

	@Test
	public void unreachableStreamReportsError() throws Exception
	{
		// /missing is not served here; the stream ends in Error without ever reaching Playing.
		Listened(new AACStreamer(RuntimeEnvironment.getApplication())).Start(_server.Url("/missing"));
		assertTrue(WaitFor(() -> _statuses.contains(StreamerStatus.Error)));
		assertFalse(_statuses.contains(StreamerStatus.Playing));
	}

	@Test
	public void aStreamStoppedByAFocusLossStaysStoppedWhenAnotherStarts() throws Exception
	{
		AACStreamer first = Listened(new AACStreamer(RuntimeEnvironment.getApplication()));
		first.Start(_server.Url("/live"));
		assertTrue(WaitFor(() -> first.StreamerStatus() == StreamerStatus.Playing));
		assertTrue(WAudioManager.shared.HasAudioFocus());
		// A permanent focus loss stops the first stream and gives up focus.
		WAudioManager.shared.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(WaitFor(() -> first.StreamerStatus() == StreamerStatus.Stopped));
		assertFalse(WAudioManager.shared.HasAudioFocus());
		AACStreamer second = Listened(new AACStreamer(RuntimeEnvironment.getApplication()));
		second.Start(_server.Url("/live2"));
		assertTrue(WaitFor(() -> second.StreamerStatus() == StreamerStatus.Playing));
		// the second start's focus grant reaches the listeners 100 ms later
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
		assertEquals(StreamerStatus.Stopped, first.StreamerStatus());
		assertEquals(1, Requests("/live"));
	}

	@Test
	public void resumeStartsTheSameKindOfStreamer() throws Exception
	{
		AACStreamer first = Listened(new AACStreamer(RuntimeEnvironment.getApplication()));
		first.Start(_server.Url("/live"));
		assertTrue(WaitFor(() -> _statuses.contains(StreamerStatus.Playing)));
		// Taken while the stream plays; it is used after Stop to start the stream again.
		StreamResume resume = first.ResumeObject();
		first.Stop();
		assertTrue(WaitFor(() -> _statuses.get(_statuses.size() - 1) == StreamerStatus.Stopped));
		Streamer resumed = resume.ResumeStreamer();
		_streamers.add(resumed);
		assertTrue(resumed instanceof AACStreamer);
		assertTrue(WaitFor(() -> _statuses.get(_statuses.size() - 1) == StreamerStatus.Playing));
		// One request comes from the first start and one from the resumed streamer.
		assertEquals(2, Requests("/live"));
	}

	@Test
	public void otherPlayersRunTheirOwnPaths() throws Exception
	{
		// MP3Streamer plays through the device's MediaPlayer once it holds audio focus
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_server.Url("/song.mp3")), new ShadowMediaPlayer.MediaInfo(180000, 0));
		MP3Streamer mp3 = Listened(new MP3Streamer(RuntimeEnvironment.getApplication()));
		mp3.Start(_server.Url("/song.mp3"));
		assertTrue(WaitFor(() -> _statuses.contains(StreamerStatus.Playing)));
		// A Playing status alone does not pass this test; the wait also needs a MediaPlayer that
		// reports isPlaying.
		assertTrue(WaitFor(() -> mp3.mediaPlayer() != null && mp3.mediaPlayer().isPlaying()));
		mp3.Stop();
		assertTrue(WaitFor(() -> _statuses.get(_statuses.size() - 1) == StreamerStatus.Stopped));
		_statuses.clear();

		// RadioTunes_Streamer reads HTTP streams with their titles
		List<String> titles = new CopyOnWriteArrayList<String>();
		RadioTunes_Streamer tunes = Listened(new RadioTunes_Streamer(RuntimeEnvironment.getApplication()));
		tunes.SetMetadataChangedListener((streamer, title) -> titles.add(title));
		tunes.Start(_server.Url("/live"));
		// Waits for the title read from the stream's metadata.
		assertTrue(WaitFor(() -> titles.contains("Artist B - Title B")));
		assertTrue(_statuses.contains(StreamerStatus.Playing));
		// the focus grant, 100 ms after the start, plays the same radio on
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Thread.sleep(300);
		assertEquals(1, Requests("/live"));
		tunes.Stop();
		// Polls up to 100 × 20 ms, about 2 s, for the server to see the stream closed after Stop.
		for (int i = 0; i < 100 && _server.OpenStreams.get() > 0; i++) Thread.sleep(20);
		assertEquals(0, _server.OpenStreams.get());
		_statuses.clear();
		// an address that is no URI is an error
		Listened(new RadioTunes_Streamer(RuntimeEnvironment.getApplication())).Start("http://no address/");
		assertTrue(WaitFor(() -> _statuses.contains(StreamerStatus.Error)));
		_statuses.clear();

		// AssetPlayer plays files of the app's assets only; a missing one is an error
		Listened(new AssetPlayer(RuntimeEnvironment.getApplication())).Start("missing.mp3");
		assertTrue(WaitFor(() -> _statuses.contains(StreamerStatus.Error)));
	}
}
