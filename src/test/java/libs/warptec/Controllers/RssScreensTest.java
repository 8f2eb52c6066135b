/*
 * Drives the directory, feed, item and image controllers in Robolectric against a loopback
 * TestServer whose request log tells network loads apart from cache reads. Start clears the shared
 * singletons, reports a connected Wi-Fi network and serves a two-item feed and a picture. ShowFeed
 * and ShowItem chain: an item screen is always reached by tapping the first row of a shown feed,
 * after its thumbnail's cached copy is deleted. Asynchronous loads are awaited with WaitFor before
 * each assertion, and views are found by resource id once Show has attached them to the activity.
 */
package libs.warptec.Controllers;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import libs.warptec.ChainRunnables.CRPrecacheFiles;
import libs.warptec.Data.DataBundle;
import libs.warptec.Data.UserDefaults;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Interop.WReachability;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.R;
import libs.warptec.Services.PrecacheService;
import libs.warptec.TestServer;
import libs.warptec.Views.AsyncImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The RSS screens a caller builds: directory, feed, item and image, on feeds and images served on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RssScreensTest
{
	// a 2x1 BMP whose bytes are all ASCII, so that the text server sends it unchanged
	static final String BMP = new String(new char[] { 'B', 'M', 62, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0,
		2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0, 0 });

	/**
	 * Built fresh for every test; its Requests list holds one request line per request received,
	 * which Count reads.
	 */
	private TestServer _server;
	/**
	 * Hosts each controller's view through Show and is the context for services, toasts and
	 * started activities.
	 */
	private Activity _activity;
	/**
	 * Item the feed listener last reported as selected.
	 */
	private ParserElement _selected;
	/**
	 * Last URL reported by a directory or item listener; tests compare it after a tap.
	 */
	private String _reported;

	@Before
	public void Start() throws Exception
	{
		// each test is a new start of the process
		for (Class<?> c : new Class<?>[] { UserDefaults.class, DataBundle.class })
		{
			// Clearing each class's static __shared field drops the instance an earlier test left
			// there, so saved directory entries or cached data do not leak between tests.
			Field f = c.getDeclaredField("__shared");
			// Needed to write a field found with getDeclaredField whatever its access modifier.
			f.setAccessible(true);
			f.set(null, null);
		}
		_server = new TestServer();
		// setup runs the activity through its creation and resume so it can host content views.
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Done before WReachability is built, so that object sees an active, connected Wi-Fi
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Both are constructed only for what they do with the activity; their return values are
		// not kept.
		new WDisplayMetrics(_activity);
		new WReachability(_activity);
		// The XML parse turns the title's "&amp;amp;" into "&amp;" and the row shows "First &
		// best", so the screen decodes entities once more; likewise the description becomes
		// "&lt;b&gt;Hello…" and is shown as "Hello world". The second item has only an audio
		// enclosure, so its row shows no image and the precache skips it.
		_server.Serve("/feed", "<rss><channel><title>Test News</title>"
			+ "<item><title>First &amp;amp; best</title><link>" + _server.Url("/first") + "</link>"
			+ "<description>&amp;lt;b&amp;gt;Hello&amp;lt;/b&amp;gt; world</description>"
			+ "<enclosure url=\"" + _server.Url("/a.bmp") + "\" type=\"image/bmp\"/></item>"
			+ "<item><title>Second</title><enclosure url=\"" + _server.Url("/song.mp3") + "\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>");
		// Fetched by the feed row's thumbnail, by the precache and by the item's image row.
		_server.Serve("/a.bmp", BMP);
	}

	@After
	public void Stop() throws Exception
	{
		// Closes the server so the next test starts with its own.
		_server.close();
	}

	/**
	 * Counts exact matches of a full request line such as "GET /feed HTTP/1.1"; a count that stays
	 * the same after a second screen means the data came from the cache.
	 */
	private long Count(String request)
	{
		return _server.Requests.stream().filter(r -> r.equals(request)).count();
	}

	private void Show(ViewController vc)
	{
		// List rows only exist once the controller's view is attached and laid out here.
		_activity.setContentView(vc.View());
	}

	/** A feed on screen once its items are listed. */
	private VCRssFeed ShowFeed() throws Exception
	{
		VCRssFeed feed = new VCRssFeed(_activity, _server.Url("/feed"));
		feed.SetListener(new VCRssFeed.Listener() {
			public void VCRssFeedShouldClose() {}
			public void VCRssFeedSelectedItem(ParserElement item) { _selected = item; }
		});
		Show(feed);
		ListView list = (ListView) feed.View().findViewById(R.id.VCRssFeed_ListView);
		// Two rows, one per item element of the feed served in Start.
		assertTrue(WaitFor(() -> list.getChildCount() == 2));
		return feed;
	}

	/** The file of url in the cache that the precache writes and CRReadCache reads. */
	private String CacheFile(String url)
	{
		// The anonymous subclass reaches FileNameForUrl through Name, so the test gets the cache
		// file name without running a precache.
		return new CRPrecacheFiles(_activity) {
			String Name() { return FileNameForUrl(url); }
		}.Name();
	}

	/** The first item of the feed on screen, once its images are precached. */
	private VCRssItem ShowItem() throws Exception
	{
		VCRssFeed feed = ShowFeed();
		ListView list = (ListView) feed.View().findViewById(R.id.VCRssFeed_ListView);
		// the row's thumbnail caches the image; without that copy the item's precache loads it
		ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.CellRssFeedItem_Image);
		assertTrue(WaitFor(() -> thumbnail.getDrawable() != null));
		// The assertion also proves the thumbnail wrote the file; deleting it forces the item's
		// precache to fetch the picture again.
		assertTrue(new java.io.File(CacheFile(_server.Url("/a.bmp"))).delete());
		// The tap makes row 0 the selected item that CreateVCRssItem then builds a screen for.
		list.performItemClick(list.getChildAt(0), 0, 0);
		VCRssItem item = feed.CreateVCRssItem();
		item.SetListener(new VCRssItem.Listener() {
			public void VCRssItemSelectedImage(String url) { _reported = url; }
			public void VCRssItemShouldClose() {}
		});
		Show(item);
		ListView rows = (ListView) item.View().findViewById(R.id.VCRssItem_ListView);
		// Three rows for the first item: text, link and one image.
		assertTrue(WaitFor(() -> rows.getChildCount() == 3));
		return item;
	}

	@Test
	public void directoryAddsHttpAddressesDeletesInEditModeAndReportsTaps() throws Exception
	{
		VCRssDirectory dir = new VCRssDirectory(_activity).SetListener(new VCRssDirectory.Listener() {
			public void VCRssDirectorySelectedUrl(String url) { _reported = url; }
			public void VCRssDirectoryShouldClose() {}
		});
		Show(dir);
		View v = dir.View();
		ListView list = (ListView) v.findViewById(R.id.VCRssDirectory_ListView);
		EditText url = (EditText) v.findViewById(R.id.VCRssDirectory_Url);
		// The head's reload button opens the menu, checked visible on the next line.
		v.findViewById(R.id.VCRssDirectory_Head_Reload).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.VCRssDirectory_Menu).getVisibility());
		// The menu's edit item enters edit mode, which shows the address field.
		v.findViewById(R.id.VCRssDirectory_Menu_ItemEdit).performClick();
		assertEquals(View.VISIBLE, url.getVisibility());
		// Only http addresses are accepted: the ftp entry is rejected, leaving two rows.
		for (String s : new String[] { "ftp://a.example/feed", "http://a.example/feed", "http://b.example/feed" })
		{
			url.setText(s);
			v.findViewById(R.id.VCRssDirectory_Add).performClick();
		}
		assertTrue(WaitFor(() -> list.getChildCount() == 2));
		// In edit mode a tap deletes the row, here the a.example entry, so b.example remains
		// alone.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(WaitFor(() -> list.getChildCount() == 1));
		assertEquals("http://b.example/feed", ((TextView) list.getChildAt(0)).getText().toString());
		v.findViewById(R.id.VCRssDirectory_Head_Reload).performClick();
		// Toggling edit once more leaves edit mode and hides the address field.
		v.findViewById(R.id.VCRssDirectory_Menu_ItemEdit).performClick();
		assertEquals(View.GONE, url.getVisibility());
		// Outside edit mode a tap reports the row's address instead of deleting it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("http://b.example/feed", _reported);
	}

	@Test
	public void feedLoadsCacheFirstReloadsFromNetworkAndPrecachesItsImages() throws Exception
	{
		VCRssFeed feed = ShowFeed();
		// Showing the feed started PrecacheService by intent; Robolectric records the intent
		// without running the service.
		Intent started = shadowOf(_activity).getNextStartedService();
		assertEquals(PrecacheService.class.getName(), started.getComponent().getClassName());
		View v = feed.View();
		assertEquals("Test News", ((TextView) v.findViewById(R.id.VCRssFeed_Head_Title)).getText().toString());
		ListView list = (ListView) v.findViewById(R.id.VCRssFeed_ListView);
		assertEquals("First & best", ((TextView) list.getChildAt(0).findViewById(R.id.CellRssFeedItem_Title)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.CellRssFeedItem_Image).getVisibility());
		ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.CellRssFeedItem_Image);
		assertTrue(WaitFor(() -> thumbnail.getDrawable() != null));
		// One network load of the feed so far.
		assertEquals(1, Count("GET /feed HTTP/1.1"));
		// a second screen of the same feed reads the cache
		v = ShowFeed().View();
		assertEquals(1, Count("GET /feed HTTP/1.1"));
		// the system starts the service; the precache icon loads the image enclosures only
		ServiceController<PrecacheService> system = Robolectric.buildService(PrecacheService.class, started).create();
		// the thumbnail cached the image; without that copy the precache loads it again
		assertEquals(1, Count("GET /a.bmp HTTP/1.1"));
		assertTrue(new java.io.File(CacheFile(_server.Url("/a.bmp"))).delete());
		v.findViewById(R.id.VCRssFeed_Head_Precache).performClick();
		// The first toast names the feed URL; the second, awaited next, marks the end.
		assertEquals("Loading the images of " + _server.Url("/feed"), ShadowToast.getTextOfLatestToast());
		assertTrue(WaitFor(() -> "Images loaded".equals(ShadowToast.getTextOfLatestToast())));
		// One more picture request and no audio request: only image enclosures are precached.
		assertEquals(2, Count("GET /a.bmp HTTP/1.1"));
		assertEquals(0, Count("GET /song.mp3 HTTP/1.1"));
		// The service stops itself once the images are loaded.
		assertTrue(shadowOf(system.get()).isStoppedBySelf());
		system.destroy();
		// a reload asks the server and shows what it answers now
		_server.Serve("/feed", "<rss><channel><title>Test News</title><item><title>Only</title></item></channel></rss>");
		v.findViewById(R.id.VCRssFeed_Head_Reload).performClick();
		ListView reloaded = (ListView) v.findViewById(R.id.VCRssFeed_ListView);
		assertTrue(WaitFor(() -> reloaded.getChildCount() == 1));
		assertEquals(2, Count("GET /feed HTTP/1.1"));
	}

	@Test
	public void itemShowsTextLinkAndOneRowPerImage() throws Exception
	{
		VCRssItem item = ShowItem();
		ListView rows = (ListView) item.View().findViewById(R.id.VCRssItem_ListView);
		assertEquals("First & best", ((TextView) item.View().findViewById(R.id.VCRssItem_Head_Title)).getText().toString());
		assertEquals("Hello world", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("Follow link", ((TextView) rows.getChildAt(1)).getText().toString());
		AsyncImageView image = (AsyncImageView) ((RelativeLayout) rows.getChildAt(2)).getChildAt(0);
		assertTrue(WaitFor(() -> image.getDrawable() != null));
		// The row keeps the picture's proportions: for the 2x1 picture the height is half the
		// width.
		assertEquals(image.getLayoutParams().width / 2, image.getLayoutParams().height);
		// the thumbnail's and the precache's loads; the row shows the precached copy
		assertEquals(2, Count("GET /a.bmp HTTP/1.1"));
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		// The link row starts an activity whose data is the item's link.
		assertEquals(_server.Url("/first"), shadowOf(_activity).getNextStartedActivity().getDataString());
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		// The image row reports its URL to the listener.
		assertEquals(_server.Url("/a.bmp"), _reported);
		// a reload redraws each row in a view of its own kind
		item.View().findViewById(R.id.VCRssItem_Head_Reload).performClick();
		// Runs the pending redraw before the rows are read again.
		ShadowLooper.idleMainLooper();
		assertEquals("Follow link", ((TextView) rows.getChildAt(1)).getText().toString());
		assertTrue(rows.getChildAt(2) instanceof RelativeLayout);
	}

	@Test
	public void imageViewCyclesItsScaleTypeAndBecomesTheFeedBackground() throws Exception
	{
		new VCRssDirectory(_activity);
		VCRssItem item = ShowItem();
		ListView rows = (ListView) item.View().findViewById(R.id.VCRssItem_ListView);
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		VCImageView vc = item.CreateVCImageView();
		Show(vc);
		AsyncImageView image = vc.ImageView();
		assertTrue(WaitFor(() -> image.getDrawable() != null));
		TextView title = (TextView) vc.View().findViewById(R.id.VCImageView_Head_Title);
		// The first tap only puts "Change scale type" in the title.
		image.performClick();
		assertEquals("Change scale type", title.getText().toString());
		ImageView.ScaleType[] cycle = { ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.CENTER_CROP };
		String[] names = { "Fit Center", "Center Inside", "Center Crop" };
		// Each later tap advances one step through cycle and wraps: from CENTER_CROP (i = 2) the
		// next is (2 + 1) % 3 = 0, FIT_CENTER; a type outside cycle gives i = -1 and also leads to
		// FIT_CENTER.
		int i = java.util.Arrays.asList(cycle).indexOf(image.getScaleType());
		image.performClick();
		assertEquals(cycle[(i + 1) % 3], image.getScaleType());
		assertEquals(names[(i + 1) % 3], title.getText().toString());
		// Cleared so the wait below only passes on a fresh assignment made by the reload.
		item._feedVC.backgroundImageDrawable = null;
		// In the image screen the reload button sets the picture as the feed's background.
		vc.View().findViewById(R.id.VCImageView_Head_Reload).performClick();
		assertTrue(WaitFor(() -> item._feedVC.backgroundImageDrawable != null));
		AsyncImageView background = (AsyncImageView) item._feedVC.View().findViewById(R.id.VCRssFeed_BackgroundImage);
		// The background view of the feed that opened the item shows the same picture URL.
		assertEquals(_server.Url("/a.bmp"), background.ImageUrl());
	}
}
