/*
 * Sends one GET, POST or DELETE request through Apache HttpClient and stores the response body as
 * a byte[] in Result, with Success set only when the status code is below 400. The constructor
 * fixes the method type. The URL is passed in, or is read at run time from this runnable's Result
 * or else from the previous runnable's Result. Headers and a request body must be set before run.
 * The body is attached only for POST. After the request, run always hands on to ChainRunnable's
 * run.
 */
package libs.warptec.ChainRunnables;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends one HTTP request and stores the response body as a byte[] in Result. An answer with an
 * error status (400 and above) is no success.
 */
public class CRHttpConnection extends ChainRunnable {
	public String Username = null;
	public String Password = null;
	
	public static final int kMethodTypeGet = 0;
	public static final int kMethodTypePost = 1;
	public static final int kMethodTypeDelete = 2;
	
	private int Method = kMethodTypeGet;
	
	private String Url;
	
	/**
	 * Parallel arrays: AddHeader grows both together, so index i pairs a name with its value, and
	 * headers are sent in the order they were added.
	 */
	private String[] headerNames = new String[0];	
	private String[] headerValues = new String[0];
	
	
	private HttpEntity theEntity = null;
	
	
	public CRHttpConnection(int MethodType) {
		super();
		
		this.Method = MethodType;
		this.Url = null;
	}
	
	public CRHttpConnection(int MethodType, String url) {
		super();
		this.Method = MethodType;
		this.Url = url;
	}
	
	@Override
	public void run() {
		Success = false;
		
		// With no URL given, this runnable's own Result is used. The previous runnable's Result is
		// tried when that is null or no String.
		if (Url == null) {
			try {
				// requireNonNull throws on a null Result, and the cast throws on a non-String, so
				// both cases fall through to the previous runnable. If that fails too, Url stays
				// null and no request is made. A URL found here is kept in Url for later runs.
				Url = (String)Objects.requireNonNull(Result);
			} catch (Throwable t) {
				try {
					Url = (String)PreviousRunnable.Result;				
				} catch (Throwable t2) {}
			}
		}
		
		if (Url!=null) {
			try {
				HttpRequestBase method = null;
				DefaultHttpClient client = new DefaultHttpClient();
				// An unknown method type leaves method null, so nothing is sent and Success stays
				// false.
				switch(Method) {
				case kMethodTypeGet:
					method = new HttpGet(Url);
					break;
				case kMethodTypePost:
					method = new HttpPost(Url);
					if (theEntity!=null) {
						((HttpPost)method).setEntity(theEntity);
					}
					break;
				case kMethodTypeDelete:
					method = new HttpDelete(Url);
					break;
				}
				
				
				
				if (method!=null) {
					
					// Username and password
					try {
						if ((Username!=null)&&(Password!=null)) {
							// Builds a Basic Authorization header from the credentials, encoded as
							// UTF-8 and not for a proxy. If this fails, the request is sent
							// without it.
							method.addHeader(BasicScheme.authenticate
									(new UsernamePasswordCredentials(Username, Password),"UTF-8", false));
						}
					} catch (Exception e) { }
					
					try {
						
						for (int i=0; i<headerNames.length; i++) {
							method.addHeader(headerNames[i], headerValues[i]);
						}
						
						HttpResponse r = client.execute(method);
						HttpEntity ent = r.getEntity();
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// A response without a body stores an empty array; Success then follows
						// the status code. A failed read goes to the catch below: no success.
						if (ent != null) ent.writeTo(baos);
						Result = baos.toByteArray();

						// A 404 still stores the error page in Result but leaves Success false; a
						// 302 counts as success.
						Success = r.getStatusLine().getStatusCode() < 400;
					} catch (Throwable t) { 
						t.printStackTrace();
					}
					
					// Runs after both success and failure, because the inner catch swallows any
					// request error.
					client.getConnectionManager().shutdown();
				}
				
			} catch (Throwable t) { 
				t.printStackTrace();
			}
		}
		
		
		super.run();
	}	
	
	/* Entity Handling Section */
	
	public void SetEntity(HttpEntity Attachment) {
		// An entity given to a GET or DELETE connection is dropped.
		if (Method == kMethodTypePost) {
			this.theEntity = Attachment;
		}
	}
	
	public void AddHeader(String Name, String Value) {
		if ((Name!=null) && (Value!=null)) {
			this.headerNames = copyArrayAndAdd(this.headerNames, Name);
			this.headerValues = copyArrayAndAdd(this.headerValues, Value);
		}
	}
	
	/**
	 * Copies into an array one longer, so each added header copies all the earlier ones.
	 */
	private String[] copyArrayAndAdd(String[] Input, String AddString) {
		String[] newArray = new String [Input.length + 1];
		for (int i=0; i<Input.length; i++) {
			newArray[i] = Input[i];
		}
		newArray[Input.length] = AddString;
		return newArray;
	}
	
	public MultipartEntity MultipartEntity() {
		// An existing MultipartEntity is reused, so repeated calls add parts to the same body. Any
		// other entity, including a subclass, is replaced.
		if ((theEntity == null) || (theEntity.getClass() != MultipartEntity.class)) {
			theEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		}
		return (MultipartEntity) theEntity;
	}
	
	public StringEntity StringEntity(String entityBody) {
		// While a StringEntity is held, later calls return it and ignore the new entityBody.
		if ((theEntity == null) || (theEntity.getClass() != StringEntity.class)) {
			try {
				theEntity = new StringEntity(entityBody);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return (StringEntity) theEntity;
	}
	
}
