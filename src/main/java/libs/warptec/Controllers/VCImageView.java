/*
 * Shows one image from a URL filling the screen, under a header bar with back, icon, reload and
 * title views that fades out a few seconds after it is shown. ViewDidLoad looks up the views and
 * applies the icon, title and visibility values kept in fields, so the setters work before or
 * after the view exists. ViewDidAppear starts the load only if the image has no URL yet, then
 * applies the full-screen UI flags. onClick handles every tap: the first image tap only reveals
 * the header as a hint, and later image taps cycle the scale type. That scale type is kept in
 * static fields and so shared by all instances. A reload tap stores the URL as the background for
 * the last feed, and a back tap asks the listener to close.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import libs.warptec.Animation.AlphaAnimator;
import libs.warptec.Data.UserDefaults;
import libs.warptec.Interop.Reflection;
import libs.warptec.R;
import libs.warptec.Views.AsyncImageView;

public class VCImageView extends ViewController implements View.OnClickListener{

	/**
	 * Static, so a scale picked by tapping carries over to every later VCImageView; starts at
	 * CENTER_CROP to match the starting value of _scaleName.
	 */
	protected static ImageView.ScaleType _scaleType = ImageView.ScaleType.CENTER_CROP;
	/**
	 * Label shown in the title by ViewDidLoad and onClick; onClick changes it together with
	 * _scaleType so the two always match.
	 */
	protected static String _scaleName = "Center Crop";
	public VCRssItem _itemVC = null;
	protected AsyncImageView _image = null;
	protected ImageView _iconViewBack = null;
	protected ImageView _iconView = null;
	protected ImageView _iconViewReload = null;
	protected TextView _textViewTitle = null;
	/**
	 * A value of 0 is stored but never applied, in ViewDidLoad and SetBackIcon alike, so the
	 * layout's own image stays.
	 */
	protected int _iconIdBack = R.drawable.libs_vc_rss_feed_Head_IconBack;
	protected Drawable _iconDrawable = null;
	protected Drawable _iconReloadDrawable = null;
	protected String _stringTitle = "";
	protected boolean _iconViewVisible = true;
	protected boolean _iconViewBackVisible = true;
	protected boolean _iconViewReloadVisible = true;
	protected boolean _textViewTitleVisible = true;
	protected String _url;
	protected Listener _listener = null;
	/**
	 * Copied from the header's layout params in ViewDidLoad; stays 0 if that lookup or cast fails.
	 */
	protected int _headHeight = 0;
	protected View _head = null;
	// System UI visibility flags passed to setSystemUiVisibility
	private static final int kFullScreenFlags = 773;
	/**
	 * Differs from kFullScreenFlags and is applied while the header is shown, by _fadeInHeader.
	 */
	private static final int kNoFullScreenFlags = 772;
	/**
	 * Created during construction, so the header fade callbacks run on the thread that built this
	 * controller.
	 */
	protected Handler _headerHandler = new Handler();
	/**
	 * While false, onClick skips all tap handling and only runs _fadeInHeader, so a tap on a
	 * hidden header just brings it back.
	 */
	protected boolean _headerIsVisible = true;
	
	public VCImageView(Activity activity, String url) {
		super(activity);
		_url = url;
		// Read once from resources; _tapColor is flashed as the background of the tapped back area
		// and reload icon.
		_textColor = _activity.getResources().getColor(R.color.libs_cell_rss_feed_item_Description_textcolor);
		_tapColor = _activity.getResources().getColor(R.color.ActionBarFeedbackColor);
	}

	@Override
	public void LoadView(ViewControllerView contentView) {
	}
	
	@Override
	public ViewControllerView View() {
		// The default layout is picked only when no XML id was set before View() is first called.
		if (_xmlId == 0) this.InitWithXmlId(R.layout.libs_vc_image_view);
		return super.View();
	}
	
	protected int _textColor;
	
	protected View _headBackTapReceiver = null;
	protected int _tapColor = Color.BLACK;
	
	@Override
	public void ViewDidLoad() {
		// Each lookup has its own try, so a layout without one view still sets up the rest; a
		// failure for the back tap area is not even printed.
		try {
			_headBackTapReceiver = _view.findViewById(R.id.VCImageView_Head_BackTapReceiver);
			_headBackTapReceiver.setOnClickListener(this);
		} catch( Exception e ) {}
		try {
			_image = (AsyncImageView)_view.findViewById(R.id.VCImageView_Image);
			
		} catch( Exception e ) {
			e.printStackTrace();
		}
		try {
			_image.setOnClickListener(this);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		try {
			_image.setScaleType(_scaleType);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		try {
			_image.SetFastLoad(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			_image.SetAdjustHeight(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			_image.SetResizeImage(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The image starts empty; the picture comes after ViewDidAppear hands it the URL.
			_image.setImageBitmap(null);
			
		} catch( Exception e ) {
			e.printStackTrace();
		}
		try {
			_iconView = (ImageView)_view.findViewById(R.id.VCImageView_Head_Icon);
			_iconView.setVisibility(_iconViewVisible ? View.VISIBLE : View.GONE );
			if ( _iconDrawable != null )
				_iconView.setImageDrawable(_iconDrawable);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		try {
			_iconViewBack = (ImageView)_view.findViewById( R.id.VCImageView_Head_IconBack );
			// The back icon uses INVISIBLE and keeps its space in the header, unlike the icon and
			// reload views, which use GONE.
			_iconViewBack.setVisibility( _iconViewBackVisible ? View.VISIBLE : View.INVISIBLE );
			if ( _iconIdBack != 0 ) _iconViewBack.setImageResource( _iconIdBack );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		try {
			_iconViewReload = (ImageView)_view.findViewById( R.id.VCImageView_Head_Reload );
			_iconViewReload.setVisibility( _iconViewReloadVisible ? View.VISIBLE : View.GONE );
			if ( _iconReloadDrawable != null )
				_iconViewReload.setImageDrawable(_iconReloadDrawable );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		try {
			_textViewTitle = (TextView)_view.findViewById( R.id.VCImageView_Head_Title );
			_textViewTitle.setVisibility( _textViewTitleVisible ? View.VISIBLE : View.INVISIBLE );
			// Filled with the current scale name rather than _stringTitle, so a title set before
			// the view loaded is replaced here.
			if ( _textViewTitle != null )
				_textViewTitle.setText(_scaleName);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		try {
			_iconViewReload.setOnClickListener(this);
		} catch( Exception e ) {}
		try {
			_head = _view.findViewById(R.id.VCImageView_Head);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _head.getLayoutParams();
			// Catching Throwable also covers a ClassCastException when the header's params are not
			// RelativeLayout ones.
			_headHeight = lp.height;
		} catch( Throwable t ) { }
	}
	
	@Override
	public void ViewDidDisappear() {
		
	}
	
	@Override
	public void ViewDidAppear() {
		try {
			// A URL is set only when the image has none, so reappearing does not start the load
			// again.
			if ( _image.ImageUrl() == null || _image.ImageUrl().length() == 0 ) {
				_image.SetImageUrl(_url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called by name through Reflection.PerformMethod with the same flags _fadeOutHeader
		// applies.
		Reflection.PerformMethod(_view, "setSystemUiVisibility", kFullScreenFlags );
	}

	@Override
	public boolean ViewWillUnload() {
		return false;
	}
	
	/**
	 * Keeps the drawable so ViewDidLoad can apply it later, and applies it at once if the view is
	 * loaded; a failed resource lookup leaves the previous drawable in place. Returns this for
	 * chaining.
	 */
	public VCImageView SetIcon( int idResource ) {
		try {
			_iconDrawable = _activity.getResources().getDrawable(idResource);
		} catch( Exception e ) { }
		if ( _iconView != null && _iconDrawable != null )
			try {
				_iconView.setImageDrawable(_iconDrawable);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public VCImageView SetIcon( Bitmap bitmap ) {
		try {
			_iconDrawable = new BitmapDrawable(bitmap);
		} catch( Exception e ) { }
		if ( _iconView != null && _iconDrawable != null )
			try {
				_iconView.setImageDrawable(_iconDrawable);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public VCImageView SetIcon( Drawable drawable ) {
		try {
			// A null drawable is stored but not applied, so the icon view keeps whatever it
			// showed.
			_iconDrawable = drawable;
		} catch( Exception e ) { }
		if ( _iconView != null && _iconDrawable != null )
			try {
				_iconView.setImageDrawable(_iconDrawable);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public Drawable Icon() {
		return _iconDrawable;
	}
	
	public VCImageView SetBackIcon( int idResource ) {
		_iconIdBack = idResource;
		if ( _iconIdBack != 0 && _iconViewBack != null )
			try {
				_iconViewBack.setImageResource(_iconIdBack);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public int BackIcon() {
		return _iconIdBack;
	}
	
	public VCImageView SetTitle( String stringTitle ) {
		_stringTitle = stringTitle;
		// A null title is stored but leaves the text view unchanged.
		if ( _stringTitle != null && _textViewTitle != null )
			try {
				_textViewTitle.setText(_stringTitle);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public String Title() {
		return _stringTitle;
	}
	
	/**
	 * Same store-then-apply pattern as SetIcon, for the reload view.
	 */
	public VCImageView SetReloadIcon( int idResource ) {
		try {
			_iconReloadDrawable = _activity.getResources().getDrawable(idResource);
		} catch( Exception e ) { }
		if ( _iconViewReload != null && _iconReloadDrawable != null )
			try {
				_iconViewReload.setImageDrawable(_iconReloadDrawable);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public VCImageView SetReloadIcon( Bitmap bitmap ) {
		try {
			_iconReloadDrawable = new BitmapDrawable(bitmap);
		} catch( Exception e ) { }
		if ( _iconViewReload != null && _iconReloadDrawable != null )
			try {
				_iconViewReload.setImageDrawable(_iconReloadDrawable);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public VCImageView SetReloadIcon( Drawable drawable ) {
		try {
			_iconReloadDrawable = drawable;
		} catch( Exception e ) { }
		if ( _iconViewReload != null && _iconReloadDrawable != null )
			try {
				_iconViewReload.setImageDrawable(_iconReloadDrawable);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		return this;
	}
	
	public Drawable ReloadIcon() {
		return _iconReloadDrawable;
	}
	
	public VCImageView SetIconVisible( boolean iconVisible ) {
		_iconViewVisible = iconVisible;
		// The flag is stored first so ViewDidLoad applies it later; before the view loads, the
		// call on the null view throws and the stack trace is printed.
		try {
			_iconView.setVisibility( iconVisible ? View.VISIBLE : View.GONE );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return this;
	}
	
	public VCImageView SetBackIconVisible( boolean iconBackVisible ) {
		_iconViewBackVisible = iconBackVisible;
		try {
			_iconViewBack.setVisibility( iconBackVisible ? View.VISIBLE : View.INVISIBLE );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return this;
	}
	
	public VCImageView SetReloadIconVisible( boolean iconReloadVisible ) {
		_iconViewReloadVisible = iconReloadVisible;
		try {
			_iconViewReload.setVisibility( iconReloadVisible ? View.VISIBLE : View.GONE );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return this;
	}
	
	public VCImageView SetTitleVisible( boolean titleVisible ) {
		_textViewTitleVisible = titleVisible;
		try {
			_textViewTitle.setVisibility( titleVisible ? View.VISIBLE : View.INVISIBLE );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Told to close when the back area is tapped while the header is visible.
	 */
	public interface Listener {
		public void VCImageViewShouldClose();
	}
	
	protected boolean _hintGiven = false;
	/**
	 * Removes both pending runnables first so at most one fade stays queued, then fades the header
	 * out and goes back to the full-screen flags.
	 */
	protected Runnable _fadeOutHeader = new Runnable() {
		
		@Override
		public void run() {
			_headerHandler.removeCallbacks(_fadeInHeader);
			_headerHandler.removeCallbacks(_fadeOutHeader);
			new AlphaAnimator(_head, AlphaAnimator.kViewAnimationTypeDisappear).run();
			_headerIsVisible = false;
			Reflection.PerformMethod(_view, "setSystemUiVisibility", kFullScreenFlags );
		}
	};
	
	/**
	 * Shows the header at once without animation and restarts the 3000 ms fade-out timer, so the
	 * header hides 3 s after the last tap; setting _hintGiven makes later image taps change the
	 * scale.
	 */
	protected Runnable _fadeInHeader = new Runnable() {
		
		@Override
		public void run() {
			_headerHandler.removeCallbacks(_fadeInHeader);
			_headerHandler.removeCallbacks(_fadeOutHeader);
			_head.setVisibility(View.VISIBLE);
			_headerHandler.postDelayed(_fadeOutHeader, 3000);
			_headerIsVisible = true;
			_hintGiven = true;
			Reflection.PerformMethod(_view, "setSystemUiVisibility", kNoFullScreenFlags );
		}
	};
	
	@Override
	public void onClick(View v) {
		if ( _headerIsVisible ) {
			if ( v == _headBackTapReceiver ) {
				// The tap colour flashes only when a listener exists and the back icon is visible;
				// the close call is tried either way, and a null listener's exception is caught.
				if ( _listener != null && _iconViewBackVisible ) _headBackTapReceiver.setBackgroundColor(_tapColor);
				try { _listener.VCImageViewShouldClose(); } catch( Exception e ) { }
			}
			if ( v == _image ) {
				// The first image tap shows the header with a prompt and returns before any scale
				// change.
				if ( !_hintGiven ) {
					_fadeInHeader.run();
					this.SetTitle("Change scale type");
					return;
				}
				// Cycle: FIT_CENTER to CENTER_INSIDE to CENTER_CROP to FIT_CENTER, and any other
				// value becomes FIT_CENTER. From the default CENTER_CROP, the first cycling tap
				// gives Fit Center.
				if ( _scaleType == ImageView.ScaleType.FIT_CENTER ) {
					_scaleType = ImageView.ScaleType.CENTER_INSIDE;
					_scaleName = "Center Inside";
				} else if (_scaleType == ImageView.ScaleType.CENTER_INSIDE ) {
					_scaleType = ImageView.ScaleType.CENTER_CROP;
					_scaleName = "Center Crop";
				} else {
					_scaleType = ImageView.ScaleType.FIT_CENTER;
					_scaleName = "Fit Center";
				}
				_image.setScaleType(_scaleType);
				this.SetTitle(_scaleName);
			} else if ( v == _iconViewReload ) {
				_iconViewReload.setBackgroundColor(_tapColor);
				// The reload highlight is cleared after 500 ms.
				_iconViewReload.postDelayed(new Runnable() {

					@Override
					public void run() {
						_iconViewReload.setBackgroundColor(Color.TRANSPARENT);
					}
				}, 500);
				try {
					// Saves the URL under "bgimg" plus the MD5 of the last feed URL and writes it
					// out. On failure it shows the header and returns, skipping the background
					// refresh.
					VCRssDirectory._ud.SetValueForKey(_url, "bgimg" + UserDefaults.md5(VCRssFeed.VCRssFeed_LastUrl));
					VCRssDirectory._ud.Synchronize();
				} catch( Throwable t ) {
					_fadeInHeader.run(); return;
				}
				try {
					// Both the feed controller and the item controller redraw their backgrounds,
					// each in its own try so one failing does not block the other.
					this._itemVC._feedVC.UpdateBackground();
				} catch( Throwable t ) {}
				try {
					this._itemVC.UpdateBackground();
				} catch( Throwable t ) {}
			}
		}
		// Every tap ends by showing the header and restarting its timer; the early returns above
		// run _fadeInHeader themselves first.
		_fadeInHeader.run();
	}
	
	public VCImageView SetListener( Listener listener ) {
		_listener = listener;
		return this;
	}
	
	public Listener Listener() {
		return _listener;
	}

	public AsyncImageView ImageView() {
		return _image;
	}
}
