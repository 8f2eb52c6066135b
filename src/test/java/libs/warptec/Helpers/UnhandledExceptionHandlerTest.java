/*
 * Tests crash reporting through UnhandledExceptionHandler.SetupHandler. A report file left in the
 * app's crashreports folder is posted to the given URL and deleted at setup. An uncaught exception
 * on a thread is kept rather than posted at once; the next SetupHandler posts it, deletes its file
 * and does not send it again. The default uncaught-exception handler is saved first and restored
 * in finally, so the handler installed here does not stay in place for other tests.
 */
package libs.warptec.Helpers;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import libs.warptec.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnhandledExceptionHandlerTest
{
	/**
	 * Counts only posted bodies that hold this test's exception message, so reports from other
	 * crashes are not counted.
	 */
	private static long Crashes(TestServer server)
	{
		return server.Bodies.stream().filter(b -> b.contains("radio crashed")).count();
	}

	@Test
	public void crashIsKeptAndSentAtTheNextStart() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try (TestServer server = new TestServer())
		{
			server.Serve("/crash.php", "ok");
			// a report kept from an earlier start goes out at this start; then its sending is done
			File folder = new File(ctx.getFilesDir(), "crashreports");
			folder.mkdirs();
			File earlier = new File(folder, "report-0.txt");
			Files.write(earlier.toPath(), "earlier".getBytes());
			UnhandledExceptionHandler.SetupHandler(ctx, null, server.Url("/crash.php"));
			// The file's deletion is the sign that its send has finished.
			assertTrue(WaitFor(() -> !earlier.exists()));
			Thread crashing = new Thread(() -> { throw new IllegalStateException("radio crashed"); });
			crashing.start();
			crashing.join();
			// The crash is only stored; nothing with its message has been posted yet.
			assertEquals(0, Crashes(server));
			// (other tests' threads that crash meanwhile leave reports of their own)
			File[] kept = folder.listFiles();
			UnhandledExceptionHandler.SetupHandler(ctx, null, server.Url("/crash.php"));
			assertTrue(WaitFor(() -> Crashes(server) == 1));
			assertTrue(server.Requests.get(0).startsWith("POST /crash.php"));
			String body = server.Bodies.stream().filter(r -> r.contains("radio crashed")).findFirst().get();
			assertTrue(body.contains("IllegalStateException: radio crashed"));
			assertTrue(body.contains("App: " + ctx.getPackageName()));
			// a sent report is deleted and not sent again
			assertTrue(WaitFor(() -> Arrays.stream(kept).noneMatch(File::exists)));
			// A third setup, given 300 ms, still leaves the count at one.
			UnhandledExceptionHandler.SetupHandler(ctx, null, server.Url("/crash.php"));
			Thread.sleep(300);
			assertEquals(1, Crashes(server));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
