/*
 * Hosts a WebView with back, forward, stop, reload and home buttons whose labels are drawn in a
 * symbol font loaded from assets into a static field shared by all instances. ViewDidLoad styles
 * the buttons with only Home active, then installs WebViewControllerSettings as the WebViewClient
 * and sets JavaScript, zoom, cookies and viewport options. That client enables and disables the
 * buttons as pages start, finish or fail, using the WebView's history for back and forward, and
 * runs optional start and end callbacks once per load. ViewDidAppear and the Home button both load
 * the resolved home address.
 */
package libs.warptec.Controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCStandardWebView extends ViewController implements android.view.View.OnClickListener {
	
	/**
	 * Loaded by the first constructor call that finds it null and reused by the buttons of every
	 * later instance.
	 */
	public static Typeface typefaceWarptecSymbols = null;
	
	/**
	 * Kept unresolved; each load passes it through WXmlAppInitInfo.ResolveAddress.
	 */
	private String homeUrl = null;
	
	public VCStandardWebView(Activity activity,String _homeUrl) {
		super(activity);
		
		this.homeUrl = _homeUrl;
		// Only the layout id is stored in _xmlId; nothing in this class inflates the layout
		// itself.
		_xmlId = R.layout.libs_vc_standard_web_view;
		
		if(typefaceWarptecSymbols == null) typefaceWarptecSymbols = Typeface.createFromAsset(activity.getAssets(), "fonts/warptec_symbols.ttf");
	}
	
	@Override
	public void ViewDidLoad() {
		// Initial state: the four navigation buttons are dimmed and unclickable and only Home is
		// active. Each call has its own try, so a missing button does not stop the rest; the
		// labels are glyphs of the symbol font.
		try {this.ConfigWebControlButton(this.ControlButtonBack(), "<", false);} catch(Exception e) { };
		try {this.ConfigWebControlButton(this.ControlButtonForward(), ">", false);} catch(Exception e) { };
		try {this.ConfigWebControlButton(this.ControlButtonStop(), "X", false);} catch(Exception e) { };
		try {this.ConfigWebControlButton(this.ControlButtonReload(), "s", false);} catch(Exception e) { };
		try {this.ConfigWebControlButton(this.ControlButtonHome(), "H", true);} catch(Exception e) { };
        
		try {
	        VCStandardWebView.WebViewControllerSettings Settings = new WebViewControllerSettings();
	        // Only WebChromeClient is changed from the defaults, so the focus, long-click,
	        // scrollbar and cache branches below are skipped while SupportZoom stays true.
	        Settings.WebChromeClient = true;

	        WebView HtmlView = WebView();
	        
	        if(Settings.FocusablesAndMotionHack) {
	            HtmlView.setFocusable(true);
	            HtmlView.setFocusableInTouchMode(false);
	        }

	        // The settings object doubles as the WebViewClient, so its page callbacks drive the
	        // button states.
	        HtmlView.setWebViewClient(Settings);
	        
	        if(Settings.WebChromeClient) {
	            HtmlView.setWebChromeClient(new WebChromeClient());
	        }
	
	        WebSettings theWebSettings = HtmlView.getSettings();
	        // JavaScript and automatic images are on; wide viewport is used without overview mode,
	        // and form data and passwords are not saved.
	        theWebSettings.setJavaScriptEnabled(true);
	        theWebSettings.setLoadsImagesAutomatically(true);
	
	        theWebSettings.setUseWideViewPort(true);
	        theWebSettings.setLoadWithOverviewMode(false);
	
	        theWebSettings.setSaveFormData(false);
	        theWebSettings.setSavePassword(false);
	        // CookieManager is a process-wide singleton, so this turns on cookies for every
	        // WebView in the app, not only this one.
	        CookieManager.getInstance().setAcceptCookie(true);
	
	        if(Build.VERSION.SDK_INT <= 7) {
	            theWebSettings.setPluginState(WebSettings.PluginState.ON);
	        }
	
	        theWebSettings.setSupportZoom(Settings.SupportZoom);
	        // Built-in zoom controls are switched on regardless of SupportZoom, which governs
	        // page-level zoom on its own.
	        theWebSettings.setBuiltInZoomControls(true);
	
	        if(Settings.LongClickable) HtmlView.setLongClickable(true);
	
	        if(Settings.EnableScrollbars) {
	            HtmlView.setScrollbarFadingEnabled(true);
	            HtmlView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        }
	
	        if(Settings.UseCacheAndStorage) {
	            theWebSettings.setAppCacheEnabled(true);
	            theWebSettings.setDatabaseEnabled(true);
	            theWebSettings.setDomStorageEnabled(true);
	        }
		}
		catch(Exception e) {
			Log.e("VCWebView","EXC");
			e.printStackTrace();
		}
	}

	/**
	 * Combines option flags read once by ViewDidLoad with the WebViewClient callbacks; isLoading
	 * pairs each start callback with one end callback across the page events of a load.
	 */
	public class WebViewControllerSettings extends WebViewClient {
		
	    /// Tracks whether a page load is currently in progress
	    private boolean isLoading = false;
	
	    /// Specifies whether or not the WebChromeClient is in use
	    public boolean WebChromeClient = false;
	
	    /// Specifies whether or not the HtmlView should be long-clickable
	    public boolean LongClickable = false;
	
	    /// Specifies whether or not to do the hack that enforces correct focusability behavior
	    public boolean FocusablesAndMotionHack = false;
	
	    /// Specifies whether or not to support page-level zoom within a WebView, default true
	    public boolean SupportZoom = true;
	
	    /// Specifies whether or not scrollbars should automatically fade in and out in the web view
	    public boolean EnableScrollbars = false;
	
	    /// Enables the use of disk cache and disk-based storage
	    public boolean UseCacheAndStorage = false;
	
	    /// Sets a name for this webview/browser window
	    public String InstanceName = "";
	
	    public boolean LoadOnlyOnce = false;
	
	    /// These delegate methods allow the client to specify code for common navigational events
	    /// StartedLoadingRunnable will be invoked if an onPageStarted event happens while isLoading is false
	    public Runnable StartedLoadingRunnable = null;
	    /**
	     * None of these runnables is assigned in this class; when EndedLoadingRunnable is null,
	     * calling it throws, and the catch only prints the trace.
	     */
	    public Runnable EndedLoadingRunnable = null;
	    public Runnable ViewDidDisappearRunnable = null;
	    public Runnable ViewWillAppearRunnable = null;
	
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {	
	    	super.onPageStarted(view, url, favicon);

	        // Disable the back, forward, and reload buttons, and enable the stop button
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonBack(), null, false);} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonForward(), null, false);} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonStop(), null, true);} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonReload(), null, false);} catch(Exception e) { }
	   
	        // A load that fires onPageStarted more than once, as redirects can, runs
	        // StartedLoadingRunnable only on the first call, because isLoading stays true until a
	        // finish or an error.
	        if(!isLoading) {
	            isLoading = true;
	
	            try {
	                StartedLoadingRunnable.run();
	            }
	            catch(Throwable t) {
	                // If the runnable throws, including when it is null, isLoading drops back to
	                // false, so the next onPageStarted tries again and the matching end callback
	                // is not run for this load.
	                isLoading = false;
	                t.printStackTrace();
	            }
	        }
	    }

	    @Override public void onPageFinished(WebView view, String url) {	
	    	super.onPageFinished(view, url);

	        // Enable back, forward, and reload (depending on history), disable the stop button
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonBack(), null, view.canGoBack());} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonForward(), null, view.canGoForward());} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonStop(), null, false);} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonReload(), null, true);} catch(Exception e) { }

	        // The end callback runs only when a start was recorded, giving at most one end per
	        // start.
	        if(isLoading) {
	            isLoading = false;

	            try {
	                EndedLoadingRunnable.run();
	            }
	            catch(Throwable t) {
	                t.printStackTrace();
	            }
	        }
	    }

	    @Override
	    public void onReceivedError(WebView view, int code, String description, String url) {	
	    	super.onReceivedError(view, code, description, url);

	        // Enable back, forward, and reload (depending on history), disable the stop button
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonBack(), null, view.canGoBack());} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonForward(), null, view.canGoForward());} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonStop(), null, false);} catch(Exception e) { }
	    	try {VCStandardWebView.this.ConfigWebControlButton(VCStandardWebView.this.ControlButtonReload(), null, true);} catch(Exception e) { }
	        // An error restores the same button states as a finished page, so the controls do not
	        // stay in the loading state.
	        if(isLoading) {
	            isLoading = false;

	            try {
	                EndedLoadingRunnable.run();
	            }
	            catch(Throwable t) {
	                t.printStackTrace();
	            }
	        }
	    }

	}

	@Override
	public void ViewDidAppear() {
		// Reloads the home address on every appearance, replacing whatever page was open.
		try {this.WebView().loadUrl(WXmlAppInitInfo.ResolveAddress(this.homeUrl));}catch(Exception e){}
	}

	@Override
	public void ViewDidDisappear() {
		
	}

	@Override
	public boolean ViewWillUnload() {
		return false;
	}
	
	@SuppressLint("NewApi")
	private void ConfigWebControlButton(TextView tv,String txt, boolean mode) {
		try {
			if(mode) {
				tv.setOnClickListener(this);
				// If setAlpha throws an Exception, visibility is used instead, showing the active
				// button and hiding the inactive one.
				try{tv.setAlpha(1.0f);}catch(Exception e) {tv.setVisibility(View.VISIBLE);}
			}
			else {
				tv.setOnClickListener(null);
				try{tv.setAlpha(0.5f);}catch(Exception e) {tv.setVisibility(View.INVISIBLE);}
			}
			
			tv.setTypeface(VCStandardWebView.typefaceWarptecSymbols);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45.0f);
			tv.setGravity(Gravity.CENTER);
			// A null text keeps the current label, which is how the page-event handlers change
			// only the state.
			if(txt != null) tv.setText(txt);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Looked up on every call, so each returns null before the view is loaded or when the layout
	 * lacks the id; callers wrap these calls in try blocks.
	 */
	protected TextView ControlButtonBack() {
		return (TextView)this._view.findViewById(R.id.VCStandardWebView_ControlButtonBack);
	}
	protected TextView ControlButtonForward() {
		return (TextView)this._view.findViewById(R.id.VCStandardWebView_ControlButtonForward);
	}
	protected TextView ControlButtonStop() {
		return (TextView)this._view.findViewById(R.id.VCStandardWebView_ControlButtonStop);
	}
	protected TextView ControlButtonReload() {
		return (TextView)this._view.findViewById(R.id.VCStandardWebView_ControlButtonReload);
	}
	protected TextView ControlButtonHome() {
		return (TextView)this._view.findViewById(R.id.VCStandardWebView_ControlButtonHome);
	}
	protected WebView WebView() {
		return (WebView)this._view.findViewById(R.id.VCStandardWebView_WebView);
	}
	
	@Override
	public void onClick(View v) {
		try {
			// The clicked view is compared by identity with fresh lookups; Home loads the resolved
			// home address rather than reloading the current page.
			if(v == this.ControlButtonBack()) this.WebView().goBack();
			else if(v == this.ControlButtonForward()) this.WebView().goForward();
			else if(v == this.ControlButtonStop()) this.WebView().stopLoading();
			else if(v == this.ControlButtonReload()) this.WebView().reload();
			else if(v == this.ControlButtonHome()) this.WebView().loadUrl(WXmlAppInitInfo.ResolveAddress(this.homeUrl));
		}
		catch(Exception e) {}
	}

	@Override
	public void LoadView(ViewControllerView contentView) {}

}
