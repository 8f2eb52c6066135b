/*
 * Parses a fixed RSS document with CRXmlParser and passes the root element on to
 * CRReadRssParserElements through the chain. The tests check the item fields, the read marks kept
 * in a static store, and that a failed parse also fails the next step. The feed has two %s slots
 * that String.format fills with the item links, so the same text serves both the offline checks
 * and the download of each link into the cache. CRWaypointTextParser is tested on its own with
 * marker lists.
 */
package libs.warptec.ChainRunnables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;

import libs.warptec.ChainRunnables.CRReadRssParserElements.RssItem;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * E5: XML and RSS parsing, read marks, waypoint text and caching each item's link.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest
{
	/**
	 * The first item covers an escaped ampersand, a CDATA description, a namespaced author tag and
	 * three enclosures, one with an empty url. The second item has only a title and a link.
	 */
	static final String Feed = "<?xml version=\"1.0\"?><!-- feed --><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
		+ "<title>News</title><link>http://feed.example/</link><image><url>http://feed.example/logo.png</url></image>"
		+ "<item><title>First &amp; more</title><link>%s</link><pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"
		+ "<description><![CDATA[<b>Text</b>]]></description><itunes:author>Anna</itunes:author>"
		+ "<enclosure url=\"http://feed.example/a.mp3\" type=\"audio/mpeg\" length=\"123\"/><enclosure url=\"\"/><enclosure url=\"http://feed.example/b.jpg\" type=\"image/jpeg\"/></item>"
		+ "<item><title>Second</title><link>%s</link></item></channel></rss>";

	@Test
	public void FeedIsReadIntoItemsAndReadMarksGoRound() throws Exception
	{
		CRXmlParser parser = new CRXmlParser(String.format(Feed, "http://feed.example/1", "http://feed.example/2"));
		CRReadRssParserElements reader = new CRReadRssParserElements();
		parser.addNextRunnable(reader);
		parser.run();
		ParserElement root = (ParserElement) parser.Result;
		assertEquals("Anna", root.childNamed("channel").childNamed("item").childNamed("itunes:author").text());

		@SuppressWarnings("unchecked")
		ArrayList<RssItem> items = (ArrayList<RssItem>) reader.Result;
		assertEquals(2, items.size());
		RssItem first = items.get(0);
		assertEquals("First & more", first.Title);
		assertEquals("<b>Text</b>", first.Description);
		assertEquals("News", first.rssFeed.Title);
		assertEquals("http://feed.example/logo.png", first.rssFeed.RssFeedImage.Url);
		assertEquals("Anna", first.Itunes.Author);
		// The enclosure with the empty url is dropped, which leaves two, and the others keep their
		// order.
		assertEquals(2, first.Enclosure.length);
		assertEquals(123, first.Enclosure[0].Length);
		assertEquals("image/jpeg", first.Enclosure[1].Type);
		// An item without the namespaced author tag gets a null object for it, so readers must
		// check for null.
		assertNull(items.get(1).Itunes);
		// An item's ID is the md5 of its title, pubDate and description joined with no separator,
		// taken after entity and CDATA decoding.
		assertEquals(ChainRunnable.md5("First & moreMon, 01 Jan 2024 10:00:00 +0000<b>Text</b>"), first.ID);

		first.setRead();
		// readItems serializes the IDs marked read, each wrapped in an o element. Loading that
		// string back with setReadItems keeps the first item read and the second unread.
		String saved = RssItem.readItems();
		assertTrue(saved.contains("<o>" + first.ID + "</o>"));
		RssItem.setReadItems(saved);
		assertTrue(first.isRead());
		assertFalse(items.get(1).isRead());
	}

	@Test
	public void MalformedXmlFailsTheParse()
	{
		CRXmlParser parser = new CRXmlParser("<rss><channel></rss>");
		CRReadRssParserElements reader = new CRReadRssParserElements();
		parser.addNextRunnable(reader);
		parser.run();
		// The unclosed channel makes the parse fail, and the reader chained after it reports
		// failure too.
		assertFalse(parser.Success());
		assertFalse(reader.Success());
	}

	@Test
	public void FeedWithoutChannelHasNoItems()
	{
		CRXmlParser parser = new CRXmlParser("<rss><title>x</title></rss>");
		CRReadRssParserElements reader = new CRReadRssParserElements();
		parser.addNextRunnable(reader);
		parser.run();
		// Without a channel, the reader still succeeds, with an empty item list rather than null.
		assertTrue(reader.Success());
		assertTrue(((ArrayList<?>) reader.Result).isEmpty());
	}

	@Test
	public void WaypointParserCutsTheTextBetweenTheLastTwoMarkers()
	{
		// The markers are found in order, each search starting after the previous match, and the
		// result is the text between the last two. Here tr is found first, so the following td and
		// /td enclose "Song", not the earlier "x".
		CRWaypointTextParser cut = new CRWaypointTextParser(new String[] { "<tr>", "<td>", "</td>" }, "<td>x</td><tr><td>Song</td></tr>");
		cut.run();
		assertEquals("Song", cut.Result);
		CRWaypointTextParser none = new CRWaypointTextParser(new String[] { "<p>", "</p>" }, "no markers here");
		none.run();
		// If any marker is missing, the step fails.
		assertFalse(none.Success());
	}

	@Test
	public void EachItemLinkIsDownloadedIntoTheCache() throws Exception
	{
		try (TestServer server = new TestServer())
		{
			server.Serve("/1", "page one");
			server.Serve("/2", "page two");
			Activity activity = Robolectric.setupActivity(Activity.class);
			CRXmlParser parser = new CRXmlParser(String.format(Feed, server.Url("/1"), server.Url("/2")));
			CRReadRssParserElements reader = new CRReadRssParserElements();
			parser.addNextRunnable(reader);
			// The link step runs after the reader and downloads each item's link into the file
			// cache. It finishes within parser.run(), because the cache is read back immediately
			// afterwards.
			reader.addNextRunnable(new CRFindRssFeedLinkInDirectoryLoadBuffer(activity));
			parser.run();
			CRReadCache read = new CRReadCache(activity, server.Url("/2"));
			read.run();
			assertEquals("page two", new String((byte[]) read.Result, "UTF-8"));
		}
	}
}
