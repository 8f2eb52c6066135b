/*
 * Presents VCMultipageRadio and VCVideo controllers built from XML descriptions and serves their
 * channel, playlist, programme and vote documents from the loopback server. The tests check what
 * the pages show and which requests reach the server. Channels, pages, the current page and the
 * playing channel live in static fields, so setup clears them and teardown pauses every page and
 * stops the stream. Timed reloads are driven by idling the main looper, while network results
 * arriving from other threads are awaited with WaitFor. Request counts come from the server's
 * request lines, matched by method and path.
 */
package libs.warptec.Controllers;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libs.warptec.Activities.ViewControllerActivity;
import libs.warptec.Data.DrawableCache;
import libs.warptec.Data.UserDefaults;
import libs.warptec.Interop.AlarmReceiver;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;
import libs.warptec.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The multi-channel radio with its playlists, programme and votes, and the video list, on
 * documents served by the loopback server ("/b/" is the bundle root, "/live…" are streams).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioAndVideoTest
{
	private TestServer _server;
	private Activity _start;

	@Before
	public void Start() throws Exception
	{
		_server = new TestServer();
		_start = _server.StartXmlApp();
		new WAudioManager(_start);
		// Fresh lists and no current page, so nothing from an earlier test is reused.
		VCMultipageRadio.channels = new ArrayList<WXmlRadioChannelItem>();
		VCMultipageRadio.pages = new ArrayList<VCMultipageRadioPage>();
		VCMultipageRadio.currentPage = null;
		WXmlRadioChannelItem.Channels = null;
		// 0 is the stored stream value and false the resume flag for every test; the first test
		// sets both before presenting the radio.
		UserDefaults.sharedUserDefaults().SetValueForKey(0, "stream");
		AlarmReceiver.TodoResumePlayback = false;
	}

	@After
	public void Stop() throws Exception
	{
		// The static page list still holds this test's pages here; it is replaced in the next
		// setup.
		for (VCMultipageRadioPage page : VCMultipageRadio.pages) page.Pause();
		WXmlRadioChannelItem.StopStream();
		_server.close();
	}

	private XmlInitViewController Present(String controller) throws Exception
	{
		XmlInitViewController c = TestServer.Info(controller).MakeViewController(_start);
		TestServer.Present(c);
		return c;
	}

	/** The radio on the channel items given, once their pages are up. */
	private VCMultipageRadio Radio(String... items) throws Exception
	{
		// The channels document is served before the controller asks for it through its bundle:
		// source.
		_server.Serve("/b/channels.xml", "<channels>" + String.join("", items) + "</channels>");
		VCMultipageRadio radio = (VCMultipageRadio) Present("<controller><classname>VCMultipageRadio</classname><source>bundle:channels.xml</source></controller>");
		// One page view per item must be in the content view before the test looks at the pages.
		assertTrue(WaitFor(() -> radio._contentView.getChildCount() == items.length));
		return radio;
	}

	private String Channel(int id, String more)
	{
		// Each channel streams from /live plus its id, so a request count for that path shows
		// which channel played.
		return "<item><id>" + id + "</id><format>aac</format><url>" + _server.Url("/live" + id) + "</url>" + more + "</item>";
	}

	private static List<String> Texts(View v)
	{
		List<String> texts = new ArrayList<String>();
		// Visible TextViews are collected depth first, empty ones included, so an expected list
		// gives the on-screen order of the texts.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(Texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	private int Count(String request)
	{
		// The trailing space ends the path, so "GET /live1" does not also count "GET /live10".
		return (int) _server.Requests.stream().filter(r -> r.startsWith(request + " ")).count();
	}

	private static void Swipe(View view, float fromX, float toX)
	{
		// Sends a down, a move and an up 50 ms apart at y 50. Going from x 200 to 50 pages
		// forward, and from 50 to 200 pages back.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	/** The colours of the dots the indicator draws. */
	private static List<Integer> Dots(View indicator)
	{
		// The canvas is backed by a bitmap the size of the indicator, so a zero size would make
		// createBitmap throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
		indicator.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<Integer> dots = new ArrayList<Integer>();
		// The shadow canvas records each drawRect, so each dot is read as one rectangle's paint
		// colour, in drawing order.
		for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) dots.add(shadow.getDrawnRect(i).paint.getColor());
		return dots;
	}

	@Test
	public void radioPagesItsChannelsResumesTheStoredOneAfterAnAlarmAndItsButtonsActOnThePlayingChannel() throws Exception
	{
		// The stored value 2 together with the resume flag makes the radio start the channel with
		// id 2, the second in the list, as the single GET of /live2 confirms. The flag is cleared
		// once it has been used.
		UserDefaults.sharedUserDefaults().SetValueForKey(2, "stream");
		AlarmReceiver.TodoResumePlayback = true;
		VCMultipageRadio radio = Radio(Channel(1, ""), Channel(2, ""));
		assertTrue(WaitFor(() -> Count("GET /live2") == 1));
		assertSame(VCMultipageRadio.channels.get(1), WXmlRadioChannelItem.PlayingChannel());
		assertFalse(AlarmReceiver.TodoResumePlayback);
		View indicator = radio._view.findViewById(R.id.VCMultipageRadio_PageIndicatorView);
		// The page in view is drawn white and the others translucent grey; the first page stays in
		// view even though the second channel plays.
		int white = 0xFFFFFFFF, grey = 0x60FFFFFF;
		assertEquals(List.of(white, grey), Dots(indicator));
		TextView playStop = radio._playStopButton;
		// The button acts on the channel of the page in view: page 0's channel is not playing, so
		// the button shows ">".
		assertEquals(">", playStop.getText().toString());

		View pager = radio._view.findViewById(R.id.VCMultipageRadio_HorizontalScrollview);
		Swipe(pager, 200, 50);
		assertSame(VCMultipageRadio.pages.get(1), VCMultipageRadio.currentPage);
		assertEquals(List.of(grey, white), Dots(indicator));
		// On the playing channel's page the button turns to "S", and pressing it stops the stream.
		assertTrue(WaitFor(() -> playStop.getText().toString().equals("S") && playStop.getVisibility() == View.VISIBLE));
		playStop.performClick();
		assertFalse(WXmlRadioChannelItem.IsPlaying());
		assertTrue(WaitFor(() -> playStop.getText().toString().equals(">")));

		Swipe(pager, 50, 200);
		assertSame(VCMultipageRadio.pages.get(0), VCMultipageRadio.currentPage);
		playStop.performClick();
		// Pressing the button on page 0 starts that page's channel, which makes a single request
		// for /live1.
		assertTrue(WaitFor(() -> Count("GET /live1") == 1 && playStop.getText().toString().equals("S")));
		assertSame(VCMultipageRadio.channels.get(0), WXmlRadioChannelItem.PlayingChannel());
		SeekBar volume = radio._volumeSlider;
		// Calling the listener directly with fromUser true sets the music stream volume to the
		// slider value, 3.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		assertEquals(3, ((AudioManager) _start.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

		// a stream stopped while it is paused (for a podcast) stays stopped when the pause ends
		WXmlRadioChannelItem.PauseStream();
		WXmlRadioChannelItem.StopStream();
		WXmlRadioChannelItem.ResumeStream();
		assertFalse(WXmlRadioChannelItem.IsPlaying());
	}

	@Test
	public void channelPageShowsItsPlaylistAndProgrammeAndReloadsThemWhileInView() throws Exception
	{
		_server.Serve("/pl.xml", "<playlist><ti><titel>Song A</titel><interpret>Artist A</interpret><stand>12:03</stand></ti><ti><titel>Song B</titel><interpret>Artist B</interpret></ti></playlist>");
		_server.Serve("/epg.xml", "<epg><broadcast><headline>Morgen</headline><content>Musik</content><starttime>06:00</starttime></broadcast></epg>");
		// Playlist rows come before the programme. A song shows title, artist and time; a
		// broadcast shows start time, headline and content.
		Radio(Channel(1, "<playlist>" + _server.Url("/pl.xml") + "</playlist><epg>" + _server.Url("/epg.xml") + "</epg>"));
		View rows = VCMultipageRadio.currentPage._contentView;
		assertTrue(WaitFor(() -> Texts(rows).equals(List.of("Song A", "Artist A", "12:03", "Song B", "Artist B", "06:00", "Morgen", "Musik"))));

		_server.Serve("/pl.xml", "<playlist><ti><titel>Song C</titel></ti></playlist>");
		_server.Serve("/epg.xml", "<epg><broadcast><headline>Abend</headline></broadcast></epg>");
		// Ten seconds of looper time reload the playlist but not the programme, so the new song
		// shows above the old programme.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(WaitFor(() -> Texts(rows).equals(List.of("Song C", "06:00", "Morgen", "Musik"))));
		// the programme is loaded again an hour later
		ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
		// After the hourly reload, a broadcast with only a headline shows just that text.
		assertTrue(WaitFor(() -> Texts(rows).equals(List.of("Song C", "Abend"))));
	}

	@Test
	public void playBeforeTheChannelsArriveDoesNothing() throws Exception
	{
		// No channels document is served here, so the radio has no channels. The button is still
		// visible, but pressing it plays nothing.
		VCMultipageRadio radio = (VCMultipageRadio) Present("<controller><classname>VCMultipageRadio</classname><source>bundle:channels.xml</source></controller>");
		assertEquals(View.VISIBLE, radio._playStopButton.getVisibility());
		radio._playStopButton.performClick();
		assertFalse(WXmlRadioChannelItem.IsPlaying());
	}

	@Test
	public void aFailedPlaylistLoadKeepsTheOldRows() throws Exception
	{
		_server.Serve("/pl.xml", "<playlist><ti><titel>Song A</titel></ti></playlist>");
		Radio(Channel(1, "<playlist>" + _server.Url("/pl.xml") + "</playlist>"));
		View rows = VCMultipageRadio.currentPage._contentView;
		assertTrue(WaitFor(() -> Texts(rows).equals(List.of("Song A"))));
		// An empty body counts as a failed playlist load.
		_server.Serve("/pl.xml", "");
		int before = Count("GET /pl.xml");
		// the load after the failed one is asked for once the failed one is through
		assertTrue(WaitFor(() -> { ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); return Count("GET /pl.xml") >= before + 2; }));
		// The rows from the last good load remain after the failed one.
		assertEquals(List.of("Song A"), Texts(rows));
	}

	@Test
	public void likeAndDislikePostOneVoteForTheCurrentSong() throws Exception
	{
		_server.Serve("/pl.xml", "<playlist><ti><titel>Song A</titel><interpret>Artist A</interpret><stand>12:03</stand></ti></playlist>");
		_server.Serve("/vote.php", "ok");
		Radio(Channel(1, "<playlist>" + _server.Url("/pl.xml") + "</playlist><like>" + _server.Url("/vote.php") + "</like><likeimage>image:up.png</likeimage>"
			+ "<dislike>" + _server.Url("/vote.php") + "</dislike><dislikeimage>image:down.png</dislikeimage>"));
		VCMultipageRadioPage page = VCMultipageRadio.currentPage;
		assertTrue(WaitFor(() -> Texts(page._contentView).contains("Song A")));
		assertEquals(View.VISIBLE, page._likeButton.getVisibility());

		page._likeButton.performClick();
		// The toast confirms the vote as soon as the button is pressed, before the POST arrives.
		assertEquals("Die Stimme wurde gezählt.", ShadowToast.getTextOfLatestToast());
		assertTrue(WaitFor(() -> Count("POST /vote.php") == 1));
		String body = _server.Bodies.get(_server.Requests.indexOf("POST /vote.php HTTP/1.1"));
		// The multipart post carries an action field, the song key and a utime field. The key
		// joins title, artist, an empty field and time with "/-/", which gives the double
		// separator before 12:03.
		assertTrue(body.contains("name=\"action\"") && body.contains("like") && body.contains("Song A/-/Artist A/-//-/12:03") && body.contains("name=\"utime\""));
		// After a like, the dislike button hides, and the extra dislike view only reports that one
		// vote is allowed.
		assertEquals(View.GONE, page._dislikeButton.getVisibility());
		page._additionalDislikeView.performClick();
		assertEquals("Es kann immer nur einmal abgestimmt werden.", ShadowToast.getTextOfLatestToast());

		// A new song in the playlist brings the dislike button back, and no further vote is
		// posted.
		_server.Serve("/pl.xml", "<playlist><ti><titel>Song B</titel></ti></playlist>");
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(WaitFor(() -> page._dislikeButton.getVisibility() == View.VISIBLE));
		assertEquals(1, Count("POST /vote.php"));
	}

	@Test
	public void aChannelPlaysItsHighQualityAddressOnlyOnWifi() throws Exception
	{
		// On the default network the channel plays its main url, /live1.
		Radio(Channel(1, "<lq-url>" + _server.Url("/live-lq") + "</lq-url>"));
		assertTrue(WaitFor(() -> Count("GET /live1") == 1));
		// After switching to a mobile connection, playing the same channel requests the lq-url
		// instead. The null activity argument is accepted here.
		TestServer.Network(_start, ConnectivityManager.TYPE_MOBILE);
		WXmlRadioChannelItem.PlayStream(VCMultipageRadio.channels.get(0), null);
		assertTrue(WaitFor(() -> Count("GET /live-lq") == 1));
	}

	@Test
	public void videoListOpensAndClosesPlaylistsAndPlaysAVideo() throws Exception
	{
		// One playlist holding one video, followed by a single video.
		XmlInitViewController videos = Present("<controller><classname>VCVideo</classname><title>Videos</title><items>"
			+ "<playlist><title>Show</title><video><title>Folge 1</title><techinfo>3:20</techinfo><android-url>bundle:e1.mp4</android-url></video></playlist>"
			+ "<video><title>Clip</title><description>Kurz</description><android-url>bundle:c.mp4</android-url></video></items></controller>");
		ListView list = null;
		for (int i = 0; i < videos._view.getChildCount(); i++)
			if (videos._view.getChildAt(i) instanceof ListView) list = (ListView) videos._view.getChildAt(i);
		ShadowLooper.idleMainLooper();
		// The list starts collapsed: the playlist row shows only its title, and the video row
		// shows its title and description.
		assertEquals(List.of("V", "Show", "Clip", "Kurz"), Texts(list));

		// Clicking the playlist row opens it, and its video appears beneath it with title and
		// techinfo.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("V", "Show", "Folge 1", "3:20", "Clip", "Kurz"), Texts(list));

		// Row 1 is now the playlist's video, so clicking it starts the player activity rather than
		// toggling anything.
		list.performItemClick(list.getChildAt(1), 1, 0);
		ShadowLooper.idleMainLooper();
		// The player activity is built by hand from the intent the list started, because
		// Robolectric does not launch it.
		ViewControllerActivity player = Robolectric.buildActivity(ViewControllerActivity.class, shadowOf(videos._activity).getNextStartedActivity()).setup().get();
		VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(_server.Url("/b/e1.mp4"), shadowOf(video).getVideoURIString());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		player.finish();

		// Clicking the playlist row again closes it and restores the first list.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("V", "Show", "Clip", "Kurz"), Texts(list));
	}

	@Test
	public void videoRowTakesItsStyleLateShowsItsPlaylistsAccentAndOnlyItsOwnIcon() throws Exception
	{
		WXmlAppInitInfo style = TestServer.Info("<controller><coloraccent>#FF0000</coloraccent><items><playlist><title>Staffel</title>"
			+ "<playlist><title>Teil</title></playlist><video><image>bundle:a.bmp</image></video><video><image>bundle:b.bmp</image></video></playlist></items></controller>");
		// The playlist's children are the nested playlist at 0 and the two videos at 1 and 2.
		WXmlAppInitInfo[] children = style._videoAndPlaylistChildren[0]._videoAndPlaylistChildren;
		CellVCVideo cell = new CellVCVideo(_start);
		cell.InitWithXmlId(R.layout.libs_cell_vc_video_playlist).View();
		// The style is given after the layout is built and still applies: the playlist row centres
		// its expanded marker and takes the accent colour as its background.
		cell.SetStyleInfo(style);
		cell.SetVideoInfo(children[0]);
		assertEquals(Gravity.CENTER, ((TextView) cell.View().findViewById(R.id.CellVCVideo_Expanded)).getGravity());
		assertEquals(0xFFFF0000, ((ColorDrawable) cell.View().getBackground()).getColor());

		// the first video's icon arrives after the row shows the second one
		CellVCVideo row = new CellVCVideo(_start);
		row.InitWithXmlId(R.layout.libs_cell_vc_video_video).View();
		// The row first shows child 1, then child 2, whose drawable is already in the drawable
		// cache.
		row.SetVideoInfo(children[1]);
		Drawable second = new ColorDrawable(0xFF00FF00);
		DrawableCache.AddDrawableForKey(second, children[2]._image);
		row.SetVideoInfo(children[2]);
		// The download for child 1 completes after the row has moved on to child 2. It must not
		// replace the icon, which stays child 2's cached drawable.
		row.DownloadCompletedForUrl_Threaded(children[1]._image, RssScreensTest.BMP.getBytes("ISO-8859-1"));
		ShadowLooper.idleMainLooper();
		assertSame(second, ((ImageView) row.View().findViewById(R.id.CellVCVideo_Icon)).getDrawable());
	}
}
