/*
 * Opens and closes the main menu and tracks which state it is in. OpenMainMenu shows page 1 of the
 * shared page controller and CloseMainMenu shows page 2. As the menu button's listener, onClick
 * calls whichever of the two the MenuIsOpen flag says comes next. The flag is only right while
 * every open and close goes through these methods.
 */
package com.huawei.onlineradio;

import android.app.Activity;
import android.view.View;

import libs.warptec.Controllers.ViewController;
import libs.warptec.Controllers.ViewControllerView;

public class VCMenuHelp extends ViewController implements View.OnClickListener {

		public boolean MenuIsOpen = false;
	
	public VCMenuHelp(Activity A) {
		super(A);
		this.InitWithXmlId(R.layout.vc_menu_help);
	}

	@Override
	public void LoadView(ViewControllerView _contentView) {

	}

	@Override
	public void ViewDidLoad() {
		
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
	
	
	public void OpenMainMenu()
	{
		MenuIsOpen = true;
		RadioPlayerActivity.shared._pageController.PushViewController(1);
	}
	
	public void CloseMainMenu()
	{
		MenuIsOpen = false;
		RadioPlayerActivity.shared._pageController.PushViewController(2);
	}

	@Override
	public void onClick(View v) {
		
		if (MenuIsOpen)
		{
			CloseMainMenu();
		}
		else
		{
			OpenMainMenu();	
		}
	}

}
