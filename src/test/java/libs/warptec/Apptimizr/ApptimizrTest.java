/*
 * Checks how Apptimizr records start and end times in the app's private StartTimes file, and when
 * it builds a usage ping. The posted form fields are compared with the values read back from that
 * file, so each assertion ties a network body to the stored state. A second test shows that no
 * ping task exists until the user has opted in, and none after an opt-out. It also shows that the
 * device id depends on that file.
 */
package libs.warptec.Apptimizr;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileInputStream;
import java.lang.reflect.Field;

import libs.warptec.Legacy.NetworkTask;
import libs.warptec.Parsers.Parser;
import libs.warptec.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApptimizrTest
{
	/**
	 * Opens StartTimes from app-private storage, parses it as XML and returns the text of the
	 * root's child with the given name. It reads the file fresh on each call, so it always sees
	 * the latest write.
	 */
	private static String Stored(String name) throws Exception
	{
		FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("StartTimes");
		Parser parser = new Parser();
		parser.setInputString(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		return parser.rootParserElement.childNamed(name).text();
	}

	@Test
	public void usagePingIsAMultipartPostOfTheRecordedTimes() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Apptimizr appzr = new Apptimizr(ctx);
		appzr.setOptinAsked(true);
		appzr.setStarted();
		appzr.sendApptimizr();
		// the fixed address answers nowhere here: the same request is sent again to the loopback server
		// (the first send may still read the address after it is changed, so one or two posts arrive)
		try (TestServer server = new TestServer())
		{
			server.Serve("/php/post.php", "ok");
			// transmission is the task that sendApptimizr created. It is only non-null because
			// setOptinAsked(true) was called first; the second test shows it stays null otherwise.
			NetworkTask task = appzr.transmission;
			Field url = NetworkTask.class.getDeclaredField("url");
			url.setAccessible(true);
			// The reflective write targets the private url field of NetworkTask, so renaming that
			// field breaks this test at runtime, not at compile time.
			url.set(task, server.Url("/php/post.php"));
			task.execute();
			assertTrue(WaitFor(() -> !server.Bodies.isEmpty()));
			// Only the first body that arrives is examined, since either post carries the same
			// fields.
			String body = server.Bodies.get(0);
			assertTrue(server.Requests.get(0).startsWith("POST /php/post.php"));
			assertTrue(body.contains("name=\"AppName\"\r\n\r\ncom.huawei.onlineradio\r\n"));
			assertTrue(body.contains("name=\"os\"\r\n\r\nAndroid\r\n"));
			// The started field must equal the st value stored in the file, which ties the post to
			// the recorded start time.
			assertTrue(body.contains("name=\"started\"\r\n\r\n" + Stored("st") + "\r\n"));
			assertTrue(body.contains("name=\"securityNumber\""));
		}
		// After setStarted only st is nonzero, and en stays "0". A fresh instance's setEnded then
		// writes en into the same file, so the end time is kept across instances.
		assertNotEquals("0", Stored("st"));
		assertEquals("0", Stored("en"));
		new Apptimizr(ctx).setEnded();
		assertNotEquals("0", Stored("en"));
	}

	@Test
	public void noPingBeforeAnOptInOrAfterAnOptOut()
	{
		// a first run sends nothing, and makes an id of its own (no device reports its address here)
		Apptimizr appzr = new Apptimizr(RuntimeEnvironment.getApplication());
		// The opt-in has not been asked in a fresh app, so no task is made.
		appzr.sendApptimizr();
		assertNull(appzr.transmission);
		RuntimeEnvironment.getApplication().deleteFile("StartTimes");
		// With the file deleted, a new instance produces a different id, so the id comes from the
		// stored file and is created anew when the file is gone.
		assertNotEquals(appzr.obfuscatedUuid(), new Apptimizr(RuntimeEnvironment.getApplication()).obfuscatedUuid());
		appzr.setOptinAsked(false);
		// This instance is made after the opt-in was set to false, and it must also make no task.
		Apptimizr again = new Apptimizr(RuntimeEnvironment.getApplication());
		again.sendApptimizr();
		assertNull(again.transmission);
	}
}
