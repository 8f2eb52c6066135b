/*
 * Tests the controllers that a controller XML names, built through Info(...).MakeViewController on
 * the activity from StartXmlApp and presented before their view tree is searched by Find and
 * Texts. Taps that open another controller are observed through the static
 * XmlInitViewController_Activity.StartController, so Start clears it first. Feeds and pictures are
 * served under "/b/", which "bundle:" links resolve to. The podcast tests swap the static
 * WXmlRadioChannelItem._playingStreamer and check it is restored to a live radio after the player
 * closes; Stop clears it.
 */
package libs.warptec.Controllers;

import static libs.warptec.TestServer.Info;
import static libs.warptec.TestServer.Present;
import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libs.warptec.Activities.ViewControllerActivity;
import libs.warptec.Activities.XmlInitViewController_Activity;
import libs.warptec.Data.NamedString;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Media.AACStreamer;
import libs.warptec.Media.StreamResume;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;
import libs.warptec.TestServer;
import libs.warptec.Views.PodcastPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The RSS screens that XML configures (feed browser, news and podcast list, item details, podcast
 * player) and the NamedString details, on feeds served on loopback, whose "/b/" is the bundle root.
 */
@RunWith(RobolectricTestRunner.class)
public class RssXmlScreensTest
{
	private TestServer _server;
	/**
	 * Activity returned by StartXmlApp; context for every controller, player and streamer built
	 * here.
	 */
	private Activity _start;

	@Before
	public void Start() throws Exception
	{
		_server = new TestServer();
		_start = _server.StartXmlApp();
		// Cleared so a test only sees a controller started by its own tap.
		XmlInitViewController_Activity.StartController = null;
		_server.Serve("/b/a.bmp", RssScreensTest.BMP);
		// The first item holds, in this order, a title with escaped tags, a "+0000" date, a
		// description, an image enclosure, a rule, spacing and inset settings and a second
		// description; the second item has only a title and a "-0500" date.
		_server.Serve("/b/news.xml", "<rss><channel><title>News</title>"
			+ "<item><title>Erste &lt;b&gt;Meldung&lt;/b&gt;</title><pubDate>Wed, 01 Jan 2020 10:00:00 +0000</pubDate><description>Der Text</description>"
			+ "<enclosure url=\"" + _server.Url("/b/a.bmp") + "\" type=\"image/bmp\"/><hr size=\"1\"/><space>30</space><inset>10</inset><description>Nachsatz</description></item>"
			+ "<item><title>Zweite</title><pubDate>Thu, 02 Jan 2020 08:30:00 -0500</pubDate></item></channel></rss>");
	}

	@After
	public void Stop() throws Exception
	{
		// Cleared so a streamer from one test is not taken as playing in the next.
		WXmlRadioChannelItem._playingStreamer = null;
		_server.close();
	}

	/** The list of c, presented, once it shows rows rows. */
	private static ListView Listed(XmlInitViewController c, int rows) throws Exception
	{
		// Presented first, since the list only exists afterwards; the first ListView found
		// depth-first is then awaited until it shows exactly rows children.
		Present(c);
		ListView list = (ListView) Find(c._view, ListView.class);
		assertTrue(WaitFor(() -> list.getChildCount() == rows));
		return list;
	}

	private VCRssOverview Overview(String source) throws Exception
	{
		// The cast fails if the XML's classname builds anything other than a VCRssOverview.
		return (VCRssOverview) Info("<controller><classname>VCRssOverview</classname><title>Liste</title><source>" + source + "</source></controller>").MakeViewController(_start);
	}

	private static View Find(View v, Class<?> type)
	{
		// Depth-first, pre-order search that can return v itself; null when no view of that type
		// exists below v.
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = Find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		return null;
	}

	/** The texts shown in v and below it. */
	private static List<String> Texts(View v)
	{
		List<String> texts = new ArrayList<String>();
		// Only a TextView's own visibility is checked, so hidden fields drop out, while children
		// of a hidden group are still visited; the order is depth-first, matching layout order.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(Texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	@Test
	public void browserListsFeedsWithTitleAndLinkAndATapOpensTheirList() throws Exception
	{
		_server.Serve("/b/feeds.xml", "<rss><channel><item><title>Nachrichten</title><link>bundle:news.xml</link></item>"
			+ "<item><title>Ohne Link</title></item><item><title></title><link>bundle:x.xml</link></item>"
			+ "<item><title>Podcast</title><link>bundle:pod.xml</link></item></channel></rss>");
		XmlInitViewController browser = Info("<controller><classname>VCRssBrowser</classname><title>Feeds</title><source>bundle:feeds.xml</source></controller>").MakeViewController(_start);
		// items without a title or a link are dropped
		ListView list = Listed(browser, 2);
		assertEquals(List.of("Nachrichten", "Podcast"), Texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The tap stored the controller it started instead of presenting it.
		XmlInitViewController next = XmlInitViewController_Activity.StartController;
		assertTrue(next instanceof VCRssOverview);
		// The opened list takes its title from the tapped item.
		assertEquals("Nachrichten", next.ControllerXmlMetaInfo()._strTitle);
		// The bundle link resolved to the news feed, whose two items are listed.
		Listed(next, 2);
	}

	@Test
	public void overviewShowsThumbnailTitleAndDateAndATapOpensTheDetails() throws Exception
	{
		VCRssOverview overview = Overview("bundle:news.xml");
		ListView list = Listed(overview, 2);
		// a date with an offset that does not start with "+" only loses its weekday
		assertEquals(List.of("Erste Meldung", "01.01.2020 10:00", "Zweite", "02 Jan 2020 08:30:00 -0500"), Texts(list));
		ImageView thumb = (ImageView) Find(list.getChildAt(0), ImageView.class);
		assertTrue(WaitFor(() -> thumb.getDrawable() != null));
		// The second item has no enclosure, so its image is hidden.
		assertEquals(View.GONE, Find(list.getChildAt(1), ImageView.class).getVisibility());
		// a second parse before the first one's list is shown
		java.lang.reflect.Field f = VCRssOverview.class.getDeclaredField("ParseMyRss");
		f.setAccessible(true);
		((Runnable) f.get(overview)).run();
		((Runnable) f.get(overview)).run();
		ShadowLooper.idleMainLooper();
		assertEquals(2, overview.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(XmlInitViewController_Activity.StartController instanceof VCRssExtendedDetails);
		// The details controller receives the tapped item, whose text is its cleaned title.
		assertEquals("Erste Meldung", ((VCRssExtendedDetails) XmlInitViewController_Activity.StartController).RssDetails().String);
	}

	@Test
	public void detailsShowTheItemInDocumentOrder() throws Exception
	{
		ListView list = Listed(Overview("bundle:news.xml"), 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		VCRssExtendedDetails details = (VCRssExtendedDetails) XmlInitViewController_Activity.StartController;
		Present(details);
		assertEquals("Erste Meldung", details._titleTextView.getText().toString());
		ViewGroup content = details._rssContentView;
		// Title, date and both descriptions, in the order of the item's elements.
		assertEquals(List.of("Erste Meldung", "01.01.2020 10:00", "Der Text", "Nachsatz"), Texts(content));
		// After the three texts come the picture, the rule from hr and the second description.
		View image = content.getChildAt(3), rule = content.getChildAt(4), second = content.getChildAt(5);
		assertTrue(WaitFor(() -> ((ImageView) image).getDrawable() != null));
		// The hr size of 1 becomes a rule 1 dp high.
		assertEquals(ViewController.DPValue(1), rule.getLayoutParams().height);
		// The space value 30 and the inset value 10 become the following element's top and left
		// margins in dp.
		assertEquals(ViewController.DPValue(30), ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).topMargin);
		assertEquals(ViewController.DPValue(10), ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).leftMargin);
		details.SetRssDetails(details.RssDetails());
		// Setting the same details again keeps a single image loader instead of adding a second.
		assertEquals(1, details._imageLoaders.size());
	}

	@Test
	public void podcastItemPlaysItsAudioSeeksAndHandsTheRadioBack() throws Exception
	{
		// Built before the player so audio focus can be handled when playback starts.
		new WAudioManager(_start);
		// The channel enclosure is a bundle picture; the one item carries a duration and an mp3
		// enclosure.
		_server.Serve("/b/pod.xml", "<rss><channel><enclosure url=\"bundle:a.bmp\"/><item><title>Folge 1</title><itunes:duration>3:00</itunes:duration>"
			+ "<enclosure url=\"" + _server.Url("/folge1.mp3") + "\" type=\"audio/mpeg\"/></item></channel></rss>");
		// The shadow player reports 180000 ms for this URL, which the player shows as 3:00.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_server.Url("/folge1.mp3")), new ShadowMediaPlayer.MediaInfo(180000, 0));
		AACStreamer radio = new AACStreamer(_start);
		radio.Start(_server.Url("/live"));
		// Registered as the playing radio so the podcast has something to stop and later restart.
		WXmlRadioChannelItem._playingStreamer = radio;
		VCRssOverview overview = Overview("bundle:pod.xml");
		ListView list = Listed(overview, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The tap opens the player as the overview's modal view.
		PodcastPlayerView player = (PodcastPlayerView) overview.ModalView;
		assertTrue(WaitFor(() -> "3:00".equals(((TextView) player.findViewById(R.id.PodcastPlayerView_Duration)).getText().toString())));
		assertEquals("Folge 1", ((TextView) player.findViewById(R.id.PodcastPlayerView_PodcastTitle)).getText().toString());
		// "S" is the stop label shown while playing; the next line checks the radio was stopped.
		assertEquals("S", ((TextView) player.findViewById(R.id.PodcastPlayerView_PlayStop)).getText().toString());
		assertFalse(WXmlRadioChannelItem.IsPlaying());
		// the position is read once a second, once the player's own thread has started it
		assertTrue(WaitFor(() -> ((TextView) player.findViewById(R.id.PodcastPlayerView_CurrentPosition)).getText().toString().matches("0:0[12]")));
		SeekBar position = (SeekBar) player.findViewById(R.id.PodcastPlayerView_Position);
		// Simulates the user dragging to 60000 ms, shown as 1:0x after the next tick.
		shadowOf(position).getOnSeekBarChangeListener().onProgressChanged(position, 60000, true);
		// the next tick reads the player's position after the seek
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(((TextView) player.findViewById(R.id.PodcastPlayerView_CurrentPosition)).getText().toString().startsWith("1:0"));
		// a resume object handed in while it plays starts no second player: the tap stops this one
		player.SetStreamResumeObject(new StreamResume(_server.Url("/folge1.mp3"), 0, 180000));
		player.findViewById(R.id.PodcastPlayerView_PlayStop).performClick();
		// ">" is the play label shown once playback stops.
		assertTrue(WaitFor(() -> ">".equals(((TextView) player.findViewById(R.id.PodcastPlayerView_PlayStop)).getText().toString())));
		// Only requests after this point are checked, so the radio's first request to /live does
		// not count.
		int asked = _server.Requests.size();
		// the first back press closes only the player, the next one leaves the list
		overview._activity.onBackPressed();
		assertTrue(WaitFor(() -> overview.ModalView == null));
		assertFalse(overview._activity.isFinishing());
		// A new streamer replaces the stopped one, and its request to /live is awaited next.
		assertTrue(WXmlRadioChannelItem._playingStreamer instanceof AACStreamer && WXmlRadioChannelItem._playingStreamer != radio);
		assertTrue(WaitFor(() -> _server.Requests.subList(asked, _server.Requests.size()).contains("GET /live HTTP/1.1")));
		// Stopped so the second back press is tested without a radio still playing.
		WXmlRadioChannelItem._playingStreamer.Stop();
		overview._activity.onBackPressed();
		assertTrue(overview._activity.isFinishing());
	}

	@Test
	public void aPodcastItemWithoutAudioOpensNoPlayerAndTheNextOneDoes() throws Exception
	{
		new WAudioManager(_start);
		_server.Serve("/b/pod.xml", "<rss><channel><item><title>Trailer</title><itunes:duration>1:00</itunes:duration></item>"
			+ "<item><title>Folge 1</title><enclosure url=\"" + _server.Url("/folge1.mp3") + "\" type=\"audio/mpeg\"/></item></channel></rss>");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_server.Url("/folge1.mp3")), new ShadowMediaPlayer.MediaInfo(180000, 0));
		VCRssOverview overview = Overview("bundle:pod.xml");
		ListView list = Listed(overview, 2);
		// The trailer has no audio enclosure, so the first tap opens no player.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The second item's player is attached to the overview's own root view.
		assertEquals(overview._view, overview.ModalView.getParent());
		overview._activity.onBackPressed();
		// A back press closes the player again.
		assertTrue(WaitFor(() -> overview.ModalView == null));
	}

	@Test
	public void namedStringDetailsShowItsTitleAndBody() throws Exception
	{
		// Built directly from a NamedString; the XML only supplies a title.
		VCRssDetails details = new VCRssDetails(_start, new NamedString("Impressum", "Angaben gemäß TMG"));
		details.SetControllerXmlMetaInfo(Info("<controller><title>Info</title></controller>"));
		// The static slot is read when the ViewControllerActivity built next is set up.
		ViewControllerActivity.DisplayViewController = details;
		Robolectric.buildActivity(ViewControllerActivity.class).setup();
		// containsAll is used because the view may also show other text, such as the title.
		assertTrue(Texts(details._view).containsAll(List.of("Impressum", "Angaben gemäß TMG")));
	}
}
