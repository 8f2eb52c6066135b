/*
 * Shows one NamedString as a title row with a text body beneath it. The constructor stores the
 * data. LoadView builds the background layers, the title, the body and a hidden progress overlay,
 * and _ViewDidLoad then puts myData.Name into the title. myData must not be null by the time
 * LoadView runs, since LoadView reads myData.String.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import libs.warptec.Data.NamedString;

public class VCRssDetails extends XmlInitViewController
{
	/**
	 * Set once in the constructor and read by LoadView and _ViewDidLoad.
	 */
	protected NamedString myData;
	
	public VCRssDetails(Activity activity, NamedString ItemData)
	{
		super(activity);
		myData = ItemData;
	}
	
	public void LoadView(ViewControllerView _contentView)
	{
		super.LoadView(_contentView);
		_view.setBackgroundColor( Color.TRANSPARENT );

		_backgroundImageView = new ImageView(_activity);
		_backgroundImageView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
		_backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		_backgroundImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		_view.addView(_backgroundImageView);
		
		_backgroundColorView = new View(_activity);
		_backgroundColorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		_backgroundColorView.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
		_view.addView(_backgroundColorView);
		
		RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,DPValue(48));
		_titleTextView= new TextView(_activity);
		// The body's BELOW rule names id 1, so the body starts under this 48dp title row.
		_titleTextView.setId(1);
		_titleTextView.setLayoutParams(lp);
		_contentView.addView(_titleTextView);
		
		lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.addRule(RelativeLayout.BELOW, 1);
		// The body fills the space under the title row.
		TextView body = new TextView(_activity);
		// The body text comes from the NamedString's String field; a null myData fails here.
		body.setText(myData.String);
		body.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
		body.setLayoutParams(lp);
		_view.addView(body);
		
		lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		_updateInProgressView= new RelativeLayout(_activity);
		// The ARGB alpha of 0x80 makes the overlay about half-transparent black; it and its
		// spinner start GONE.
		_updateInProgressView.setBackgroundColor( 0x80000000 );
		_updateInProgressView.setLayoutParams(lp);
		_updateInProgressView.setVisibility(View.GONE);
		_view.addView(_updateInProgressView);
		
		lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		_updateInProgressView_ActivityIndicator = new ProgressBar(_activity,null,android.R.attr.progressBarStyleLarge);
		_updateInProgressView_ActivityIndicator.setVisibility(View.GONE);
		_updateInProgressView_ActivityIndicator.setLayoutParams(lp);
		((RelativeLayout)_updateInProgressView).addView(_updateInProgressView_ActivityIndicator);
	}
	
	/**
	 * It writes to _titleTextView, so it needs LoadView to have run first.
	 */
	@Override
	public void _ViewDidLoad()
	{
		// The title row shows the NamedString's name instead of the controller's title.
		_titleTextView.setText(myData.Name);
	}
}
