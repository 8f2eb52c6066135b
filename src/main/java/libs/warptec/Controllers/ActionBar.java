/*
 * Builds a horizontal bar view holding a back-navigation hint, an icon, a title and a
 * right-aligned container for extra items, and reports taps on the bar to a Close listener. The
 * views are either created in LoadView and then found again in ViewDidLoad, or adopted from an
 * existing hierarchy through InitWithRootView. Both paths find them by the same ids and take the
 * height from R.dimen.ActionBar_Height. Both also bind the BackgroundOption and the item's icon
 * option to the views and register the click handler. Margin, colour and icon setters store values
 * that the layout code reads, and some of them also update live views that already exist.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import libs.warptec.Animation.TouchFeedback;
import libs.warptec.Helpers.BackgroundOption;
import libs.warptec.Helpers.BitmapOption;
import libs.warptec.R;

public class ActionBar extends ViewController implements View.OnClickListener{
	// Create an interface for a Listener
	public interface Close{	// Everytime there's a CLOSE-Event...
		/**
		 * Called after the touch feedback whenever the bar is tapped.
		 */
		void CloseActionBar(ActionBar actionBar);	// ...let's react somehow on the ActionBar-Close-event...
	}
	
	private ImageView _icon = null;
	private TextView _text = null;
	/**
	 * Size in dp used for the bar height and the square icon box while LoadView builds them.
	 */
	private int _height = 48;
	/**
	 * Holds the bar's background and applies it to the view once setView is called in ViewDidLoad
	 * or InitWithRootView.
	 */
	private BackgroundOption _bg = new BackgroundOption();
	
	
	private int _iconMarginLeft = 10;
	private int _textMarginLeft = 10;
	private int _textColor = Color.BLACK;
	
	private LinearLayout _itemsRightSide = null;
	public LinearLayout ItemsRightSide(){return _itemsRightSide;}
	
	private Close _listener = null;
	private ImageView _backNavigationHint = null;
	
	private int _feedbackColor = 0;
	private int _backgroundColor = 0;
	
	public ActionBar(Activity activity){
		super(activity);
		
		// The icon option must exist before ViewDidLoad or InitWithRootView binds it to the icon
		// view.
		Item().IconOption = new BitmapOption();
		
		// Default tap highlight, replaceable through SetFeedbackColor before the next tap.
		_feedbackColor = _activity.getResources().getColor(R.color.libs_Selection);
	}
	
	
	@Override public void LoadView(ViewControllerView _contentView){
		// The bar spans the parent's width and is _height dp tall. ViewDidLoad then replaces the
		// height with R.dimen.ActionBar_Height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DPValue(_height));
		_contentView.setLayoutParams(lp);
		
		// ActionBack-Navigation
		
		RelativeLayout.LayoutParams lpHint = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpHint.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpHint.addRule(RelativeLayout.CENTER_VERTICAL);
		// A negative margin pulls the hint 2 dp past the bar's left edge.
		lpHint.leftMargin = DPValue(-2);
		
		_backNavigationHint = new ImageView(_activity);
		_backNavigationHint.setScaleType(ImageView.ScaleType.CENTER);
		_backNavigationHint.setId(R.id.ActionBar_BackNavigationHint);
		_backNavigationHint.setLayoutParams(lpHint);
		_backNavigationHint.setImageDrawable(_activity.getResources().getDrawable(R.drawable.action_back_light));
		_contentView.addView(_backNavigationHint);
		
		// ICON
		
		RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(DPValue(_height),DPValue(_height));
		lpIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpIcon.addRule(RelativeLayout.CENTER_VERTICAL);
		lpIcon.leftMargin = DPValue(_iconMarginLeft);
		
		_icon = new ImageView(_activity);
		_icon.setScaleType(ImageView.ScaleType.CENTER);
		_icon.setId(R.id.ActionBar_Icon);
		_icon.setLayoutParams(lpIcon);
		_contentView.addView(_icon);
		
		// TEXT
		
		RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DPValue(_height));
		// Anchored to the icon's id, so moving the icon through SetIconMarginLeft shifts the title
		// as well.
		lpText.addRule(RelativeLayout.RIGHT_OF, R.id.ActionBar_Icon);
		lpText.addRule(RelativeLayout.CENTER_VERTICAL);
		lpText.leftMargin = DPValue(_textMarginLeft);
		
		_text = new TextView(_activity);
		_text.setGravity(Gravity.CENTER);
		_text.setTextColor(_textColor);
		_text.setId(R.id.ActionBar_Text);
		_text.setLayoutParams(lpText);
		_contentView.addView(_text);
		
		// Items-Right-Side
		
		RelativeLayout.LayoutParams lpRightSide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpRightSide.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpRightSide.addRule(RelativeLayout.CENTER_VERTICAL);
		
		_itemsRightSide = new LinearLayout(_activity);
		_itemsRightSide.setOrientation(LinearLayout.HORIZONTAL);
		_itemsRightSide.setLayoutParams(lpRightSide);
		_itemsRightSide.setId(R.id.ActionBar_ItemsRightSide);
		_contentView.addView(_itemsRightSide);
	}
	
	@Override public void ViewDidLoad(){
		// Looks the views up again by id, so the fields point at whatever views the loaded
		// hierarchy holds under these ids.
		_icon = (ImageView)_view.findViewById(R.id.ActionBar_Icon);
		_text = (TextView)_view.findViewById(R.id.ActionBar_Text);
		_text.setText(Item().Title);
		
		_itemsRightSide = (LinearLayout)_view.findViewById(R.id.ActionBar_ItemsRightSide);
		
		// READ SIZE
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_view.getLayoutParams();
		lp.height = _activity.getResources().getDimensionPixelSize(R.dimen.ActionBar_Height);
		_view.setLayoutParams(lp);
		
		// CONNECT BACKGROUND-OPTION AND ICON-OPTION
		
		_bg.setView(_view);
		_item.IconOption.setView(_icon);
		
		// SET CLICK
		
		_view.setOnClickListener(this);
	}
	
	/**
	 * Adopts an already built hierarchy as the bar's view instead of running LoadView, and returns
	 * this for chaining. Each lookup is guarded, so a missing id leaves only that field null. The
	 * title colour is applied here because the LoadView code that normally sets it does not run.
	 */
	public ActionBar InitWithRootView(ViewControllerView rootView){
		_view = rootView;
		
		// HINT
		
		try{_backNavigationHint = (ImageView)_view.findViewById(R.id.ActionBar_BackNavigationHint);
			}catch(Exception e){}
		
		// ICON
		
		try{_icon = (ImageView)_view.findViewById(R.id.ActionBar_Icon);
			}catch(Exception e){}
		
		// TEXT
		
		try{_text = (TextView)_view.findViewById(R.id.ActionBar_Text);
			_text.setText(Item().Title);
			_text.setTextColor(_textColor);
		}catch(Exception e){}
		
		// ITEMS RIGHT SIDE
		
		try{_itemsRightSide = (LinearLayout)_view.findViewById(R.id.ActionBar_ItemsRightSide);
			}catch(Exception e){}
		
		// READ SIZE
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_view.getLayoutParams();
		// The root's existing layout params must be RelativeLayout.LayoutParams, otherwise this
		// unguarded cast throws out of the method.
		lp.height = _activity.getResources().getDimensionPixelSize(R.dimen.ActionBar_Height);
		_view.setLayoutParams(lp);
		
		// CONNECT BACKGROUND-OPTION AND ICON-OPTION
		
		_bg.setView(_view);
		try{_item.IconOption.setView(_icon);
		}catch(Exception e){}
		
		// SET CLICK
		
		_view.setOnClickListener(this);
		
		return this;
	}
	
	
	@Override public void ViewDidAppear(){
		
	}
	@Override public void ViewDidDisappear(){
		
	}
	@Override public boolean ViewWillUnload(){
		return false;
	}
	
	public void SetBackgroundColor(int HexColor){_backgroundColor = HexColor;_bg.setBackgroundColor(HexColor);}
	public void SetBackgroundResId(int ResId){_bg.setBackgroundResource(ResId);}
	public void SetBackgroundDrawable(Drawable drawable){_bg.setBackgroundDrawable(drawable);}
	
	public int BackgroundColor(){return _bg.BackgroundColor();}
	public int BackgroundResId(){return _bg.BackgroundResource();}
	public Drawable BackgroundDrawable(){return _bg.BackgroundDrawable();}
	
	/**
	 * Stores the margin for LoadView and applies it at once if the icon exists. Before loading,
	 * the null icon throws inside the try and only the stored value changes. For example,
	 * SetIconMarginLeft(16) before loading gives the icon a DPValue(16) margin when LoadView runs.
	 */
	public void SetIconMarginLeft(int LeftMargin){
		_iconMarginLeft = LeftMargin;
		
		try{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_icon.getLayoutParams();
			lp.leftMargin = DPValue(_iconMarginLeft);
			_icon.setLayoutParams(lp);
		}catch(Exception e){}
	}
	/**
	 * Same pattern for the title's gap to the right of the icon.
	 */
	public void SetTextMarginLeft(int LeftMargin){
		_textMarginLeft = LeftMargin;
		
		try{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_text.getLayoutParams();
			lp.leftMargin = DPValue(_textMarginLeft);
			_text.setLayoutParams(lp);
		}catch(Exception e){}
	}
	
	public int IconMarginLeft(){return _iconMarginLeft;}
	public int TextMarginLeft(){return _textMarginLeft;}
	
	
	
	public ImageView Icon(){return _icon;}
	/**
	 * Re-reads the item title after it changes; this needs a loaded or adopted text view.
	 */
	public void UpdateText(){_text.setText(Item().Title);}
	
	// access the Bitmap
	
	public void SetIconBitmap(Bitmap bitmap){_item.IconOption.setBitmap(bitmap);}
	public void SetIconDrawable(Drawable drawable){_item.IconOption.setDrawable(drawable);}
	public void SetIconResource(int resId){_item.IconOption.setResource(resId);}
	
	public Bitmap IconBitmap(){return _item.IconOption.Bitmap();}
	public Drawable IconDrawable(){return _item.IconOption.Drawable();}
	public int IconResource(){return _item.IconOption.Resource();}
	
	@Override public void onClick(View vw){
		// Feedback and listener are guarded separately, so a failing feedback still reaches the
		// listener. With no listener set, a tap only shows the feedback.
		try{new TouchFeedback(vw, _feedbackColor, _bg);}catch(Exception e){}
		try{_listener.CloseActionBar(this);}catch(Exception e){}
	}
	
	// LISTENER
	public void SetCloseListener(Close listener){_listener = listener;}
	public Close CloseListener(){return _listener;}
	
	/**
	 * True selects the light arrow and false the dark one, so SetBackNavigationDarkColor(false)
	 * has the same effect as this method with true.
	 */
	public void SetBackNavigationLightColor(boolean flag){
		try{
			if(flag){_backNavigationHint.setImageDrawable(_activity.getResources().getDrawable(R.drawable.action_back_light));
			}else{_backNavigationHint.setImageDrawable(_activity.getResources().getDrawable(R.drawable.action_back_dark));}
		}catch(Exception e){}
	}
	public void SetBackNavigationDarkColor(boolean flag){
		try{
			if(flag){_backNavigationHint.setImageDrawable(_activity.getResources().getDrawable(R.drawable.action_back_dark));
			}else{_backNavigationHint.setImageDrawable(_activity.getResources().getDrawable(R.drawable.action_back_light));}
		}catch(Exception e){}
	}
	/**
	 * Does nothing before the hint view exists, because the null field throws inside the try.
	 */
	public void SetBackNavigationVisible(boolean flag){
		try{
			if(flag){_backNavigationHint.setVisibility(View.VISIBLE);
			}else{_backNavigationHint.setVisibility(View.GONE);}
		}catch(Exception e){}
	}
	
	
	
	
	// HELPER
	public void SetTextColor(int color){
		// Only stored here; it reaches the title when LoadView or InitWithRootView next sets up
		// the text view, not an already shown one.
		_textColor = color;
	}
	public int TextColor(){return _textColor;}
	
	
	
	/**
	 * Read by the next tap's TouchFeedback.
	 */
	public void SetFeedbackColor(int color){
		_feedbackColor = color;
	}
	public int FeedbackColor(){return _feedbackColor;}
	
	
}
