/*
 * Uses the same controller hand-over as ViewControllerActivity, but lets the screen rotate freely;
 * a missing controller leaves the content unset instead of finishing the activity.
 */
package libs.warptec.Activities;

import android.os.Bundle;
import android.view.ViewGroup;

import libs.warptec.Controllers.ViewController;

public class ViewControllerRotatingActivity extends WarptecActivity {

	public static ViewController DisplayViewController=null;

	protected ViewController MyViewController=null;

	@Override
	public void networkReconnected() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Must precede super.onCreate, which reads these static flags and then resets them to
		// portrait.
		ForceLandscapeMode=false;
		ForcePortraitMode=false;

		super.onCreate(savedInstanceState);
		

		try {
			if (MyViewController==null) {
				MyViewController=DisplayViewController;
				DisplayViewController=null;
				MyViewController.SetActivity(this);
				MyViewController.View();
			}
		} catch (Exception e) {
		}

		try {
			((ViewGroup)MyViewController.View().getParent()).removeAllViews();
		} catch (Throwable t) {
		}

		try {
			setContentView(MyViewController.View());
		} catch (Exception e) {
		}
	}


}
