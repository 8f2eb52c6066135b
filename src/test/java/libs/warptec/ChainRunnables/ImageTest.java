/*
 * Exercises the image chain steps on a single 200×100 red PNG. Setup encodes it with
 * CREncodeBitmapToBytes and serves it from a fresh TestServer. Native graphics mode is needed so
 * that scaling, corner rounding and pixel reads produce real pixels. Results are checked through
 * widths, heights, cache keys and the server's request count. Tests that fill an ImageView wait
 * for it, because the drawable is set later, outside the runnable.
 */
package libs.warptec.ChainRunnables;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DrawableCache;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Interop.WReachability;
import libs.warptec.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * E4: images are loaded, scaled, rounded, cached and encoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest
{
	private TestServer _server;
	private Activity _activity;
	private byte[] _png;

	@Before
	public void Start() throws Exception
	{
		_server = new TestServer();
		_activity = Robolectric.setupActivity(Activity.class);
		// Both objects are constructed only for their side effects; neither instance is kept.
		new WDisplayMetrics(_activity);
		new WReachability(_activity);
		Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		CREncodeBitmapToBytes encode = new CREncodeBitmapToBytes(red, Bitmap.CompressFormat.PNG, 100);
		encode.run();
		_png = (byte[]) encode.Result;
		_server.Serve("/red.png", _png);
	}

	@After
	public void Stop() throws Exception
	{
		_server.close();
	}

	@Test
	public void ThumbnailRequestLoadsScalesRoundsCachesAndShowsTheImage() throws Exception
	{
		String url = _server.Url("/red.png");
		DataBundle bundle = DataBundle.SharedDataBundle();
		// A thumbnail 50 wide from the 200×100 source keeps the aspect ratio, which gives 50×25.
		// The corner radius of 8 is set before the request runs.
		CRDataBundleThumbnailImageRequest request = new CRDataBundleThumbnailImageRequest(url, bundle, true, 50);
		request.RoundImageCorners(8);
		ImageView view = new ImageView(_activity);
		request.AddImageView(view, true);
		Thread t = new Thread(request);
		t.start();
		t.join();
		// The drawable is not yet set when the thread ends, so the test waits for it.
		assertTrue(WaitFor(() -> view.getDrawable() != null));
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(50, shown.getWidth());
		assertEquals(25, shown.getHeight());
		// Rounding leaves the corner pixel fully transparent, while the centre pixel at (25, 12)
		// stays opaque red.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(Color.RED, shown.getPixel(25, 12));
		assertTrue(bundle.FileExistsInBundle(url));
		// The scaled copy is stored under the URL plus a suffix made of the width and the corner
		// radius. The same key is used for the drawable cache entry, so the drawable shown is the
		// cached one.
		byte[] thumb = bundle.ContentsOfBundleFile(url + "-t50R8.0");
		assertEquals(50, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		assertSame(view.getDrawable(), DrawableCache.DrawableForKey(url + "-t50R8.0"));
	}

	@Test
	public void StoredBytesThatDoNotDecodeAndAMissingBundleFallBackToTheNetwork() throws Exception
	{
		String url = _server.Url("/red.png");
		DataBundle bundle = DataBundle.SharedDataBundle();
		// Three cases, each with undecodable bytes stored under the URL: run() on the test thread,
		// the quick network check with the bundle, and the quick check with no bundle. Each must
		// end with the full 200-pixel-wide image from the server, since no width is given.
		for (int i = 0; i < 3; i++)
		{
			bundle.SetContentsOfBundleFile(url, "broken".getBytes("UTF-8"));
			CRDataBundleThumbnailImageRequest request = new CRDataBundleThumbnailImageRequest(url, i == 2 ? null : bundle, false);
			ImageView view = new ImageView(_activity);
			request.AddImageView(view, true);
			if (i == 0) request.run();
			else request.QuickCheckWithThreadControllerforNetworkAccess(null);
			assertTrue(WaitFor(() -> view.getDrawable() != null));
			assertEquals(200, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		}
	}

	@Test
	public void CachedImagesAreLoadedOnceAndScaledCopiesKept() throws Exception
	{
		String url = _server.Url("/red.png");
		CRLoadCachedImage load = new CRLoadCachedImage(_activity, url);
		load.run();
		// No width is asked for, so the bitmap keeps the source width of 200.
		assertEquals(200, load.ResultingBitmap.getWidth());
		new CRLoadCachedImage(_activity, url).run();
		// The second load finds the cached file, so the server saw only one request.
		assertEquals(1, _server.Requests.size());

		CRLoadScaledCachedImage scaled = new CRLoadScaledCachedImage(url, 40, _activity);
		// The first run only signals that the image still has to be loaded; the second run
		// produces the copy scaled to a height of 40.
		scaled.run();
		assertTrue(scaled.NeedsLoadImage());
		scaled.run();
		assertEquals(40, ((Bitmap) scaled.Result).getHeight());
		CRLoadScaledCachedImage again = new CRLoadScaledCachedImage(url, 40, _activity);
		again.run();
		// A new request finds the scaled copy. Scaling 200×100 to a height of 40 gives a width of
		// 200 × 40 / 100 = 80.
		assertEquals(80, ((Bitmap) again.Result).getWidth());

		String page = _server.Url("/page.png");
		_server.Serve("/page.png", "<html>Not here</html>");
		CRLoadCachedImage broken = new CRLoadCachedImage(_activity, page);
		broken.run();
		// HTML served at a .png path cannot be decoded, so the load fails.
		assertFalse(broken.Success());
		_server.Serve("/page.png", _png);
		CRLoadCachedImage mended = new CRLoadCachedImage(_activity, page);
		mended.run();
		// Once real PNG bytes are served, a new load succeeds, so the earlier undecodable download
		// did not block a fresh one.
		assertEquals(200, mended.ResultingBitmap.getWidth());

		// Re-encoding the loaded bitmap as JPEG at quality 80 keeps its width of 200.
		CREncodeBitmap jpeg = new CREncodeBitmap(load.ResultingBitmap, Bitmap.CompressFormat.JPEG, 80);
		jpeg.run();
		byte[] bytes = (byte[]) jpeg.Result;
		assertEquals(200, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
	}
}
