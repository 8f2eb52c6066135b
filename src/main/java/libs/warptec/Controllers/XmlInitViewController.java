/*
 * Drives a screen whose content comes from downloaded XML. A download goes through a DataBundle,
 * and its completion callback parses the bytes and dispatches on the root element. A "ui" root
 * rebuilds an XmlLayout, which reports each named link and input view back, and these are kept as
 * HrefAssoc and InputAssoc lists. Taps on link views go through HrefAssocActivated, which either
 * opens a child controller, opens a modal media recorder or chooser, or runs a named action
 * (_load, _return, _send, _open, _nav). _xmlAppInitInfo must be set, normally via
 * SetControllerXmlMetaInfo, before ViewDidLoad runs, because styling and the first download read
 * it without a null check. The allowUnload and ModalView pair blocks leaving the screen while a
 * modal media view is open.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import libs.warptec.Activities.XmlInitViewController_Activity;
import libs.warptec.Animation.XYAnimator;
import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.Controllers.XmlInitViewControllerActions.Action_XmlInitViewController_Load;
import libs.warptec.Controllers.XmlInitViewControllerActions.Action_XmlInitViewController_Send;
import libs.warptec.Data.DataBundle;
import libs.warptec.Interop.DeviceFeatureInteroperation;
import libs.warptec.Interop.WReachability;
import libs.warptec.Parsers.Parser;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;
import libs.warptec.Views.AudioRecorderView;
import libs.warptec.Views.ImageAndVideoChooseView;
import libs.warptec.Views.UserInteractionModalView;
import libs.warptec.Views.XmlLayout;
import libs.warptec.Views.XmlLayoutMediaButton;

/**
 * Acts as three listeners at once: DataBundle calls back when a download finishes, XmlLayout calls
 * back while it builds views, and the modal media views call back when they hand over data or are
 * dismissed.
 */
public class XmlInitViewController extends ViewController implements DataBundle.DownloadListener, XmlLayout.Listener, UserInteractionModalView.Listener {
	/**
	 * Set to false when a modal media view opens and back to true only when its dismiss animation
	 * finishes; ViewWillUnload returns this value.
	 */
	protected boolean allowUnload = true;
	/**
	 * The modal media view that is showing, or null; DismissUserInteractionModalView animates it
	 * out only if it is the same instance.
	 */
	protected UserInteractionModalView ModalView = null;
	/**
	 * The association whose media button opened the current modal; ReadDataFromModalView stores
	 * the recorded media path into it and then clears it.
	 */
	protected HrefAssoc InteractingHrefAssoc = null;

	private static final boolean XmlInitViewControllerDebug = true;

	/**
	 * Shared by all instances and loaded by the first constructor that finds it null; if loading
	 * fails it stays null and views get a null typeface.
	 */
	public static Typeface typefaceWarptecSymbols = null; 
	
	/**
	 * Binds one view built by the XmlLayout to its name, href and selector, and serves as that
	 * view's click listener so taps reach the owning controller.
	 */
	public static class HrefAssoc implements View.OnClickListener {
		public View Control = null;
		public String Name = null;
		public String Href = null;
		public String Selector = null;
		/**
		 * When false, a tap shows a toast message instead of dispatching the association.
		 */
		public boolean _active = true;
		
		/**
		 * Path of the media attached to a media button; null or empty means nothing is attached,
		 * and a tap on "activated" then opens a modal instead of clearing.
		 */
		private String MediumData = null;
		
		public XmlInitViewController assocd = null;
		
		/**
		 * Dispatches directly, without the _active check or exception guard of onClick; the
		 * _return action uses it to activate the parent's association.
		 */
		public void activated() {
			assocd.HrefAssocActivated(this);
		}
		
		/**
		 * Copies only Href and Selector, so Name, Control and MediumData of the target stay as
		 * they are.
		 */
		public void copyTo(HrefAssoc another) {
			another.Href = Href;
			another.Selector = Selector;
		}

		public String MediumData() {
			return this.MediumData;
		}

		@Override
		public void onClick(View v) {
			if (this._active) {
				// Any exception from the dispatch is caught here, so a failing action does not
				// escape the click handler; it is logged only while the debug flag is on.
				try {
					this.assocd.HrefAssocActivated(this);
				}
				catch (Throwable t) {
					if (XmlInitViewControllerDebug) {
						Log.e("HrefAssoc", "exc");
						t.printStackTrace();
					}
				}
			}
			else {
				this.assocd.ShowToastMessage("Bitte entfernen Sie zuerst den anderen Anhang!");
			}
		}

		/**
		 * Stores the path and pushes it to the control; for controls that are not
		 * XmlLayoutMediaButton the cast throws and only the field changes.
		 */
		public void SetMediumData(String newData) {
			this.MediumData = newData;
			try {
				((XmlLayoutMediaButton)this.Control).SetMediumData(newData);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Pairs an input view with its layout name and whether the field is optional, so actions can
	 * collect or check the entered values.
	 */
	public static class InputAssoc {
		public View View;
		public String Name;
		public boolean Optional;
		
		/**
		 * Copies Optional and, if both views are TextViews, the text; if either cast fails the
		 * text step is skipped without error.
		 */
		public void copyTo(InputAssoc another) {
			another.Optional = this.Optional;
			try {
				TextView tv = (TextView) this.View;
				TextView anothertv = (TextView) another.View;
				anothertv.setText(tv.getText());
			}
			catch (Throwable e) {}
		}
	}
	
	/**
	 * Actions get their parameters first and then are run synchronously by the caller.
	 */
	public static interface XmlInitViewControllerAction extends Runnable {
		public void SetActionParameters(XmlInitViewControllerActionParameters params);
	}
	
	/**
	 * Everything an action may need; HrefAssocActivated fills all fields except InputAssoc.
	 */
	public static class XmlInitViewControllerActionParameters {
		public XmlInitViewController ViewController;
		public String ActionName;
		public HrefAssoc HrefAssoc;
		public InputAssoc InputAssoc;
		public ArrayList<HrefAssoc> AllHrefAssociations;
		public ArrayList<InputAssoc> AllInputAssociations;
		
		public XmlInitViewControllerActionParameters() {
			ViewController = null;
			ActionName = null;
			HrefAssoc = null;
			InputAssoc = null;
			AllHrefAssociations = null;
			AllInputAssociations = null;
		}
		
		/**
		 * Lets an action start a new XML download on the owning controller; failures are only
		 * logged, and only while the debug flag is on.
		 */
		public void LoadXml(String file) {
			try {
				this.ViewController.StartDownloadingXml(file);
			}
			catch (Throwable t) {
				if (XmlInitViewControllerDebug) { 
					Log.e("XmlInitViewControllerActionParameters", "Exception occoured. See next line."); 
					t.printStackTrace(); }
			}
		}
		
		/**
		 * Lets an action ask the owning controller to rebuild its layout from the current ui
		 * document.
		 */
		public void UpdateXmlLayout() {
			try {
				this.ViewController.UpdateXmlLayout();
			}
			catch (Throwable t) {
				if (XmlInitViewControllerDebug ) { 
					Log.e("XmlInitViewControllerActionParameters", "Exception occoured. See next line."); 
					t.printStackTrace(); }
			}
		}
	}

	/**
	 * When false, SetControllerXmlMetaInfo stores the metadata but does not start downloading the
	 * source URL.
	 */
	public boolean _shouldAutoloadSourceUrl = true;

	protected WXmlAppInitInfo _xmlAppInitInfo;
	/**
	 * Root of the last downloaded document whose root element is "ui"; UpdateXmlLayout builds the
	 * layout from it and does nothing while it is null.
	 */
	protected ParserElement _UIXml;
	protected ParserElement _RSSXml;
	protected XmlLayout _xmlLayout;

	protected DataBundle _dataBundle;
	/**
	 * Resolved URL of the last download started by StartDownloadingXml; the completion callback
	 * compares incoming URLs against it.
	 */
	private String __xmlDownloadUrl = null;
	/**
	 * Records whether opening a modal paused a playing radio stream, so dismissing the modal
	 * resumes only in that case.
	 */
	private boolean __XmlInitViewController_RestartRadio = false; 

	/**
	 * Current associations plus the lists from before the last rebuild; UpdateXmlLayout moves the
	 * current lists into the BeforeUnload fields so the XmlLayout callbacks can restore values by
	 * name. A null list means nothing was registered.
	 */
	protected ArrayList<HrefAssoc> _Associations_Href;
	protected ArrayList<HrefAssoc> _Associations_Href_BeforeUnload;
	protected ArrayList<InputAssoc> _Associations_Input;
	protected ArrayList<InputAssoc> _Associations_Input_BeforeUnload;

	protected View _backgroundColorView;
	protected View _updateInProgressView;
	protected TextView _titleTextView;
	protected TextView _backIndicatorView;
	protected boolean _hasBackIndicator;
	protected ProgressBar _updateInProgressView_ActivityIndicator;
	
	// will be set to false, if source was loaded
	protected boolean _sourceDownloadInProgress;
	protected boolean _controllerUrlSourceLoaded; // have we loaded the _xmlAppInitInfo._controllerUrlSource before?
	
	protected boolean _isVisible;

	/**
	 * Set only on a child opened through a selector; the child's _return action writes its href
	 * here, and a non-null value stops ViewDidLoad from starting a second download.
	 */
	protected HrefAssoc returnValueReceiver;

	protected String _backgroundImageUrl;
	protected Drawable _backgroundImageDrawable;
	protected ImageView _backgroundImageView;


	/**
	 * StartedActivity posts this with a 100 ms delay and FinishedActivity removes it, so an
	 * operation that finishes within 100 ms never shows the indicator.
	 */
	private final Runnable ShowActivityIndicator;
	
	/**
	 * Starts with no metadata, no XML and no associations, and uses the shared DataBundle until
	 * SetDataBundle or a parent replaces it.
	 */
	public XmlInitViewController(Activity activity) {
		super(activity);

		_backgroundColorView = null;
		_updateInProgressView = null;

		_xmlLayout = null;

		_backIndicatorView = null;
		_hasBackIndicator = true;

		this._xmlAppInitInfo = null;
		_UIXml = null;
		_RSSXml = null;

		this._dataBundle = null;
		_Associations_Href = null;
		_Associations_Href_BeforeUnload = null;
		_Associations_Input = null;
		_Associations_Input_BeforeUnload = null;

		_sourceDownloadInProgress = false;
		_controllerUrlSourceLoaded = false;
		
		returnValueReceiver = null;
		
		// The symbols font is read from assets once for all instances; failure is printed and the
		// constructor continues.
		try {
			if (XmlInitViewController.typefaceWarptecSymbols == null)
				XmlInitViewController.typefaceWarptecSymbols = Typeface.createFromAsset(activity.getAssets(), "fonts/warptec_symbols.ttf"); 
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		_xmlId = R.layout.libs_xml_init_view_controller;

		// Default bundle; HrefAssocActivated and the _nav action replace it with the parent's
		// bundle.
		_dataBundle = DataBundle.SharedDataBundle();
		
		this.ShowActivityIndicator = new Runnable() {
			@Override public void run() {
				try {
					_updateInProgressView.setVisibility(View.VISIBLE);
					_updateInProgressView_ActivityIndicator.setVisibility(View.VISIBLE);
				} catch (Throwable e) { /* Prevent Crash if this View subsequently gets destroyed. */ }
			}
		};		
	
	}

	// overridable hooks
	public void _DownloadCompletedForUrl_Threaded(String url, byte[] bytes, ParserElement root) {
	}
	/**
	 * Empty hook that ViewDidLoad calls last, after all views are styled and the first download
	 * has been requested.
	 */
	public void _ViewDidLoad(){}

	public WXmlAppInitInfo ControllerXmlMetaInfo() {
		return _xmlAppInitInfo;
	}

	public DataBundle DataBundle() {
		return this._dataBundle;
	}

	/**
	 * Runs on the download thread, so every UI change is posted to the handler or the UI thread.
	 * Only URLs this controller requested are parsed; any other URL goes to the hook with a null
	 * root.
	 */
	@Override
	public void DownloadCompletedForUrl_Threaded(String url, byte[] bytes) {
		// The guard covers a null _xmlAppInitInfo or a null source URL, so the flag simply stays
		// set in those cases.
		try {
			if (url.equals(_xmlAppInitInfo._controllerUrlSource)) {
				this._sourceDownloadInProgress = false;
			}
		}
		catch (Throwable e) {}

		// Decodes as ISO-8859-1 when the metadata forces ASCII, otherwise as UTF-8; this reads
		// _xmlAppInitInfo without a guard.
		String cs;
		if (_xmlAppInitInfo._controllerUrlSource_forceASCII) {
			cs = "ISO-8859-1";
		}
		else {
			cs = "UTF-8";
		}
		
		// Both URLs are compared by reference here, unlike the equals check above, so a match
		// needs the same String instance.
		if ((__xmlDownloadUrl == url) || (_xmlAppInitInfo._controllerUrlSource == url)) {
			try {
				String xmlStr = new String(bytes, cs);
				Parser p = new Parser();
				p.setInputString(xmlStr);
				// Dispatches on the root element name: "ui", "rss", "controller", "items", or
				// anything else to the overridable hook.
				if ("ui".equals(p.rootParserElement.name())) {
					try {
						this._UIXml = p.rootParserElement;
						// Clears the BeforeUnload lists too, so the rebuild that follows has
						// nothing to restore and a new ui document starts with empty inputs.
						this._Associations_Href = null;
						this._Associations_Href_BeforeUnload = null;
						this._Associations_Input = null;
						this._Associations_Input_BeforeUnload = null;

						// After 100 ms the layout is rebuilt, the UIXmlUpdated hook runs and the
						// indicator is hidden, in that order.
						this.Handler().postDelayed(new Runnable(){public void run(){
							UpdateXmlLayout();
							UIXmlUpdated();
							FinishedActivity();
						}}, 100L);
						this._dataBundle.MoveCacheFileToBundle(url);
					} catch (Exception exc) { /* do nothing :( */}
				} else if ("rss".equals(p.rootParserElement.name())) {
					try {
						this._RSSXml = p.rootParserElement;
						// Stores the feed and, on the UI thread, runs the RSSXmlUpdated hook and
						// then hides the indicator.
						_activity.runOnUiThread(new Runnable() {
							public void run() { RSSXmlUpdated(); FinishedActivity(); }
						});
					} catch (Exception exc) { /* do nothing :( */}
				} else if ("controller".equals(p.rootParserElement.name())) {
					try {
						// Reinitializes the existing metadata object in place from the downloaded
						// controller description.
						this._xmlAppInitInfo.InitWithParserElement(p.rootParserElement);
						_activity.runOnUiThread(new Runnable() {
							public void run() { XmlAppInitInfoUpdated(); FinishedActivity(); }
						});
					} catch (Exception exc) { /* do nothing :( */}
				} else if ("items".equals(p.rootParserElement.name())) {
					try {
						// An "items" root also goes into the metadata object, then the
						// ItemsUpdated hook runs.
						this._xmlAppInitInfo.InitWithParserElement(p.rootParserElement);
						_activity.runOnUiThread(new Runnable() {
							public void run() { ItemsUpdated(); FinishedActivity(); }
						});
					} catch (Exception exc) { /* do nothing :( */}
				}
				else {
					// unknown root element - hand it to the overridable hook
					try {
						// Unknown roots are handed to the overridable hook with the parsed root;
						// its exceptions are logged here.
						this._DownloadCompletedForUrl_Threaded(url, bytes, p.rootParserElement);
					} catch (Exception e) {
						Log.e(""+String.valueOf(getClass()), "EXC");
						e.printStackTrace();
					}
				}
			}
			catch (Throwable t) {
				Log.e("XmlInitViewController", "Exception occoured, see next line."); 
				t.printStackTrace();
				_activity.runOnUiThread(new Runnable() {
					public void run() { FinishedActivity(); }
				});
			}
		}
		else {
			this._DownloadCompletedForUrl_Threaded(url, bytes, null);
		}
	}

	/**
	 * Layout content uses the controller's text color from the metadata.
	 */
	@Override public int ForegroundColorForXmlLayout(XmlLayout xmlLayout) {
		return _xmlAppInitInfo._controllerColorText.ToIntColor();
	}

	public  TextView RefreshView() {

		return (TextView) _view.findViewById(R.id.XmlInitViewController_RefreshView);
	}

	/**
	 * Takes one of three paths: an empty Href with a non-empty Selector opens a child controller,
	 * a media button whose Href is "activated" opens or clears media, and anything else dispatches
	 * on Name. Href and Selector must not be null.
	 */
	public void HrefAssocActivated(HrefAssoc association) {
		if (association.Href.length() == 0 && association.Selector.length() > 0) {
			association.Selector = WXmlAppInitInfo.ResolveAddress(association.Selector);

			// The child shares this bundle and gets a copy of the metadata. Its download starts
			// before its activity, which is why its ViewDidLoad skips the download when
			// returnValueReceiver is set.
			XmlInitViewController xivc = new XmlInitViewController(this._activity);
			xivc.returnValueReceiver = association;
			xivc._dataBundle = this._dataBundle;
			xivc._xmlAppInitInfo = this._xmlAppInitInfo.Copy();

			xivc.StartDownloadingXml(association.Selector);
			_activity.startActivity(xivc.IntentForPresentingControllerWithActivity());	
		}
		else {
			try {
				// For controls that are not media buttons the cast throws; the exception is
				// printed and execution falls through to the dispatch by name below.
				XmlLayoutMediaButton xlmb = (XmlLayoutMediaButton)association.Control;
				if ("activated".equals(association.Href)) {
					Log.e(""+String.valueOf(getClass()), "action:"+xlmb.Action);
						// With no media attached, a tap opens the modal matching the button's
						// Action; with media attached, a tap detaches it.
						if (association.MediumData() == null || association.MediumData().length() == 0) {
							if ("audio".equals(xlmb.Action)) {
								// PauseStream's result is kept so DismissUserInteractionModalView
								// resumes the radio only if it was paused here.
								this.__XmlInitViewController_RestartRadio = WXmlRadioChannelItem.PauseStream();
								AudioRecorderView arv = AudioRecorderView.FromXml(this._activity, R.layout.libs_audio_recorder_view); 
								arv.SetStyleInfo(this._xmlAppInitInfo);
								arv.SetDfiActivity((DeviceFeatureInteroperation.DFIEnabledActivity) this._activity);
								arv.SetMediaPath(DataBundle.SharedDataBundle().FileNameOfCacheFile("audiofile.amr"));
								// The recorder starts invisible and is brought in by the
								// XYAnimator appear animation from the bottom screen border.
								arv.setVisibility(View.INVISIBLE);
								arv.SetTitleString("Sprachaufnahme");
								arv.ModalViewListener = this;

								// Blocks leaving the screen: ViewWillUnload now dismisses the
								// modal and returns false.
								this.allowUnload = false;
								new XYAnimator(this._view, arv, XYAnimator.kViewAnimationTypeAppear, XYAnimator.kScreenBorderBottom).run();
								this.ModalView = arv;
								this.InteractingHrefAssoc = association;

							}	
							else if ("video".equals(xlmb.Action)) {
								// Same flow as audio, with the video layout and media type,
								// writing to the cache file "video.mp4".
								this.__XmlInitViewController_RestartRadio = WXmlRadioChannelItem.PauseStream();
								ImageAndVideoChooseView arv = ImageAndVideoChooseView.FromXml(this._activity, R.layout.libs_video_choose_view); 
								arv.SetStyleInfo(this._xmlAppInitInfo);
								arv.SetMediaType(ImageAndVideoChooseView.MediaType.Video);
								arv.SetDfiActivity((DeviceFeatureInteroperation.DFIEnabledActivity) this._activity);
								arv.SetMediaPath(DataBundle.SharedDataBundle().FileNameOfCacheFile("video.mp4"));								
								arv.SetCacheFileUrl("video.mp4");								
								arv.setVisibility(View.INVISIBLE);
								arv.SetTitleString("Video");
								arv.ModalViewListener = this;

								this.allowUnload = false;
								new XYAnimator(this._view, arv, XYAnimator.kViewAnimationTypeAppear, XYAnimator.kScreenBorderBottom).run();
								this.ModalView = arv;
								this.InteractingHrefAssoc = association;

							}
							else if ("image".equals(xlmb.Action)) {
								// Same flow again for photos, with the image layout and the cache
								// file "picture.jpg".
								this.__XmlInitViewController_RestartRadio = WXmlRadioChannelItem.PauseStream();
								ImageAndVideoChooseView arv = ImageAndVideoChooseView.FromXml(this._activity, R.layout.libs_image_choose_view); 
								arv.SetStyleInfo(this._xmlAppInitInfo);
								arv.SetMediaType(ImageAndVideoChooseView.MediaType.Image);
								arv.SetDfiActivity((DeviceFeatureInteroperation.DFIEnabledActivity) this._activity);
								arv.SetMediaPath(DataBundle.SharedDataBundle().FileNameOfCacheFile("picture.jpg"));
								arv.SetCacheFileUrl("picture.jpg");								
								arv.setVisibility(View.INVISIBLE);
								arv.SetTitleString("Foto");
								arv.ModalViewListener = this;

								this.allowUnload = false;
								new XYAnimator(this._view, arv, XYAnimator.kViewAnimationTypeAppear, XYAnimator.kScreenBorderBottom).run();
								this.ModalView = arv;
								this.InteractingHrefAssoc = association;
							}
						}
						else {
							association.SetMediumData(null);
						}
						// Ends handling of media buttons here, even for an unknown Action, so the
						// dispatch by name below does not also run.
						return;
					}
			}
			catch (Exception e) {e.printStackTrace();}
			
			// The parameters hold the current association lists; the _load branch clears the
			// fields afterwards, but the loader still sees the old lists through params.
			XmlInitViewControllerActionParameters params = new XmlInitViewControllerActionParameters();
			params.ActionName = association.Name;
			params.AllHrefAssociations = this._Associations_Href;
			params.AllInputAssociations = this._Associations_Input;
			params.HrefAssoc = association;
			params.ViewController = this;

			// Clears all lists before loading, so the next layout built has no saved values to
			// restore.
			if ("_load".equals(association.Name)) {
				Action_XmlInitViewController_Load loader = new Action_XmlInitViewController_Load();

				this._Associations_Href = null;			
				this._Associations_Input = null;
				this._Associations_Href_BeforeUnload = null;
				this._Associations_Input_BeforeUnload = null;

				loader.SetActionParameters(params);
				loader.run();
			}
			else if ("_return".equals(association.Name)) {
				// Writes the chosen href into the parent's association, finishes this screen, then
				// activates that association if the href is non-empty. For example, href
				// "next.xml" on a receiver named "_nav" makes the parent navigate there.
				if (this.returnValueReceiver != null) {
					this.returnValueReceiver.Href = association.Href;
					this._activity.finish();
					if (this.returnValueReceiver.Href != null && this.returnValueReceiver.Href.length() > 0)
						this.returnValueReceiver.activated();
				}
			}
			else if ("_send".equals(association.Name)) {

				// Checks connectivity first, so nothing is sent and a toast is shown when the
				// device is offline.
				if (WReachability.shared.ConnectionType() == WReachability.ReachabilityMode.Offline)
					this.ShowToastMessage("Das Gerät hat keine Internetverbindung!");
				else {

					// The send runs synchronously; a non-null FailReason is shown as a toast and
					// keeps the screen open, otherwise the screen is finished.
					Action_XmlInitViewController_Send sender = new Action_XmlInitViewController_Send();
					sender.SetActionParameters(params);
					sender.run();

					if (sender.FailReason != null)
						this.ShowToastMessage(sender.FailReason);
					else
					{
						this._activity.finish();
						Log.e("XIVC", "sent. finishing.");
					}
				}
			}
			else if ("_open".equals(association.Name)) {
				// The Href is handed to the system as a URI to view, so any app that handles it
				// may open.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(association.Href));
				this._activity.startActivity(i);
			}
			else if ("_nav".equals(association.Name)) {
				// Builds a new controller from a copy of the metadata with the resolved Href as
				// source; any failure is ignored and no navigation happens.
				WXmlAppInitInfo myselfCopy = _xmlAppInitInfo.Copy();
				myselfCopy._controllerUrlSource = WXmlAppInitInfo.ResolveAddress(association.Href);

				XmlInitViewController xivc;
				try {
					xivc = myselfCopy.MakeViewController(_activity);
					xivc.SetDataBundle(_dataBundle);
					_activity.startActivity(xivc.IntentForPresentingControllerWithActivity());
				} catch (Exception e) {
				}
			}
		}
	}


	/**
	 * Hands this controller to the activity through a static field rather than the intent, so each
	 * call replaces the controller stored by the previous call.
	 */
	@Override public Intent IntentForPresentingControllerWithActivity() {

		Intent i = new Intent(this._activity, XmlInitViewController_Activity.class);
		XmlInitViewController_Activity.StartController = this;
		return i;
	}

	/**
	 * Empty hook run on the UI thread after an "items" document updates the metadata.
	 */
	public void ItemsUpdated() {
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {
	}

	/**
	 * Empty hook run on the UI thread after an "rss" document is stored in _RSSXml.
	 */
	public void RSSXmlUpdated() {

	}
	
	/**
	 * Stores the metadata, applies its back indicator flag and starts the source download at most
	 * once per controller. It only starts when the URL is non-empty and autoload is on; a null
	 * argument is ignored.
	 */
	public void SetControllerXmlMetaInfo(WXmlAppInitInfo _xmlAppInitInfo) {

		if (_xmlAppInitInfo != null) {
			try {
				this._xmlAppInitInfo = _xmlAppInitInfo;

				this.SetHasBackIndicator(_xmlAppInitInfo._hasBackIndicator);

				if (_xmlAppInitInfo._controllerUrlSource.length() > 0 && !(this._controllerUrlSourceLoaded) && this._shouldAutoloadSourceUrl) {
					
					this._controllerUrlSourceLoaded = true;
					_sourceDownloadInProgress = true;
					StartDownloadingXml(_xmlAppInitInfo._controllerUrlSource);
				}
			} catch (Exception exc) {
				Log.e(""+String.valueOf(getClass()), "EXC");
				exc.printStackTrace();
			}
		}
	}

	public void SetDataBundle(DataBundle dataBundle) {
		this._dataBundle = dataBundle;
	}
	
	/**
	 * If the indicator view has not been looked up yet, only the flag is stored, and ViewDidLoad
	 * applies it later.
	 */
	public void SetHasBackIndicator(boolean flag) {
        try {
			this._hasBackIndicator= flag;
			if (this._backIndicatorView != null) {
			  _backIndicatorView.setVisibility((this._hasBackIndicator ? View.VISIBLE:View.GONE));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empty hook run after the layout has been rebuilt from a newly downloaded ui document.
	 */
	public void UIXmlUpdated() {

	}
	
	/**
	 * When the metadata forces a reload, the device is online (any mode above Offline) and a
	 * source URL exists, the cached copy is deleted and downloaded again each time the view
	 * appears.
	 */
	@Override public void ViewDidAppear() {
		if (this._xmlAppInitInfo._controllerUrlSource_forceReload && WReachability.shared.ConnectionType().ModeValue() > WReachability.ReachabilityMode.Offline.ModeValue() && this._xmlAppInitInfo._controllerUrlSource.length() > 0) {

			try {
				DataBundle.SharedDataBundle().DeleteFileInBundle(this._xmlAppInitInfo._controllerUrlSource);
			} catch (Exception e) {
			}
			this.StartDownloadingXml(this._xmlAppInitInfo._controllerUrlSource);
		}
	}
	@Override public void ViewDidDisappear() {
		
	}
	
	/**
	 * Looks up and styles the back indicator, refresh button, title, background and progress views
	 * from the metadata, then binds the XmlLayout and requests the first download. Failures in
	 * each section are caught separately, so a missing view only disables that feature.
	 */
	@Override public void ViewDidLoad() {
		
		if (this._dataBundle == null)
			this._dataBundle = DataBundle.SharedDataBundle();

		this._dataBundle.Info();


		try {
			// Views are looked up only if still null, so a view assigned earlier is kept.
			if (this._backIndicatorView == null) {
				this._backIndicatorView = (TextView) this._view.findViewById(R.id.XmlInitViewController_BackIndicatorView);
			}
		}
		catch (Exception e) {}

		try {
			if (this._backIndicatorView != null) {	
				// Pins the back indicator to the top left at 48 dp high, drawn with the symbols
				// typeface in the text color.
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) this._backIndicatorView.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp2.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				lp2.height = ViewController.DPValue(48);				
				this._backIndicatorView.setLayoutParams(lp2);
				this._backIndicatorView.setText(" "+"L");
				this._backIndicatorView.setVisibility((this._hasBackIndicator ? View.VISIBLE:View.GONE));
				this._backIndicatorView.setTypeface(XmlInitViewController.typefaceWarptecSymbols);
				this._backIndicatorView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				this._backIndicatorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 29.0f);
				this._backIndicatorView.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
			}	
		} catch (Exception e) {
		}

		try {
			TextView tv = this.RefreshView();
			// The refresh button is shown only when pull-to-refresh is enabled; a tap deletes the
			// cached source file and downloads it again.
			if (this._xmlAppInitInfo._controllerPullToRefresh) {
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) tv.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp2.width = ViewController.DPValue(48);
				lp2.height = ViewController.DPValue(48);
				// Shifts the 48 dp button 5 dp upward with a negative top margin.
				lp2.topMargin = ViewController.DPValue(5)*-1;
				tv.setVisibility(View.VISIBLE);
				tv.setLayoutParams(lp2);
				tv.setText("s");
				tv.setTypeface(XmlInitViewController.typefaceWarptecSymbols);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45.0f);
				tv.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
				tv.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						try {
							if (_xmlAppInitInfo._controllerPullToRefresh) {
								String url = WXmlAppInitInfo.ResolveAddress(_xmlAppInitInfo._controllerUrlSource);
								DataBundle.SharedDataBundle().DeleteFileInBundle(url);
								StartDownloadingXml(url);
							}
						} catch (Exception e) {
						}
					}
				});
			}	
			else {
				tv.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {}

		if (this._backgroundColorView == null) {
			this._backgroundColorView = this._view.findViewById(R.id.XmlInitViewController_BackgroundColorView);
		}

		try {
			// A missing background color view makes this cast or lookup throw; it is logged and
			// the screen keeps its layout defaults.
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) this._backgroundColorView.getLayoutParams();
			lp1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			this._backgroundColorView.setLayoutParams(lp1);
		}
		catch (Throwable t) {Log.e("XIVC", "Controller has no backgroundColorView!"); /* nothing to do, have to display the file in unmodified version*/}

		try {
			this._backgroundColorView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
		}
		catch (Exception e) {Log.e("XIVC", "Controller has no backgroundColorView!"); /* nothing to do, have to display the file in unmodified version*/}

		try {
			if (this._titleTextView == null) {
				this._titleTextView = (TextView) this._view.findViewById(R.id.XmlInitViewController_TitleTextView);
			}
			// The title can be suppressed; otherwise it is a 48 dp bar at the top with 30 dp left
			// padding, colored from the metadata.
			if (this._xmlAppInitInfo._Android_suppressTitleView) {
				this._titleTextView.setVisibility(View.GONE);
			}
			else {
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) this._titleTextView.getLayoutParams();
				lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp2.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				lp2.height = ViewController.DPValue(48);				
				this._titleTextView.setLayoutParams(lp2);

				this._titleTextView.setPadding(ViewController.DPValue(30), 0, 0, 0);
				this._titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				
				this._titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);
				this._titleTextView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
				this._titleTextView.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
				this._titleTextView.setText(_xmlAppInitInfo._strTitle);
				this._titleTextView.setOnClickListener(new View.OnClickListener(){
					// Tapping the title closes the screen only when a back indicator is shown and
					// ViewWillUnload allows it, so with a modal open the first tap only dismisses
					// the modal.
					public void onClick(View v){if (XmlInitViewController.this._hasBackIndicator)
						if (XmlInitViewController.this.ViewWillUnload())
							XmlInitViewController.this._activity.finish();
					}
				});
			}
		} catch (Throwable e) {
			//nothing todo - controller wont have a visible title
		}

		// This line is outside any try, so ViewDidLoad throws if _xmlAppInitInfo was never set.
		this._view.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());

		try {
			if (this._backgroundImageView == null) {
				this._backgroundImageView = (ImageView) this._view.findViewById(R.id.XmlInitViewController_BackgroundImageView);
			}
			// The background image is loaded only when the metadata gives a non-empty URL, which
			// is resolved first and fetched through a thumbnail request into the image view.
			if ((this._backgroundImageView != null) && (_xmlAppInitInfo._controllerUrlBgImage.length() > 0)) {
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) this._backgroundImageView.getLayoutParams();
				lp1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				lp1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				this._backgroundImageView.setLayoutParams(lp1);
				this._backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				this._backgroundImageUrl = WXmlAppInitInfo.ResolveAddress(_xmlAppInitInfo._controllerUrlBgImage);
				
				CRDataBundleThumbnailImageRequest cr = new CRDataBundleThumbnailImageRequest(this._backgroundImageUrl, DataBundle.SharedDataBundle(), true);
				cr.AddImageView(this._backgroundImageView, true);
				cr.QuickCheckWithThreadControllerforNetworkAccess(null);
			}
		} catch (Throwable e) {
			Log.e(""+this, "No ImageView defined.");
		}

		try {
			if (this._updateInProgressView == null) {
				this._updateInProgressView = this._view.findViewById(R.id.XmlInitViewController_UpdateInProgress);
			}
			if (this._updateInProgressView_ActivityIndicator == null) {
				this._updateInProgressView_ActivityIndicator = (ProgressBar) this._view.findViewById(R.id.XmlInitViewController_UpdateInProgress_Activity);
			}
		}
		catch (Throwable e) {/* theoretically this ViewController can do everything without showing that !*/}

		try {
			// Registers this controller as listener before any build, so the href and input
			// callbacks fill the association lists.
			this._xmlLayout = (XmlLayout) this._view.findViewById(R.id.XmlInitViewController_XmlLayout);
			this._xmlLayout.SetListener(this);
			
			this._xmlLayout.SetEnclosingScrollView((ScrollView)this._view.findViewById(R.id.XmlInitViewController_XmlLayout_ScrollView));
			
			// A child opened through a selector already started its download in
			// HrefAssocActivated, so it is not started twice.
			if (this.returnValueReceiver == null)
				this.StartDownloadingXml(this._xmlAppInitInfo._controllerUrlSource);
			
			// After 100 ms, rebuilds from any ui document already parsed; with _UIXml still null
			// this does nothing.
			this.Handler().postDelayed(new Runnable(){public void run(){
				UpdateXmlLayout();
		}}, 100L);}
		catch (Throwable e) {}
		
		// Shows the indicator if the source download started in SetControllerXmlMetaInfo is still
		// running, otherwise hides it.
		if (this._sourceDownloadInProgress) {
			this.StartedActivity();
		} 
		else {
			this.FinishedActivity();
		}
		
		this._ViewDidLoad();
	}
	
	/**
	 * While a modal is open, asks it to dismiss and refuses the unload; allowUnload turns true
	 * only after the dismiss animation ends.
	 */
	@Override public boolean ViewWillUnload() {
		if (!this.allowUnload) {
			try {
				this.ModalView.DismissModalView();
			} catch (Exception e) {
			}
		}
		
		return this.allowUnload;
	}

	public void XmlAppInitInfoUpdated() {

	}

	/**
	 * Called by XmlLayout for each link view; null or empty names are skipped. The association
	 * becomes the view's click listener and restores its href, selector and EditText text from the
	 * previous layout under the same name.
	 */
	@Override public void XmlLayoutAddedHrefWithNameAndSelector(XmlLayout xmlLayout, View newView, String name, String href, String selector) {
		if (name != null && name.length() > 0) {

			if (this._Associations_Href == null) {
				this._Associations_Href = new ArrayList<HrefAssoc>();
			}

			HrefAssoc ass = new HrefAssoc();
			ass.assocd = this;
			ass.Control = newView;
			ass.Href = href;
			ass.Name = name;
			ass.Selector = selector;
			ass.Control.setOnClickListener(ass);

			// Names starting with "_" are action buttons and get no restored values.
			if (!(name.startsWith("_"))) {
				HrefAssoc saved = this.SavedHrefAssocForName(name);
				if (saved != null) {
					saved.copyTo(ass);
					try {
						((EditText)ass.Control).setText(((EditText) saved.Control).getText());
					}
					catch (Exception e) {}
				}
			}

			try {
				// Views that are not media buttons make this cast throw; the error is logged and
				// the association is still added.
				XmlLayoutMediaButton xlmb = (XmlLayoutMediaButton) newView;
				xlmb.SetHrefAssoc(ass);

			}
			catch (Exception e) {
				Log.e(""+String.valueOf(getClass()), "EXC while assigning HrefAssoc to XmlLayoutMediaButton");
				e.printStackTrace();
			}


			try {
				this._Associations_Href.add(ass);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Called by XmlLayout for each input view; null or empty names are skipped. The optional flag
	 * and text are restored from the previous layout's input of the same name, so entries survive
	 * a rebuild.
	 */
	@Override public void XmlLayoutAddedInputWithName(XmlLayout xmlLayout, View newView, String name, boolean isOptional) {
		if (name != null && name.length() > 0) {

			if (this._Associations_Input == null) {
				this._Associations_Input = new ArrayList<InputAssoc>();
			}

			InputAssoc ass = new InputAssoc();
			ass.Name = name;
			ass.Optional = isOptional;
			ass.View = newView;
			InputAssoc saved = this.SavedInputAssocForName(name);
			if (saved != null) {
				saved.copyTo(ass);
				try {
					((EditText)ass.View).setText(((EditText) saved.View).getText());
				}
				catch (Exception e) {}
			}

			try {
				this._Associations_Input.add(ass);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

		}
	}

	@Override public void XmlLayoutAddedViewWithName(XmlLayout xmlLayout, View newView, String name) {
	}

	/**
	 * Cancels a pending indicator and hides it; before the views exist the exception is ignored.
	 */
	protected void FinishedActivity() {
		try {
			this._view.removeCallbacks(ShowActivityIndicator);
			this._updateInProgressView.setVisibility(View.GONE);
			this._updateInProgressView_ActivityIndicator.setVisibility(View.GONE);
		} catch (Throwable e) {
			/* Cannot do anything yet. */}
	}
	
	/**
	 * Returns the first association with this name from the list saved before the last rebuild, or
	 * null. For example, saved names "email" and "_send" return the "email" entry for "email" and
	 * null for "phone".
	 */
	protected HrefAssoc SavedHrefAssocForName(String name) {
		if (this._Associations_Href_BeforeUnload != null) {
			for (HrefAssoc ass:this._Associations_Href_BeforeUnload) {
				if (ass.Name.equals(name))
					return ass;
			}
		}
		return null;
	}

	protected InputAssoc SavedInputAssocForName(String name) {
		if (_Associations_Input_BeforeUnload != null)
			for (XmlInitViewController.InputAssoc ass:_Associations_Input_BeforeUnload) {
				if (ass.Name.equals(name))
					return ass;
			}
		return null;
	}

	/**
	 * Does nothing further for a null or empty URL; otherwise it shows the indicator after its
	 * delay and downloads through this controller's bundle, or the shared one if none is set.
	 */
	protected void StartDownloadingXml(String url) {
		
		this.__xmlDownloadUrl = url; // remembered so the download listener can tell this download apart
		
		if (this.__xmlDownloadUrl != null && this.__xmlDownloadUrl.length() > 0) {
			this.StartedActivity();
				
			// The resolved form is kept, so the completion callback must receive this same String
			// instance to match.
			this.__xmlDownloadUrl = WXmlAppInitInfo.ResolveAddress(this.__xmlDownloadUrl);
			
			if (this._dataBundle != null) {
				this._dataBundle.DownloadBundleFileFromUrl(this.__xmlDownloadUrl, this);
			}
			else {
				DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(this.__xmlDownloadUrl, this);
			}
		
		}
	}

	protected void StartedActivity() {
		try {
			this._view.postDelayed(ShowActivityIndicator, 100L);
		} catch (Throwable e) {
			/* Cannot do anything yet. */}
	}
	
	/**
	 * Needs a parsed ui document, an XmlLayout and the layout's consent to update. The current
	 * associations move into the BeforeUnload fields before ReadFromXmlRoot runs, because the
	 * build calls back into XmlLayoutAdded* to fill new lists and restore values by name.
	 */
	protected void UpdateXmlLayout() {
		if (this._UIXml != null && this._xmlLayout != null) {
			if (this._xmlLayout.canUpdate()) {
			
			super.PreventSubviewsFromAutofocus();
				
			this._xmlLayout.setOnClickListener(null);
			this._xmlLayout.removeAllViews();
			
			this._Associations_Href_BeforeUnload = this._Associations_Href;
			this._Associations_Href = null;
			this._Associations_Input_BeforeUnload = this._Associations_Input;
			this._Associations_Input = null;

			this._xmlLayout.ReadFromXmlRoot(this._UIXml);

			XmlLayoutMediaButton.LinkAllInstances(); //links ALL allocated MediaButtons so they may reference themselves

			// The layout's title replaces the item title only when it is non-empty.
			if (this._xmlLayout.Title() != null && this._xmlLayout.Title().length() > 0) {
				this.Item().Title = this._xmlLayout.Title();
			}
			
			// Image requests collected during the build are started now and then cleared, so the
			// next rebuild does not start them again.
			ArrayList<CRDataBundleThumbnailImageRequest> crs = this._xmlLayout.CRsToExecute();

			for (CRDataBundleThumbnailImageRequest dbtir:crs) {
				dbtir.QuickCheckWithThreadControllerforNetworkAccess(null);
			}
			
			this._xmlLayout.SetCRsToExecute(null);
						
			System.gc();
			}
		}
	}

	/**
	 * Tries the audio recorder and then the image or video chooser; the cast that does not match
	 * throws and is ignored. A media path is attached only if the media file exists, and the
	 * interacting association is cleared either way.
	 */
	@Override public void ReadDataFromModalView(UserInteractionModalView uimView) {
		try {
			AudioRecorderView arv = (AudioRecorderView)uimView;
			if (arv.MediaExists()) {
				this.InteractingHrefAssoc.SetMediumData(arv.MediaPath());
			}
			this.InteractingHrefAssoc = null;
		} catch (Exception e) {}
		
		try {
			ImageAndVideoChooseView arv = (ImageAndVideoChooseView)uimView;
			if (arv.MediaExists()) {
				this.InteractingHrefAssoc.SetMediumData(arv.MediaPath());
			}
			this.InteractingHrefAssoc = null;
		} catch (Exception e) {}
		
	}

	/**
	 * Resumes the radio if opening the modal paused it. Only the current modal is animated out;
	 * when the animation finishes, unloading is allowed again and the modal view is removed and
	 * forgotten.
	 */
	@Override public void DismissUserInteractionModalView(UserInteractionModalView uimView) {
		if (this.__XmlInitViewController_RestartRadio) WXmlRadioChannelItem.ResumeStream();
		if (this.ModalView == uimView) {
			
			XYAnimator xy = new XYAnimator(this._view, uimView, XYAnimator.kViewAnimationTypeDisappear, XYAnimator.kScreenBorderBottom);
			xy.AnimationFinishRunnable = new Runnable() {
			
				//Dismiss View & Animation is over
				@Override public void run(){
				XmlInitViewController.this.allowUnload = true;
				XmlInitViewController.this._view.removeView(XmlInitViewController.this.ModalView);
				XmlInitViewController.this.ModalView = null;
			   }
			};
			xy.run();
		}
	}
}
