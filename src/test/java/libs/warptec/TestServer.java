package libs.warptec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import libs.warptec.Activities.XmlInitViewController_Activity;
import libs.warptec.Controllers.XmlInitViewController;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Interop.WReachability;
import libs.warptec.Parsers.Parser;
import libs.warptec.Parsers.WXmlAppInitInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A small HTTP server on loopback for the tests. "/live" (and any path that starts so) is an ICY
 * stream (metadata every 16 bytes) that shows "Artist A - Title A", then "Artist B - Title B" and
 * then keeps streaming for at most ten seconds, or until the client closes it (OpenStreams counts
 * those still open); other paths answer what Serve() gave them, or 404. Every request's head,
 * first line and body are kept.
 */
public class TestServer implements AutoCloseable
{
	public final List<String> Requests = new CopyOnWriteArrayList<String>();
	public final List<String> Bodies = new CopyOnWriteArrayList<String>();
	public final List<String> Heads = new CopyOnWriteArrayList<String>();
	public final AtomicInteger OpenStreams = new AtomicInteger();
	private final Map<String, byte[]> _pages = new ConcurrentHashMap<String, byte[]>();
	private final ServerSocket _socket;

	public TestServer() throws Exception
	{
		_socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = _socket.accept();
					new Thread(() -> Handle(s)).start();
				}
			}
			catch (Exception e) { }
		});
		accept.setDaemon(true);
		accept.start();
	}

	public String Url(String path)
	{
		return "http://127.0.0.1:" + _socket.getLocalPort() + path;
	}

	public void Serve(String path, String body)
	{
		_pages.put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public void Serve(String path, byte[] body)
	{
		_pages.put(path, body);
	}

	private void Handle(Socket s)
	{
		try (Socket socket = s)
		{
			InputStream in = socket.getInputStream();
			String head = ReadHead(in);
			String first = head.split("\r\n")[0];
			int length = 0;
			for (String line : head.split("\r\n"))
				if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
			byte[] body = in.readNBytes(length);
			Heads.add(head);
			Requests.add(first);
			Bodies.add(new String(body, "UTF-8"));
			// a request through this server as the HTTP proxy names the whole address
			String path = first.split(" ")[1].replaceFirst("^http://[^/]+", "");
			OutputStream out = socket.getOutputStream();
			if (path.startsWith("/live"))
			{
				OpenStreams.incrementAndGet();
				try { Stream(out, head.contains("Icy-MetaData: 1")); }
				finally { OpenStreams.decrementAndGet(); }
				return;
			}
			byte[] page = _pages.get(path);
			String status = page == null ? "404 Not Found" : "200 OK";
			byte[] data = page == null ? new byte[0] : page;
			out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.flush();
		}
		catch (Exception e) { }
	}

	private static void Stream(OutputStream out, boolean icy) throws Exception
	{
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/aacp\r\n" + (icy ? "icy-metaint: 16\r\n" : "") + "\r\n").getBytes("UTF-8"));
		byte[] audio = new byte[16];
		for (int block = 0; block < 1000; block++)
		{
			out.write(audio);
			if (icy)
			{
				String meta = block == 0 ? "StreamTitle='Artist A - Title A';" : block == 20 ? "StreamTitle='Artist B - Title B';" : "";
				byte[] m = meta.getBytes("UTF-8");
				int blocks = (m.length + 15) / 16;
				out.write(blocks);
				out.write(m);
				out.write(new byte[blocks * 16 - m.length]);
			}
			out.flush();
			Thread.sleep(10);
		}
	}

	private static String ReadHead(InputStream in) throws Exception
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1)
		{
			head.write(c);
			byte[] b = head.toByteArray();
			int n = b.length;
			if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') break;
		}
		return head.toString("UTF-8");
	}

	/**
	 * A started activity as the XML framework needs one: its display metrics, a Wi-Fi network and
	 * this server's "/b/" as the bundle root.
	 */
	public Activity StartXmlApp()
	{
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		new WDisplayMetrics(start);
		WXmlAppInitInfo.SetUrlRootPath(Url("/b/"));
		Network(start, ConnectivityManager.TYPE_WIFI);
		return start;
	}

	/**
	 * The app info that a controller's XML describes.
	 */
	public static WXmlAppInitInfo Info(String xml) throws Exception
	{
		Parser p = new Parser();
		p.setInputString(xml);
		WXmlAppInitInfo info = new WXmlAppInitInfo();
		info.InitWithParserElement(p.rootParserElement);
		return info;
	}

	/**
	 * The controller presented in its activity, as XmlInitViewController presents it.
	 */
	public static XmlInitViewController_Activity Present(XmlInitViewController c)
	{
		return Robolectric.buildActivity(XmlInitViewController_Activity.class, c.IntentForPresentingControllerWithActivity()).setup().get();
	}

	/**
	 * Connects the device to a network of that type and lets the reachability check see it.
	 */
	public static void Network(Activity activity, int type)
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		new WReachability(activity);
	}

	/**
	 * Runs the main looper until condition holds, for at most ten seconds; true if it held.
	 */
	public static boolean WaitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.nanoTime() + 10000000000L;
		while (System.nanoTime() - end < 0)
		{
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	@Override
	public void close() throws Exception
	{
		_socket.close();
	}
}
