package libs.warptec.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;

import libs.warptec.Controllers.XmlInitViewController;

/**
 * Activity that hosts an XmlInitViewController.
 */
public class XmlInitViewController_Activity extends WarptecActivity {
	/** Enables debug logging */
	public static boolean DEBUG=false;
	/** Controllers kept so they can be restored when the activity is recreated */
	protected static final ArrayList<XmlInitViewController> previousControllers=new ArrayList<XmlInitViewController>();
	/** Controller to show in the next newly created instance */
	public static XmlInitViewController StartController=null;
	/** The current controller */
	private XmlInitViewController myViewController;
	/**
	 * Set when a sub-Activity is started, cleared again on resume.
	 */
	private boolean isInNavigation=false;
	/**
	 * When recreated from a saved state without a new StartController,
	 * the last stored controller is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance with no pending StartController takes the most recently stored
		// controller. If the list is empty, myViewController stays null and the launch below
		// finishes the activity.
		if (StartController==null&&savedInstanceState!=null) {
			try {
				myViewController=previousControllers.get(previousControllers.size()-1);
				if (DEBUG) Log.e("XmlInitViewController_Activity","restoring one previous controller");
			} catch (Exception e) {
			}
		} else {
			if (DEBUG) Log.e("XmlInitViewController_Activity","new instance from scratch");
			// StartController is stored even when null. finish removes that entry again.
			previousControllers.add(StartController);
			myViewController=StartController;
			StartController=null;
		}

		try {
			if (DEBUG)
			{	if (myViewController==null)
				{	Log.e("XmlInitViewController_Activity","restoration failed");
				} else
				{	Log.e("XmlInitViewController_Activity","restoration successful");
				}
			}
			// Detaches the view from the window of a previous instance, since a view can have only
			// one parent.
			try {
				((ViewGroup)myViewController.View().getParent()).removeView(myViewController.View());
			} catch (Exception e1) {
			}
			myViewController.SetActivity(this);
			myViewController.View();
			setContentView(myViewController.View());
		} catch (Exception e) {
			if (DEBUG) Log.e("XmlInitViewController_Activity","error on launch");
			e.printStackTrace();
			// Any failure, including a null controller, closes the activity, and finish also
			// removes the controller from previousControllers.
			finish();
		}
	}

	@Override
	public void networkReconnected() {
	}

	@Override
	public void onBackPressed() {
			if (myViewController.ViewWillUnload()) {
				super.onBackPressed();
			}
	}

	/**
	 * While navigating to a sub-Activity, detaches the controller's view from its parent
	 * so it can be attached again later, and unloads the controller.
	 */
	@Override
	protected void onDestroy() {
		// isInNavigation is set by startActivity and cleared by onResume. The view is therefore
		// released only when this activity is destroyed while an activity it started is in front.
		if (isInNavigation)
		{	try {
				((ViewGroup)myViewController.View().getParent()).removeView(myViewController.View());
			} catch (Exception e) {
			}
			try {
				if (myViewController.ViewWillUnload())
				{	myViewController.UnloadView();
				}
			} catch (Exception e2) {
			}
		}
		super.onDestroy();
	}

	/**
	 * Marks that a sub-Activity is being started.
	 */
	@Override
	public void startActivity(Intent intent)
	{	isInNavigation=true;
		super.startActivity(intent);
	}

	/**
	 * Clears the navigation flag on return.
	 */
	@Override
	protected void onResume()
	{	isInNavigation=false;
		super.onResume();
	}

	@Override
	public void finish()
	{	try {
			if (DEBUG) Log.e("XIVCA", "finishing");
			// Removing the controller keeps a later recreation from restoring the controller of a
			// finished activity.
			if (previousControllers.contains(myViewController))
			{	previousControllers.remove(myViewController);
			}
		} catch (Exception e) {
		}
		super.finish();
	}

}
