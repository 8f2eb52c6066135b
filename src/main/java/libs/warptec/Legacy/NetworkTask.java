package libs.warptec.Legacy;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP POST of the multipart entities that a subclass gives, sent on a thread of its own. The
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

	/**
	 * asynchronous: execute() sends on a thread of its own; its one caller always asks for that.
	 */
	public NetworkTask(boolean asynchronous)
	{
	}

	protected abstract int methodForRequest();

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
					HttpPost post = new HttpPost(url);
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					for (int i = 0; i < countOfMultipartEntities(); i++)
					{
						entity.addPart(nameOfMultipartEntity(i), bodyOfMultipartEntity(i));
					}
					post.setEntity(entity);
					HttpResponse response = new DefaultHttpClient().execute(post);
					int code = response.getStatusLine().getStatusCode();
					EntityUtils.consumeQuietly(response.getEntity());
					ok = code >= 200 && code < 300;
				}
				catch (Throwable t)
				{
				}
				if (listener != null)
				{
					if (ok) listener.networkTaskFinished(NetworkTask.this);
					else listener.networkTaskFailed(NetworkTask.this);
				}
			}
		};
		new Thread(send).start();
	}
}
