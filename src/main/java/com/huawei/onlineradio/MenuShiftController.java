package com.huawei.onlineradio;

import android.widget.RelativeLayout;

import libs.warptec.Controllers.ViewController;
import libs.warptec.Interop.WNotificationCenter;

/**
 * Puts pushVC in the place of the content page popVC and closes the menu.
 */
public class MenuShiftController implements Runnable
{
	public ViewController popVC = null;
	public ViewController pushVC = null;

	@Override
	public void run()
	{
		pushVC.View().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		// The old page no longer answers start/stop notifications
		if (popVC instanceof WNotificationCenter.WNotificationReceiver) WNotificationCenter.RemoveObserver((WNotificationCenter.WNotificationReceiver)popVC, null);
		RadioPlayerActivity.shared._pageController.ReplaceViewController(popVC, pushVC);
		RadioPlayerActivity.shared._menuHelper.CloseMainMenu();
	}
}
