/*
 * Builds one tab-bar button from a WXmlAppInitInfo: a 28 dp icon above a small white title, with
 * an optional full-size background view behind both. The icon comes from DrawableCache under its
 * URL. On a cache miss, DataBundle downloads it and the download callback decodes it, caches it
 * and posts it to the icon view. A tap asks the init info for its view controller and starts the
 * activity from that controller's intent, showing a toast when any of those steps throws.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import libs.warptec.Data.DataBundle;
import libs.warptec.Data.DrawableCache;
import libs.warptec.Parsers.WXmlAppInitInfo;

public class CellTabBarButton extends ViewController implements View.OnClickListener, DataBundle.DownloadListener{
	private static final boolean CellTabBarButtonDebug = false;
	private static final int iIdBackgroundView = 30;
	
	private Drawable 
		_iconDrawable = null;
	private ImageView
		_iconView = null;
	private TextView
		_labelView = null;
	private final WXmlAppInitInfo _xmlAppInitInfo;
	
	public CellTabBarButton(Activity activity, WXmlAppInitInfo controllerInfo){
		super(activity);
		_xmlAppInitInfo = controllerInfo;
	}
	
	@Override public void LoadView(ViewControllerView _contentView){
		_view.setOnClickListener(this);
		
		// ICON ------------------------------------------------------------------------------
		
		int iconSize = DPValue(28);
		
		RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(iconSize, iconSize);
		lpIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpIcon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpIcon.topMargin = DPValue(2);
		
		_iconView = new ImageView(_activity);
		_iconView.setLayoutParams(lpIcon);
		_iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// LABEL -----------------------------------------------------------------------------
		
		_labelView = new TextView(_activity);
		
		RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DPValue(18));
		lpLabel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpLabel.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The label begins 28 dp from the top while the icon spans 2 to 30 dp, so the two overlap
		// by 2 dp.
		lpLabel.topMargin = iconSize;
		
		_labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		_labelView.setTextColor(Color.WHITE);
		_labelView.setGravity(Gravity.CENTER);
		_labelView.setText(_xmlAppInitInfo._strTitle);
		_labelView.setLayoutParams(lpLabel);
		
		// ADD ------------------------------------------------------------------------------
		
		_view.addView(_iconView);
		_view.addView(_labelView);
		
		// Icon ------------------------------------------------------------------------------
		
		try{
			// The cache is keyed by the icon URL, the same key the download callback stores under.
			_iconDrawable = DrawableCache.DrawableForKey(_xmlAppInitInfo._controllerUrlIcon);
		}catch(Throwable t){}
		
		
		if(_iconDrawable == null){
			// This button is the listener, so the icon arrives through
			// DownloadCompletedForUrl_Threaded.
			DataBundle.SharedDataBundle().DownloadBundleFileFromUrl(_xmlAppInitInfo._controllerUrlIcon, this);
		}else{
			_iconView.setImageDrawable(_iconDrawable);
		}
		
	}
	@Override public void ViewDidLoad(){
		// Attaches a background view that was set before loading. The parent check keeps an
		// already attached view from being added twice.
		if(backgroundView != null && backgroundView.getParent() == null){
			_view.addView(backgroundView, 0);
		}
	}
	@Override public void ViewDidDisappear(){
		
	}
	@Override public void ViewDidAppear(){
		
	}
	@Override public boolean ViewWillUnload(){
		return true;
	}
	
	// interface OnClickListener
	@Override public void onClick(View v){
		// A throw from building the controller, making its intent or starting the activity lands
		// in the catch below.
		try{
			// ViewController erzeugen
			
			XmlInitViewController xivc = 
					_xmlAppInitInfo.MakeViewController(_activity);
			
			
			Intent intent = xivc.IntentForPresentingControllerWithActivity();
			
			// ViewController anzeigen
			
			_activity.startActivity(intent);
			
		}catch(Throwable t){
			t.printStackTrace();
			
			// The toast text says, in German, that this element is currently not enabled.
			Toast.makeText(_activity, "Dieses Element ist derzeit nicht aktiviert.", Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	// interface DownloadListener
	@Override public void DownloadCompletedForUrl_Threaded(String url, byte[] data){
		try{
			// The cache is checked first, so a URL already decoded by an earlier call is not
			// decoded again.
			this._iconDrawable = DrawableCache.DrawableForKey(url);
			
			try{
				if(_iconDrawable == null){
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					_iconDrawable = new BitmapDrawable(bitmap);
					// Stored under the URL so that later LoadView lookups hit the cache.
					DrawableCache.AddDrawableForKey(_iconDrawable, url);
				}
			}catch(Throwable t){}
			
			// The view is set inside a runnable posted to DrawableCache.Handler, with its own
			// guard so that a failure there is dropped.
			DrawableCache.Handler.post(new Runnable(){@Override public void run(){try{
				
				_iconView.setImageDrawable(_iconDrawable);
				
			}catch(Throwable t2){}}});
			
		}catch(Throwable t){}
	}
	
	private View 
		backgroundView = null;
	/**
	 * Removes any previous background view and stretches the new one to fill the button. It is
	 * inserted at index 0 so it draws behind the icon and label. Passing null only removes the old
	 * view.
	 */
	public void SetBackgroundView(View bgView){
		
		if(backgroundView != null){try{
			_view.removeView(backgroundView);
		}catch(Exception e){}}
		
		backgroundView = bgView;
		
		if(backgroundView != null){
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			backgroundView.setLayoutParams(lp);
			
			_view.addView(bgView, 0);
		}
	}
	
}
