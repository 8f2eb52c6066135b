/*
 * Runs CRHttpConnection and the cache, precache and data-bundle steps against a fresh loopback
 * TestServer for each test. Most steps run synchronously through run() on the test thread; only
 * the bundle downloads report through a listener that is awaited. Steps are linked with
 * addNextRunnable and setFailRunnable, and a later step reads the earlier step's Result and
 * Success. The tests therefore check both the bytes produced and which follow-up step gets
 * control. The server records request lines, heads and bodies in arrival order, and the asserts
 * index those lists by request number.
 */
package libs.warptec.ChainRunnables;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import libs.warptec.Data.DataBundle;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.TestServer;

import org.apache.http.entity.mime.content.StringBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * E1 HTTP requests and chains, E2 the file cache and precaching, E3 bundle and cache downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAndCacheTest
{
	private TestServer _server;
	private Context _context;

	@Before
	public void Start() throws Exception
	{
		_server = new TestServer();
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Constructed only for its side effect; the instance is not kept.
		new WDisplayMetrics(activity);
		_context = activity;
	}

	@After
	public void Stop() throws Exception
	{
		_server.close();
	}

	/**
	 * Binds a server socket to any free port, closes it and returns an address on that port. A
	 * request there fails to connect unless something else takes the port in the meantime.
	 */
	static String DeadUrl() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		s.close();
		return "http://127.0.0.1:" + s.getLocalPort() + "/gone";
	}

	/**
	 * A chain step that appends the previous step's Result each time it runs. The copy-on-write
	 * list lets the test thread read while another thread adds.
	 */
	private static class Recorder extends ChainRunnable
	{
		final List<Object> Seen = new CopyOnWriteArrayList<Object>();

		@Override
		public void run()
		{
			Seen.add(PreviousRunnable.Result);
		}
	}

	@Test
	public void HttpConnectionSendsEachMethodWithAuthAndHeaders() throws Exception
	{
		_server.Serve("/a", "hello");
		CRHttpConnection get = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, _server.Url("/a"));
		get.Username = "user";
		get.Password = "pass";
		get.AddHeader("X-Test", "1");
		get.run();
		assertEquals("hello", new String((byte[]) get.Result, "UTF-8"));
		// The user name and password must reach the server as a Basic Authorization header. The
		// expected value is fixed, so it only holds for the credentials set above.
		assertTrue(_server.Heads.get(0).contains("Authorization: Basic dXNlcjpwYXNz"));
		assertTrue(_server.Heads.get(0).contains("X-Test: 1"));

		CRHttpConnection post = new CRHttpConnection(CRHttpConnection.kMethodTypePost, _server.Url("/a"));
		post.StringEntity("a=1");
		post.run();
		// Bodies are indexed by request order: the GET was request 0, so the string-entity POST is
		// request 1, the multipart POST is 2 and the DELETE is 3.
		assertEquals("a=1", _server.Bodies.get(1));

		CRHttpConnection form = new CRHttpConnection(CRHttpConnection.kMethodTypePost, _server.Url("/a"));
		form.MultipartEntity().addPart("field", new StringBody("value"));
		form.run();
		assertTrue(_server.Bodies.get(2).contains("name=\"field\""));
		assertTrue(_server.Bodies.get(2).contains("value"));

		CRHttpConnection delete = new CRHttpConnection(CRHttpConnection.kMethodTypeDelete, _server.Url("/a"));
		delete.run();
		// A DELETE without a body still reports success.
		assertTrue(delete.Success());
		assertTrue(_server.Requests.get(3).startsWith("DELETE /a "));
	}

	@Test
	public void ChainGoesOnAfterSuccessAndToItsFailRunnableAfterFailure() throws Exception
	{
		_server.Serve("/a", "hello");
		for (String url : new String[] { _server.Url("/a"), DeadUrl(), _server.Url("/not-found") })
		{
			CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, url);
			Recorder next = new Recorder(), fail = new Recorder();
			http.addNextRunnable(next);
			http.setFailRunnable(fail);
			http.run();
			// Exactly one of the two follow-up steps runs for each URL, and it gets the
			// connection's Result. The served path succeeds; the closed port and the unserved path
			// both fail and go to the fail step.
			assertEquals(http.Success() ? 1 : 0, next.Seen.size());
			assertEquals(http.Success() ? 0 : 1, fail.Seen.size());
			assertEquals(url.endsWith("/a"), http.Success());
		}
	}

	@Test
	public void ConnectionTakesItsUrlFromThePreviousStepAndACutBodyFails() throws Exception
	{
		_server.Serve("/a", "hello");
		// Made without a URL, the connection takes its address from the previous step's Result
		// when the chain reaches it.
		CRHttpConnection http = new CRHttpConnection(CRHttpConnection.kMethodTypeGet);
		ChainRunnable source = new ChainRunnable() {
			@Override
			public void run() { Result = _server.Url("/a"); Success = true; super.run(); }
		};
		// The anonymous source's run() sets Result and Success before calling the base run(),
		// which hands control to http. Without that call http would never run.
		source.addNextRunnable(http);
		source.run();
		assertEquals("hello", new String((byte[]) http.Result, "UTF-8"));

		try (ServerSocket cut = new ServerSocket(0))
		{
			new Thread(() -> {
				try (Socket s = cut.accept())
				{
					s.getInputStream().read(new byte[4096]);
					// The reply promises 9 body bytes but sends the 4 of "half" and then closes.
					// The body read ends short, and the connection must report failure rather than
					// return a partial body. The request is read first so that the reply comes
					// after the request.
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 9\r\n\r\nhalf".getBytes("UTF-8"));
				}
				catch (Exception e) { }
			}).start();
			CRHttpConnection get = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, "http://127.0.0.1:" + cut.getLocalPort() + "/");
			get.run();
			assertFalse(get.Success());
		}
	}

	@Test
	public void DownloadIsCachedAndReadBackAndPrecachingLoadsOnlyWhatIsMissing() throws Exception
	{
		_server.Serve("/f", "first");
		_server.Serve("/g", "second");
		CRHttpConnection get = new CRHttpConnection(CRHttpConnection.kMethodTypeGet, _server.Url("/f"));
		// CRWriteCache, chained after the GET, stores the downloaded bytes under the URL as the
		// key. CRReadCache with the same key then returns them without a new request.
		get.addNextRunnable(new CRWriteCache(_context, _server.Url("/f")));
		get.run();
		CRReadCache read = new CRReadCache(_context, _server.Url("/f"));
		read.run();
		assertEquals("first", new String((byte[]) read.Result, "UTF-8"));

		CRReadCache missing = new CRReadCache(_context, _server.Url("/none"));
		missing.run();
		// A key that was never written gives a null Result and no success, so a following step can
		// tell a cache miss from empty content.
		assertNull(missing.Result);
		assertFalse(missing.Success());

		List<Integer> loaded = new CopyOnWriteArrayList<Integer>();
		boolean[] finished = new boolean[1];
		CRPrecacheFiles precache = new CRPrecacheFiles(_context);
		precache.AddUrl(_server.Url("/f"));
		precache.AddUrl(_server.Url("/g"));
		precache.SetListener(new CRPrecacheFiles.Listener() {
			public void CRPrecacheFilesLoadedFile(CRPrecacheFiles p, int current, int max) { loaded.add(current); }
			public void CRPrecacheFilesFinished(CRPrecacheFiles p) { finished[0] = true; }
		});
		// Precaching loads only the missing /g, because /f is already cached. The listener
		// therefore gets a single loaded-file call numbered 1, and the finished callback still
		// fires.
		precache.run();
		assertEquals(List.of(1), loaded);
		assertTrue(finished[0]);
		// /f was requested once, by the first GET only, which shows the precache skipped it.
		assertEquals(1, _server.Requests.stream().filter(r -> r.startsWith("GET /f ")).count());
		CRReadCache second = new CRReadCache(_context, _server.Url("/g"));
		second.run();
		assertEquals("second", new String((byte[]) second.Result, "UTF-8"));
	}

	@Test
	public void DataBundleRequestKeepsTheBytesAndPrefersTheNetworkWhenAsked() throws Exception
	{
		DataBundle bundle = DataBundle.SharedDataBundle();
		String url = _server.Url("/d");
		_server.Serve("/d", "one");
		// The first cache request finds nothing stored, downloads "one" and keeps it in the bundle
		// cache.
		CRDataBundleRequest cached = CRDataBundleRequest.CRCacheRequest(url, bundle);
		cached.run();
		assertEquals("one", new String((byte[]) cached.Result, "UTF-8"));
		assertTrue(bundle.FileExistsInCache(url));

		_server.Serve("/d", "two");
		CRDataBundleRequest again = CRDataBundleRequest.CRCacheRequest(url, bundle);
		again.run();
		// With a copy already cached, the request returns "one" even though the server now serves
		// "two".
		assertEquals("one", new String((byte[]) again.Result, "UTF-8"));
		CRDataBundleRequest fresh = CRDataBundleRequest.CRCacheRequest(url, bundle);
		// CRPreferLoadingFromNetwork makes the request fetch first, so it gets "two".
		fresh.CRPreferLoadingFromNetwork = true;
		fresh.run();
		assertEquals("two", new String((byte[]) fresh.Result, "UTF-8"));

		// Creating the request does no network work; the path is served only afterwards, and run()
		// still fetches it and writes it into the bundle file.
		CRDataBundleRequest bundled = CRDataBundleRequest.CRBundleRequest(_server.Url("/d/"), bundle);
		_server.Serve("/d/", "two");
		bundled.run();
		assertArrayEquals("two".getBytes("UTF-8"), bundle.ContentsOfBundleFile(_server.Url("/d/")));

		CRDataBundleRequest failed = CRDataBundleRequest.CRRequest(DeadUrl(), bundle, true);
		failed.run();
		assertFalse(failed.Success());
		// A failed request leaves an empty byte array as Result, not null, so later steps can read
		// its length without a null check.
		assertEquals(0, ((byte[]) failed.Result).length);
	}

	@Test
	public void BundleDownloadCallsItsListenerOnceWithTheSameUrlAndNullOnFailure() throws Exception
	{
		_server.Serve("/x", "<x/>");
		String url = _server.Url("/x"), dead = DeadUrl();
		List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
		DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(url, (u, data) -> calls.add(new Object[] { u, data }));
		DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(dead, (u, data) -> calls.add(new Object[] { u, data }));
		// Both listeners are awaited. The sleep then checks that no second call follows for either
		// address.
		assertTrue(WaitFor(() -> calls.size() == 2));
		Thread.sleep(200);
		assertEquals(2, calls.size());
		// assertSame shows the listener gets back the very String instance it was given, not a
		// copy. The failed address gets null data.
		assertSame(url, calls.get(0)[0]);
		assertEquals("<x/>", new String((byte[]) calls.get(0)[1], "UTF-8"));
		assertSame(dead, calls.get(1)[0]);
		assertNull(calls.get(1)[1]);
		assertTrue(DataBundle.SharedDataBundle().FileExistsInBundle(url));

		// a refresh that answers 404 keeps the earlier copy and hands it on
		String missing = _server.Url("/not-found");
		DataBundle.SharedDataBundle().SetContentsOfBundleFile(missing, "old".getBytes("UTF-8"));
		DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(missing, (u, data) -> calls.add(new Object[] { u, data }), true);
		assertTrue(WaitFor(() -> calls.size() == 3));
		assertEquals("old", new String((byte[]) calls.get(2)[1], "UTF-8"));
		assertEquals("old", new String(DataBundle.SharedDataBundle().ContentsOfBundleFile(missing), "UTF-8"));
	}
}
