/*
 * Shows the imprint page with a navigation title, a menu button and a privacy button. ViewDidLoad
 * wires the menu button to the activity's shared menu helper and makes this controller the privacy
 * button's listener. Each click on that button calls TOS_TIR_Activity.optIn with a new Apptimizr
 * built on the application context. Each ViewDidAppear call sets the title and swallows any error.
 */
package com.huawei.onlineradio;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import libs.warptec.Apptimizr.Apptimizr;
import libs.warptec.Apptimizr.TOS_TIR_Activity;
import libs.warptec.Controllers.ViewController;
import libs.warptec.Controllers.ViewControllerView;

/**
 * Listens only to Nav_PrivacyButton, so onClick does not check which view was clicked.
 */
public class VCImprint extends ViewController implements View.OnClickListener
{
	//-------------------------------------------------------------------------------------------------------------
	public VCImprint(Activity A)
	{
		// The layout must hold Nav_MenuButton and Nav_PrivacyButton, since ViewDidLoad calls
		// setOnClickListener on each lookup without a null check. Failed lookups of Nav_Title or
		// TVImprint in ViewDidAppear are caught.
		super(A);
		
		// load the layout
		this.InitWithXmlId(R.layout.vc_imprint);
	}
	//-------------------------------------------------------------------------------------------------------------
	
	
	//-------------------------------------------------------------------------------------------------------------
	@Override
	public void LoadView(ViewControllerView _contentView) 
	{		
		// We won't reuse a different content view
	}
	//-------------------------------------------------------------------------------------------------------------		
	@Override
	public void ViewDidLoad() 
	{
		// set menu btn
		this._view.findViewById(R.id.Nav_MenuButton).setOnClickListener(RadioPlayerActivity.shared._menuHelper);
		
		// set privacy btn
		this._view.findViewById(R.id.Nav_PrivacyButton).setOnClickListener(this);
	}
	//-------------------------------------------------------------------------------------------------------------		
	@Override
	public void ViewDidDisappear() 
	{
		
	}
	//-------------------------------------------------------------------------------------------------------------		
	@Override
	public void ViewDidAppear() 
	{
		// set title
		try
		{
			// Set title
			((TextView)this._view.findViewById(R.id.Nav_Title)).setText("Impressum");
			
			// Get the imprint TextView
			TextView tvImprint = (TextView)this._view.findViewById(R.id.TVImprint);
			
			if ((Build.VERSION.RELEASE.startsWith("1.") || (Build.VERSION.RELEASE.startsWith("2.")) || (Build.VERSION.RELEASE.startsWith("3."))))
			{
			}
			else
			{
			}
		}
		catch (Throwable e)
		{
		}
	}
	//-------------------------------------------------------------------------------------------------------------			
	@Override
	public boolean ViewWillUnload() 
	{			
		// Always false, with no cleanup before unload.
		return false;
	}
	//-------------------------------------------------------------------------------------------------------------		

	
	@Override
	public void onClick(View v) 
	{
		// Open the privacy opt-in
		TOS_TIR_Activity.optIn(this._activity, new Apptimizr(this._activity.getApplicationContext()));
	}
}
