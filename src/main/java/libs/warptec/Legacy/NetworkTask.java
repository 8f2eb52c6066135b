package libs.warptec.Legacy;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP request whose details subclasses give: a GET, or a POST of multipart entities. The
 * listener hears whether the server answered with success.
 */
public abstract class NetworkTask
{
	public interface NetworkTaskListener
	{
		void networkTaskFinished(NetworkTask r);
		void networkTaskFailed(NetworkTask r);
	}

	public static boolean DEBUG = false;

	protected static final int kMethodGet = 0;
	protected static final int kMethodPost = 1;

	protected int method = kMethodGet;
	protected String url = null;
	protected boolean useCookies = false;
	public boolean debug = false;
	public NetworkTaskListener listener = null;

	private final boolean _asynchronous;

	/**
	 * asynchronous: execute() sends on a thread of its own instead of the caller's.
	 */
	public NetworkTask(boolean asynchronous)
	{
		_asynchronous = asynchronous;
	}

	protected int methodForRequest() { return method; }

	protected int countOfMultipartEntities() { return 0; }

	protected String nameOfMultipartEntity(int index) { return null; }

	protected ContentBody bodyOfMultipartEntity(int index) { return null; }

	public void execute()
	{
		Runnable send = new Runnable() {
			@Override
			public void run()
			{
				boolean ok = false;
				try
				{
					HttpRequestBase request;
					if (methodForRequest() == kMethodPost)
					{
						HttpPost post = new HttpPost(url);
						MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						for (int i = 0; i < countOfMultipartEntities(); i++)
						{
							entity.addPart(nameOfMultipartEntity(i), bodyOfMultipartEntity(i));
						}
						post.setEntity(entity);
						request = post;
					}
					else
					{
						request = new HttpGet(url);
					}
					HttpResponse response = new DefaultHttpClient().execute(request);
					int code = response.getStatusLine().getStatusCode();
					EntityUtils.consumeQuietly(response.getEntity());
					ok = code >= 200 && code < 300;
				}
				catch (Throwable t)
				{
					if (DEBUG) Log.e("NetworkTask", "request failed: " + t);
				}
				if (listener != null)
				{
					if (ok) listener.networkTaskFinished(NetworkTask.this);
					else listener.networkTaskFailed(NetworkTask.this);
				}
			}
		};
		if (_asynchronous) new Thread(send).start();
		else send.run();
	}
}
