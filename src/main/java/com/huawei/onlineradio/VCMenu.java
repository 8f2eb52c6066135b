/*
 * Drives the side menu: each of the five rows gets this class as its click listener. A tap swaps
 * the page at index 2 of the shared page controller for a new player or imprint controller, or it
 * starts an external VIEW intent. SetActiveMenuItem moves the highlight and keeps _ActiveMenuItem
 * on the highlighted row. ViewDidLoad must run before any click, since it fills the row fields and
 * makes Stream the first active row.
 */
package com.huawei.onlineradio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import libs.warptec.Controllers.HorizontalPageController;
import libs.warptec.Controllers.ViewController;
import libs.warptec.Controllers.ViewControllerView;

public class VCMenu extends ViewController implements View.OnClickListener
{	
	/**
	 * Icon drawable per row view id. It is built on the first SetActiveMenuItem call and is
	 * static, so all instances share it.
	 */
	private static HashMap<Integer, Integer> kActiveIcons = null;
	private static HashMap<Integer, Integer> kNormalIcons = null;
	
	/**
	 * The highlighted row. SetActiveMenuItem skips a row equal to it, and onClick treats a tap on
	 * it as close-only.
	 */
	private RelativeLayout _ActiveMenuItem = null;
	
	private RelativeLayout _Stream = null;
	private RelativeLayout _Playlist = null;
	private RelativeLayout _Ascend = null;
	private RelativeLayout _Facebook = null;
	private RelativeLayout _Impressum = null;
	
	
	public VCMenu(Activity A)
	{
		super(A);
		this.InitWithXmlId(R.layout.vc_menu);
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {

	}

	@Override
	public void ViewDidLoad() {
		_Stream = (RelativeLayout)_view.findViewById(R.id.VCMenu_Stream);
		_Playlist = (RelativeLayout)_view.findViewById(R.id.VCMenu_Playlist);
		_Ascend = (RelativeLayout)_view.findViewById(R.id.VCMenu_Ascend);
		_Facebook = (RelativeLayout)_view.findViewById(R.id.VCMenu_Facebook);
		_Impressum = (RelativeLayout)_view.findViewById(R.id.VCMenu_Impressum);

		// Each binding has its own try, so a row missing from the layout (a null field) does not
		// stop the later rows from getting the listener.
		try { _Stream.setOnClickListener(this); } catch(Throwable e) { }
		try { _Playlist.setOnClickListener(this); } catch(Throwable e) { }
		try { _Ascend.setOnClickListener(this); } catch(Throwable e) { }
		try { _Facebook.setOnClickListener(this); } catch(Throwable e) { }
		try { _Impressum.setOnClickListener(this); } catch(Throwable e) { }
		
		// Only the field is set here and no view is restyled. What the layout draws for Stream
		// stands until the first SetActiveMenuItem call.
		_ActiveMenuItem = _Stream;
	}

	@Override
	public void ViewDidDisappear() {

	}

	@Override
	public void ViewDidAppear() {

	}

	@Override
	public boolean ViewWillUnload() {

		return false;
	}
	
	/**
	 * Delayed task that calls SetActiveMenuItem with Activate. onClick fills Activate with the row
	 * that was active before the tap.
	 */
	private class SetButtonActiveRunnable implements Runnable {
		public RelativeLayout Activate = null;

		@Override
		public void run() {
			SetActiveMenuItem(Activate);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		HorizontalPageController Controller = RadioPlayerActivity.shared._pageController;

		// CloseMainMenu pushes page 2, so this is the content page that a Stream or Imprint tap
		// replaces.
		ViewController currentActive = Controller.ViewControllers().get(2);
		
		try
		{
			if (view == _ActiveMenuItem)
			{
				// Tapping the row that is already active only closes the menu. No controller is
				// swapped and the highlight is not touched.
				RadioPlayerActivity.shared._menuHelper.CloseMainMenu();
			}
			else
			{
				//Stream
				if (view == _Stream)
				{
					MenuShiftController msc = new MenuShiftController();
					msc.popVC = currentActive;
					msc.pushVC = new VCPlayer(_activity);
					RadioPlayerActivity.shared.delayed.postDelayed(msc, 50);
				}
				//Playlist
				else if (view == _Playlist)
				{
					// uri öffnen
					Intent i = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("http://radioapp.example/appSendeplan.php")
					);
					_activity.startActivity(i);
					// Trace for a Playlist tap while Stream is active: sbar captures Stream now,
					// SetActiveMenuItem after the if-chain highlights Playlist, and 500 ms later
					// sbar restores Stream. The highlight ends on the content page actually shown.
					SetButtonActiveRunnable sbar = new SetButtonActiveRunnable();
					sbar.Activate = _ActiveMenuItem;
					RadioPlayerActivity.shared.delayed.postDelayed(sbar, 500);
					RadioPlayerActivity.shared._menuHelper.CloseMainMenu();
				}
				//Ascend
				else if (view == _Ascend)
				{
					// uri öffnen
					Intent i = new Intent("android.intent.action.VIEW", Uri.parse("http://radioapp.example/appInfos.php"));
					_activity.startActivity(i);
					SetButtonActiveRunnable sbar = new SetButtonActiveRunnable();
					sbar.Activate = _ActiveMenuItem;
					RadioPlayerActivity.shared.delayed.postDelayed(sbar, 500);
					RadioPlayerActivity.shared._menuHelper.CloseMainMenu();
				}
				else if (view == _Facebook)
				{
					// uri öffnen
					Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://m.facebook.com/ExampleRadio?ref=ts&fref=ts"));
					_activity.startActivity(i);
					SetButtonActiveRunnable sbar = new SetButtonActiveRunnable();
					sbar.Activate = _ActiveMenuItem;
					RadioPlayerActivity.shared.delayed.postDelayed(sbar, 500);
					RadioPlayerActivity.shared._menuHelper.CloseMainMenu();
				}
				//Imprint
				else if (view == _Impressum)
				{
					MenuShiftController msc = new MenuShiftController();
					msc.popVC = currentActive;
					msc.pushVC = new VCImprint(_activity);
					RadioPlayerActivity.shared.delayed.postDelayed(msc, 50);
				}
				else
				{
					// A view that is none of the five rows also gets the restore task. The
					// RelativeLayout cast after the chain may then throw, and that catch absorbs
					// it.
					SetButtonActiveRunnable sbar = new SetButtonActiveRunnable();
					sbar.Activate = _ActiveMenuItem;
					
					RadioPlayerActivity.shared.delayed.postDelayed(sbar, 500);
					//Default if an unknown set goes here...
					RadioPlayerActivity.shared._menuHelper.CloseMainMenu();
				}
				
				try {
					// Runs for every non-active row. For the external-link rows this highlight
					// lasts only until their restore task fires.
					SetActiveMenuItem((RelativeLayout)view);
				}
				catch(Throwable t) { t.printStackTrace(); }
			}
		} catch(Throwable t) { }
	}

	private void SetActiveMenuItem(RelativeLayout newActiveItem)
	{
		//STATIC SETUP
		try
		{
			if (kActiveIcons == null)
			{
				kActiveIcons = new HashMap<Integer, Integer>();
				kActiveIcons.put(R.id.VCMenu_Stream, R.drawable.i_stream);
				kActiveIcons.put(R.id.VCMenu_Playlist, R.drawable.i_playlist);
				kActiveIcons.put(R.id.VCMenu_Ascend, R.drawable.i_ascend);
				kActiveIcons.put(R.id.VCMenu_Facebook, R.drawable.i_facebook);
				kActiveIcons.put(R.id.VCMenu_Impressum, R.drawable.i_impressum);
			}

			// Both tables map each row id to the same drawable, so the active look comes from the
			// bg_menu_active background and the active text color.
			if (kNormalIcons == null)
			{
				kNormalIcons = new HashMap<Integer, Integer>();
				kNormalIcons.put(R.id.VCMenu_Stream, R.drawable.i_stream);
				kNormalIcons.put(R.id.VCMenu_Playlist, R.drawable.i_playlist);
				kNormalIcons.put(R.id.VCMenu_Ascend, R.drawable.i_ascend);
				kNormalIcons.put(R.id.VCMenu_Facebook, R.drawable.i_facebook);
				kNormalIcons.put(R.id.VCMenu_Impressum, R.drawable.i_impressum);
			}
		}
		catch(Throwable t) { }
		
		try
		{
			if (newActiveItem != _ActiveMenuItem)
			{
				//Set new active item
				try {
					newActiveItem.setBackgroundResource(R.drawable.bg_menu_active);
					ImageView newIcon = (ImageView)newActiveItem.findViewById(R.id.Menu_ic);
					TextView newText = (TextView)newActiveItem.findViewById(R.id.Menu_t);
					newText.setTextColor(_activity.getResources().getColor(R.color.FBMenuTextColorActive));
					// get returns null for an id missing from the table, and unboxing it throws.
					// The catch then leaves the background and text color changed but not the
					// icon.
					newIcon.setImageResource(kActiveIcons.get(newActiveItem.getId()));
				} catch(Throwable t) { t.printStackTrace(); }
				
				//Make old active item normal
				try {
					_ActiveMenuItem.setBackgroundResource(R.drawable.bg_menu_normal);
					ImageView newIcon = (ImageView)_ActiveMenuItem.findViewById(R.id.Menu_ic);
					TextView newText = (TextView)_ActiveMenuItem.findViewById(R.id.Menu_t);
					newText.setTextColor(_activity.getResources().getColor(R.color.FBMenuTextColor));
					newIcon.setImageResource(kNormalIcons.get(_ActiveMenuItem.getId()));
				} catch(Throwable t) { t.printStackTrace(); }
				
				//Make new item active item:
				_ActiveMenuItem = newActiveItem;
			}
		} catch(Throwable t) { t.printStackTrace(); }
	}

	
}
