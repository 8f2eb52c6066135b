package libs.warptec.Helpers;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import libs.warptec.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnhandledExceptionHandlerTest
{
	@Test
	public void crashIsKeptAndSentAtTheNextStart() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try (TestServer server = new TestServer())
		{
			server.Serve("/crash.php", "ok");
			UnhandledExceptionHandler.SetupHandler(ctx, null, server.Url("/crash.php"));
			Thread crashing = new Thread(() -> { throw new IllegalStateException("radio crashed"); });
			crashing.start();
			crashing.join();
			assertTrue(server.Requests.isEmpty());
			UnhandledExceptionHandler.SetupHandler(ctx, null, server.Url("/crash.php"));
			assertTrue(WaitFor(() -> server.Bodies.size() == 1));
			assertTrue(server.Requests.get(0).startsWith("POST /crash.php"));
			assertTrue(server.Bodies.get(0).contains("IllegalStateException: radio crashed"));
			assertTrue(server.Bodies.get(0).contains("App: " + ctx.getPackageName()));
			// a sent report is deleted and not sent again
			assertTrue(WaitFor(() -> new java.io.File(ctx.getFilesDir(), "crashreports").list().length == 0));
			UnhandledExceptionHandler.SetupHandler(ctx, null, server.Url("/crash.php"));
			Thread.sleep(300);
			// (other tests' threads that crash meanwhile leave reports of their own)
			assertTrue(server.Bodies.stream().filter(b -> b.contains("radio crashed")).count() == 1);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
