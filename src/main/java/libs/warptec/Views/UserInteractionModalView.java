/*
 * Serves as a base for modal overlay views, whether inflated from XML or built in code, and runs a
 * fixed lifecycle for them. onFinishInflate marks the view loaded, calls ViewDidLoad and wires the
 * two buttons. onAttachedToWindow loads the symbol font from the activity's assets and runs
 * LoadView and ViewDidLoad if inflation did not. It then paints a gradient from the style info,
 * styles the shared title, back and button children, and calls ViewDidAppear. Each dismissal path
 * asks ViewShouldDisappear first and then notifies the Listener. A Handler-driven timer calls
 * UpdateTimerFired at a set interval until it is stopped.
 */
package libs.warptec.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import libs.warptec.Controllers.ViewController;
import libs.warptec.Helpers.DrawableMaker;
import libs.warptec.Parsers.WColor;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public abstract class UserInteractionModalView extends RelativeLayout
implements android.view.View.OnClickListener {
	
	private String _titleString = "";
	protected Typeface typefaceWarptecSymbols = null;
	public Listener ModalViewListener = null;
	
	public interface Listener {
		void DismissUserInteractionModalView(UserInteractionModalView aUserInteractionModalView);
		void ReadDataFromModalView(UserInteractionModalView aUserInteractionModalView);
	}
	
	protected WXmlAppInitInfo _styleInfo = null;
	/**
	 * Gradient end colors, derived in SetStyleInfo. Until then the background fades from
	 * transparent to opaque black.
	 */
	protected int TopColor = 0x00000000;
	protected boolean _returnValueAvailable = false;
	protected int BottomColor = 0xff000000;
	protected Activity _activity = null;
	
    public UserInteractionModalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Keeps the loaded state if it is already 1, otherwise marks the view as not yet loaded.
        if(__loadState != 1)
        	__loadState = 0;
    }
    
    public UserInteractionModalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(__loadState != 1)
        	__loadState = 0;
    }

    public UserInteractionModalView(Context context) {
        super(context);
        if(__loadState != 1)
        	__loadState = 0;
    }
    
    /**
     * 0 means not loaded and 1 means loaded. It keeps ViewDidLoad to a single run whether the view
     * came from inflation or from LoadView.
     */
    protected int __loadState;
    
    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	__loadState = 1;
    	try {
    		ViewDidLoad();
    	}
    	catch(Exception e) {
			Log.e(this.getClass()+"", "EXC in ViewDidLoad");
			e.printStackTrace();
		}
    	try{ButtonDismiss().setOnClickListener(this);}
    	catch(Exception e){}
    	try{ButtonUseAndDismiss().setOnClickListener(this);}
    	catch(Exception e){}
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// A click listener on the root makes the whole overlay clickable, so taps do not fall
    	// through to views beneath. onClick ignores any view other than the two buttons.
    	setOnClickListener(this);
    	
    	try {
	    	// Needs _activity set before attachment; otherwise the error is logged and the
	    	// typeface stays null for subclasses.
	    	typefaceWarptecSymbols = Typeface.createFromAsset(
		    _activity.getAssets(),
		    "fonts/warptec_symbols.ttf");
		}
		catch(Exception exc) {
			Log.e(this.getClass()+"", "EXC");
			exc.printStackTrace();
		}
    	
    	if(__loadState == 0) {
    		LoadView();
        	__loadState = 1;
        	try {
        		ViewDidLoad();
        	}
        	catch(Exception e) {
    			Log.e(this.getClass()+"", "EXC in ViewDidLoad");
    			e.printStackTrace();
    		}
        	try{ButtonDismiss().setOnClickListener(this);}
        	catch(Exception e){}
        	try{ButtonUseAndDismiss().setOnClickListener(this);}
        	catch(Exception e){}
    	}
    	
		try {
			// Uses TopColor and BottomColor, so SetStyleInfo has to be called before attachment to
			// take effect.
			this.setBackgroundDrawable(DrawableMaker.MakeVerticalGradient(TopColor, BottomColor));
		}
		catch(Exception e) {
			Log.e(this.getClass()+"", "EXC in OnAttachedToWindow");
			e.printStackTrace();
		}
    	
		try {
    		// UIMV_BackButton
	    	TextView tv = this.BackIndicatorView();
	    	tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
	    	tv.setText(" L");
			tv.setTypeface(typefaceWarptecSymbols);
			tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 29.0f);
    	}
    	catch(Exception e) {}
		
		try {
    		// UIMV_TitleTextView
	    	TextView tv = this.TitleView();
	    	tv.setPadding(ViewController.DPValue(30), 0, 0, 0);
	    	tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);
	    	tv.setText(_titleString);
	    	tv.setBackgroundColor(_styleInfo._controllerColorBg.ToIntColor());
	    	tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
    	}
    	catch(Exception e) {}
		
		try{    		
			// UIMV_UseAndDismiss
			TextView tv = (TextView)this.ButtonUseAndDismiss();
			this.ConfigureWarptecSymbolsButton(tv, 45.0f);
    		tv.setText("Y");
    		WColor clr = _styleInfo._controllerColorText.Copy();
    		// The button is dimmed to half alpha while no return value is available, matching the
    		// guard in onClick.
    		clr.Alpha = HasReturnValueAvailable() ? 0xFF : 0x80;
    		tv.setTextColor(clr.ToIntColor());
		}catch(Exception e){}
		
		try{((TextView)this.findViewById(R.id.Text1)).setTextColor(_styleInfo._controllerColorText.ToIntColor());}catch(Exception e){}
		try{((TextView)this.findViewById(R.id.Text2)).setTextColor(_styleInfo._controllerColorText.ToIntColor());}catch(Exception e){}
    	
		try {
			// Runs last, so subclasses see the font loaded and the base styling already applied.
			ViewDidAppear();
		}
		catch(Exception e) {
			Log.e(this.getClass()+"", "EXC in ViewDidAppear");
			e.printStackTrace();
		}
    }
    
    protected abstract void ViewDidLoad();
    
    protected abstract void LoadView();
    
    protected abstract void ViewDidAppear();
    
    protected abstract boolean ViewShouldDisappear();
    
    public void DismissModalView() {
    	try{
	    	// The subclass can veto dismissal by returning false. A missing listener is logged and
	    	// leaves the view in place.
	    	if(ViewShouldDisappear()) {
	    		try {
	    			ModalViewListener.DismissUserInteractionModalView(this);
	    		}
	    		catch(Exception e) {
	    			Log.e(this.getClass()+"", "EXC in DismissModalView");
	    			e.printStackTrace();
	    		}
	    	}
    	} catch(Exception e) {}
	}
    
    public void onClick(View view) {
    	try {
    		// Use-and-dismiss is honored only once a return value exists. Data is read before the
    		// dismiss notice, so the listener reads it while the view is still shown.
    		if(_returnValueAvailable && view == this.ButtonUseAndDismiss()) {
	    		if(ViewShouldDisappear()) {
	    			try {
	    				ModalViewListener.ReadDataFromModalView(this);
	    				ModalViewListener.DismissUserInteractionModalView(this);
	    			}
		    		catch(Exception e) {
		    			Log.e(this.getClass()+"", "EXC in OnClick");
		    			e.printStackTrace();
		    		}
	    		} 
	    	}
	    	else if(view == this.ButtonDismiss()) {
	    		if(ViewShouldDisappear()) {
	    			try {
	    				ModalViewListener.DismissUserInteractionModalView(this);
	    			}
		    		catch(Exception e) {
		    			Log.e(this.getClass()+"", "EXC in OnClick");
		    			e.printStackTrace();
		    		}
	    		}
	    	}
    	} catch(Exception e) {
    		Log.e(this.getClass()+"", "EXC in OnClick");
			e.printStackTrace();
    	}
	}
    
    protected abstract View ButtonDismiss();
    
    protected abstract View ButtonUseAndDismiss();
    
    public void SetStyleInfo(WXmlAppInitInfo styleInfo) {
		_styleInfo = styleInfo;
		if(_styleInfo != null) {
			WColor clr = new WColor(_styleInfo._controllerColorBg);
			// Example: a background of (200,100,40) gives a top color of alpha 153, about 60%,
			// with the same RGB, and an opaque bottom color of (50,25,10), each channel divided by
			// 4 with integer division.
			clr.Alpha = 153;
			TopColor = clr.ToIntColor();
			clr.Red /= 4;
			clr.Green /= 4;
			clr.Blue /= 4;
			clr.Alpha = 0xff;
			BottomColor = clr.ToIntColor();
		}
	}
	
	public WXmlAppInitInfo StyleInfo() {
		return this._styleInfo;
	}
	
	public void SetActivity(Activity activity) {
		_activity = activity;
	}
	
	public ImageView LargeImageView() {
		try{return (ImageView)findViewById(R.id.UserInteractionModalView_LargeImageView);}catch(Exception e) {return null;}
	}
	
	public TextView BackIndicatorView() {
		try{return (TextView)findViewById(R.id.UserInteractionModalView_BackIndicatorView);}catch(Exception e) {return null;}
	}
	
	public TextView TitleView() {
		try{return (TextView)findViewById(R.id.UserInteractionModalView_TitleTextView);}catch(Exception e) {return null;}
	}
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the view, normally the
	 * UI thread, so ticks run there.
	 */
	protected Handler UpdateHandler = new Handler();
	protected int PerformUpdatesDelay = 0;
	protected Runnable UpdateRunnable;
	
	protected abstract void UpdateTimerFired();
	
	{
		UpdateRunnable = new Runnable() {
			public void run() {
				// Clearing any pending post first means a direct run() call, as in
				// StartPeriodicUpdates, never leaves two posts queued.
				UpdateHandler.removeCallbacks(this);
				if(PerformUpdatesDelay > 0) {
					try {
						UpdateTimerFired();
					}
					catch(Exception e) {
						Log.e(this.getClass()+"", "EXC while UpdateTimerFired()");
						e.printStackTrace();
					}
					
					// The delay is checked again after the callback, because UpdateTimerFired may
					// itself call StopPeriodicUpdates.
					if(PerformUpdatesDelay > 0) {
						UpdateHandler.postDelayed(this, PerformUpdatesDelay);
					}
				}
			}
		};
	}
	
	protected void StartPeriodicUpdates(int delayMS) {
		this.PerformUpdatesDelay = delayMS;
		// The first tick runs synchronously on the caller's thread, and later ticks follow every
		// delayMS. Calling again just resets the delay without duplicating posts.
		this.UpdateRunnable.run();
	}
	
	protected void StopPeriodicUpdates() {
		// Zeroing the delay also stops a tick that is already running from posting itself again.
		this.PerformUpdatesDelay = 0;
		this.UpdateHandler.removeCallbacks(this.UpdateRunnable);
	}
	
	public void SetTitleString(String newTitleString) {
		this._titleString = newTitleString;
	}
	
	public String TitleString() {
		return this._titleString;
	}
	
	public void ConfigureWarptecSymbolsButton(TextView tv, float fontSize) {
		try {
	    	tv.setTextColor(_styleInfo._controllerColorText.ToIntColor());
			tv.setTypeface(typefaceWarptecSymbols);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}catch(Exception e){}
	}
	
	protected void SetHasReturnValue(boolean valueAvailable) {
		// The button color is only recomputed when the flag actually changes. A missing style or
		// button is ignored.
		if(_returnValueAvailable != valueAvailable) {
			_returnValueAvailable = valueAvailable;
			
			// set color for the use and dismiss button
			try {
				WColor clr = _styleInfo._controllerColorText.Copy();
	    		clr.Alpha = _returnValueAvailable ? 0xFF : 0x80;
	    		((TextView)ButtonUseAndDismiss()).setTextColor(clr.ToIntColor());
			} 
			catch(Exception exc){}
		}
	}
	
	protected boolean HasReturnValueAvailable() {
		return _returnValueAvailable;
	}
	
}
