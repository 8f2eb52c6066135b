/*
 * Shows a web homepage inside one page of the pager, together with a navigation title and a menu
 * button. The constructor loads the layout. Once the view is loaded, ViewDidLoad wires the menu
 * button to the activity's shared menu helper and loads the page into the WebView, and each
 * ViewDidAppear call sets the title text.
 */
package com.huawei.onlineradio;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import libs.warptec.Controllers.ViewController;
import libs.warptec.Controllers.ViewControllerView;

/**
 * Needs RadioPlayerActivity.shared to be set when the view loads, since ViewDidLoad reads its
 * _menuHelper.
 */
public class VCHomepage extends ViewController
{
	//-------------------------------------------------------------------------------------------------------------
	public VCHomepage(Activity A)
	{
		// The layout must contain Nav_MenuButton, Nav_Title and VCPlaylist_Web. A missing button
		// or web view makes ViewDidLoad throw, while a missing title is swallowed in
		// ViewDidAppear.
		super(A);
		
		// load the layout
		this.InitWithXmlId(R.layout.vc_homepage);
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
		
		// get the webview and load the homepage
		this._web = (WebView)this._view.findViewById(R.id.VCPlaylist_Web);
		this._web.loadUrl("http://www.radio.example");
		this._web.getSettings().setJavaScriptEnabled(true);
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
			((TextView)this._view.findViewById(R.id.Nav_Title)).setText("HOMEPAGE");
		}
		catch (Throwable e)
		{
		}
	}
	//-------------------------------------------------------------------------------------------------------------			
	@Override
	public boolean ViewWillUnload() 
	{		
		// Always false; nothing is released here before unload.
		return false;
	}
	//-------------------------------------------------------------------------------------------------------------		
	
	
	//-------------------------------------------------------------------------------------------------------------
	protected WebView _web = null;
	//-------------------------------------------------------------------------------------------------------------	
}
