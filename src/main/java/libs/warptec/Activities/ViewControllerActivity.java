/*
 * Hosts a ViewController handed over through the static DisplayViewController slot: onCreate
 * claims the controller, binds it to this activity and shows its view, and the back key asks the
 * controller whether leaving is allowed.
 */
package libs.warptec.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import libs.warptec.Controllers.ViewController;

public class ViewControllerActivity extends WarptecActivity {

	public static ViewController DisplayViewController=null;

	protected ViewController MyViewController=null;

	@Override
	public void networkReconnected() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MyViewController==null) {
			MyViewController=DisplayViewController;
			// Clearing the slot means a handed-over controller is picked up by the next created
			// instance only.
			DisplayViewController=null;

			try {
				MyViewController.SetActivity(this);
				MyViewController.View();
			} catch (Exception e) {
				// With no controller, or a failing one, the activity closes itself 100 ms later.
				new Handler().postDelayed(new Runnable() {public void run() {finish();}},100);
			}
		}

		// A view still attached to an earlier parent cannot be set as content, so it is detached
		// first.
		try {
			((ViewGroup)MyViewController.View().getParent()).removeAllViews();
		} catch (Throwable t) {
		}

		try {
			setContentView(MyViewController.View());
		} catch (Exception e) {
		}
	}


	@Override
	public void onBackPressed() {
		try {
			if (MyViewController.ViewWillUnload()) {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
			super.onBackPressed();
		}
	}




}
