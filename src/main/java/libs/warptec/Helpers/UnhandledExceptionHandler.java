package libs.warptec.Helpers;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps a report of each uncaught exception in the app's private files and sends the kept
 * reports to the report address the next time the handler is set up.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String kReportFolder = "crashreports";

	private final File _folder;
	private final String _info;
	private final Thread.UncaughtExceptionHandler _previous;

	private UnhandledExceptionHandler(File folder, String info, Thread.UncaughtExceptionHandler previous)
	{
		_folder = folder;
		_info = info;
		_previous = previous;
	}

	/**
	 * Installs the handler for the app's threads and sends the reports kept so far to reportUrl,
	 * on a thread of its own. userInfo, when given, is written into each report.
	 */
	public static void SetupHandler(Context ctx, Object userInfo, final String reportUrl)
	{
		try
		{
			final File folder = new File(ctx.getFilesDir(), kReportFolder);
			folder.mkdirs();
			Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			if (previous instanceof UnhandledExceptionHandler) previous = ((UnhandledExceptionHandler)previous)._previous;
			String info = "App: " + ctx.getPackageName() + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nOS: Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n"
				+ (userInfo != null ? "Info: " + userInfo + "\n" : "");
			Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(folder, info, previous));
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					SendReports(folder, reportUrl);
				}
			}).start();
		}
		catch (Throwable t) { }
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			String report = _info + "Time: " + System.currentTimeMillis() + "\nThread: " + thread.getName() + "\n\n" + trace;
			FileOutputStream out = new FileOutputStream(new File(_folder, "report-" + System.currentTimeMillis() + ".txt"));
			out.write(report.getBytes("UTF-8"));
			out.close();
		}
		catch (Throwable t) { }
		if (_previous != null) _previous.uncaughtException(thread, ex);
	}

	/**
	 * POSTs each kept report and deletes it once the server took it.
	 */
	private static void SendReports(File folder, String reportUrl)
	{
		File[] reports = folder.listFiles();
		if (reports == null) return;
		for (File report : reports)
		{
			try
			{
				byte[] data = new byte[(int)report.length()];
				FileInputStream in = new FileInputStream(report);
				int read = 0;
				while (read < data.length)
				{
					int r = in.read(data, read, data.length - read);
					if (r < 0) break;
					read += r;
				}
				in.close();
				HttpURLConnection conn = (HttpURLConnection)new URL(reportUrl).openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
				int code = conn.getResponseCode();
				conn.disconnect();
				if (code >= 200 && code < 300) report.delete();
			}
			catch (Throwable t) { }
		}
	}
}
