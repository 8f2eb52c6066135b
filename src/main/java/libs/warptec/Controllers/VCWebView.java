/*
 * Shows a WebView with a strip of text buttons (back, forward, stop, reload, home) inside a view
 * controller that inflates its layout from XML. ViewDidLoad styles the buttons and configures the
 * WebView with the nested WebViewClient subclass, and ViewDidAppear loads the start address
 * resolved from the app init info. The client's page callbacks enable or grey out the buttons as a
 * load starts, finishes or fails, and fire the optional start and end runnables around each
 * loading cycle. Taps on enabled buttons reach onClick, which matches the tapped view against the
 * button lookups.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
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

import libs.warptec.Parsers.WColor;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCWebView extends XmlInitViewController implements View.OnClickListener {

    /**
     * Serves both as a bag of options and as the WebViewClient itself; ViewDidLoad creates it with
     * defaults and changes only WebChromeClient before reading the other flags.
     */
    public class WebViewControllerSettings extends WebViewClient {
        /**
         * True between a fired start runnable and the matching end, so repeated onPageStarted
         * calls before a finish run StartedLoadingRunnable only once.
         */
        private boolean isLoading = false;
        public boolean WebChromeClient = false;
        public boolean LongClickable = false;
        public boolean FocusablesAndMotionHack = false;
        public boolean SupportZoom = true;
        public boolean EnableScrollbars = false;
        public boolean UseCacheAndStorage = false;
        public String InstanceName = "";
        public boolean LoadOnlyOnce = false;

        /**
         * All default to null; running a null one throws NullPointerException, which the Throwable
         * handlers below catch.
         */
        public Runnable StartedLoadingRunnable = null;
        public Runnable EndedLoadingRunnable = null;
        public Runnable ViewDidDisappearRunnable = null;
        public Runnable ViewWillAppearRunnable = null;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each button is configured in its own try so a missing button does not stop the rest;
            // null text keeps the current glyph.
            try {
                ConfigWebControlButton(ControlButtonBack(), null, false);
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonForward(), null, false);
            } catch (Exception e) {
            }
            try {
                // While loading, Stop is the only enabled button and back and forward are disabled
                // regardless of history.
                ConfigWebControlButton(ControlButtonStop(), null, true);
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonReload(), null, false);
            } catch (Exception e) {
            }
            if (!isLoading) {
                isLoading = true;
                try {
                    StartedLoadingRunnable.run();
                } catch (Throwable e) {
                    // Undoing the flag means a failed or null start runnable is not matched by an
                    // end runnable, because onPageFinished then sees isLoading false.
                    isLoading = false;
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // After a load, back and forward follow the WebView history, Stop is disabled and
                // Reload enabled.
                ConfigWebControlButton(ControlButtonBack(), null, view.canGoBack());
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonForward(), null, view.canGoForward());
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonStop(), null, false);
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonReload(), null, true);
            } catch (Exception e) {
            }
            if (isLoading) {
                isLoading = false;
                try {
                    EndedLoadingRunnable.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Mirrors onPageFinished so a failed load does not leave Stop enabled and the end
            // runnable still fires.
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                ConfigWebControlButton(ControlButtonBack(), null, view.canGoBack());
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonForward(), null, view.canGoForward());
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonStop(), null, false);
            } catch (Exception e) {
            }
            try {
                ConfigWebControlButton(ControlButtonReload(), null, true);
            } catch (Exception e) {
            }
            if (isLoading) {
                isLoading = false;
                try {
                    EndedLoadingRunnable.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public VCWebView(Activity ac) {
        super(ac);
        // Set before the base class inflates the layout, which must contain every id looked up
        // below.
        _xmlId = R.layout.libs_vc_web_view;
    }

    @Override
    public void ViewDidLoad() {
        super.ViewDidLoad();

        try {
            // Paints the button strip with the background colour from the init info.
            _view.findViewById(R.id.VCWebView_ControlButtons).setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
        } catch (Exception e) {
        }
        try {
            // Nothing is loaded yet, so all buttons start disabled except Home; the labels are
            // drawn in typefaceWarptecSymbols.
            ConfigWebControlButton(ControlButtonBack(), "<", false);
        } catch (Exception e) {
        }
        try {
            ConfigWebControlButton(ControlButtonForward(), ">", false);
        } catch (Exception e) {
        }
        try {
            ConfigWebControlButton(ControlButtonStop(), "X", false);
        } catch (Exception e) {
        }
        try {
            ConfigWebControlButton(ControlButtonReload(), "s", false);
        } catch (Exception e) {
        }
        try {
            ConfigWebControlButton(ControlButtonHome(), "H", true);
        } catch (Exception e) {
        }

        try {
            WebViewControllerSettings Settings = new WebViewControllerSettings();
            Settings.WebChromeClient = true;

            WebView HtmlView = WebView();
            if (Settings.FocusablesAndMotionHack) {
                HtmlView.setFocusable(true);
                HtmlView.setFocusableInTouchMode(false);

            }
            // The client must be registered before any loadUrl so the first page's callbacks
            // update the buttons.
            HtmlView.setWebViewClient(Settings);
            if (Settings.WebChromeClient) {
                HtmlView.setWebChromeClient(new WebChromeClient());
            }

            WebSettings webSettings = HtmlView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            CookieManager.getInstance().setAcceptCookie(true);

            // Plugin state is touched only on API level 7 or lower.
            if (Build.VERSION.SDK_INT <= 7) {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }
            webSettings.setSupportZoom(Settings.SupportZoom);

            // Built-in zoom controls are enabled whatever SupportZoom says.
            webSettings.setBuiltInZoomControls(true);

            if (Settings.LongClickable) {
                HtmlView.setLongClickable(true);
            }

            if (Settings.EnableScrollbars) {
                HtmlView.setScrollbarFadingEnabled(true);
                HtmlView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            }

            if (Settings.UseCacheAndStorage) {
                // enable Web Storage: localStorage, sessionStorage
                webSettings.setAppCacheEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
            }
        } catch (Exception e) {
            // A failure part way leaves the WebView with only the settings applied before the
            // exception.
            Log.e("VCWebView", "EXC");
            e.printStackTrace();
        }
    }

    @Override
    public void ViewDidAppear() {
        super.ViewDidAppear();

        try {
            // Loads the start address whenever ViewDidAppear runs, replacing whatever page was
            // shown.
            WebView().loadUrl(WXmlAppInitInfo.ResolveAddress(_xmlAppInitInfo._controllerUrlSource));
        } catch (Exception e) {
        }
    }

    /**
     * Enabled buttons get this controller as click listener and alpha 255; disabled ones lose the
     * listener and get alpha 128, so they look half transparent and ignore taps. Alpha is set on
     * the result of Copy(), not on _controllerColorText itself.
     */
    private void ConfigWebControlButton(TextView tv, String text, boolean isActive) {
        try {

            WColor clr = _xmlAppInitInfo._controllerColorText.Copy();
            if (isActive) {
                tv.setOnClickListener(this);
                clr.Alpha = 255;
            } else {
                tv.setOnClickListener(null);
                clr.Alpha = 128;
            }

            tv.setTypeface(typefaceWarptecSymbols);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45.0f);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(clr.ToIntColor());
            if (text != null) {
                tv.setText(text);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each lookup searches _view on every call; a missing id gives null, and the resulting
     * exception is swallowed by the callers' try blocks.
     */
    protected TextView ControlButtonBack() {
        return (TextView) _view.findViewById(R.id.VCWebView_ControlButtonBack);
    }

    protected TextView ControlButtonForward() {
        return (TextView) _view.findViewById(R.id.VCWebView_ControlButtonForward);
    }

    protected TextView ControlButtonStop() {
        return (TextView) _view.findViewById(R.id.VCWebView_ControlButtonStop);
    }

    protected TextView ControlButtonReload() {
        return (TextView) _view.findViewById(R.id.VCWebView_ControlButtonReload);
    }

    protected TextView ControlButtonHome() {
        return (TextView) _view.findViewById(R.id.VCWebView_ControlButtonHome);
    }

    protected WebView WebView() {
        return (WebView) _view.findViewById(R.id.VCWebView_WebView);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference; a view that matches none is ignored.
        try {
            if (v == ControlButtonBack()) {
                WebView().goBack();
            } else if (v == ControlButtonForward()) {
                WebView().goForward();
            } else if (v == ControlButtonStop()) {
                WebView().stopLoading();
            } else if (v == ControlButtonReload()) {
                WebView().reload();
            } else if (v == ControlButtonHome()) {
                // Home goes to the same resolved address as ViewDidAppear.
                WebView().loadUrl(WXmlAppInitInfo.ResolveAddress(_xmlAppInitInfo._controllerUrlSource));
            }
        } catch (Exception e) {
        }
    }
}
