/*
 * Base activity for the library's screens. onCreate applies the static orientation and title
 * flags, records this instance as warptecActivity and as the toast target, and posts any
 * notification queued in PostNotificationWhenStarted. Activity results are forwarded to the
 * current DeviceFeatureInteroperation, and connectivity checks are offered. The orientation flags
 * are one-shot settings that each onCreate consumes and resets.
 */
package libs.warptec.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import libs.warptec.ChainRunnables.CRShowToast;
import libs.warptec.Data.WNotification;
import libs.warptec.Interop.DeviceFeatureInteroperation;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Interop.WNotificationCenter;

public abstract class WarptecActivity extends Activity implements DeviceFeatureInteroperation.DFIEnabledActivity{

	/**
	 * Queued before an activity starts; the next created instance sets itself as Sender, posts the
	 * notification and clears the slot.
	 */
	public static WNotification PostNotificationWhenStarted=null;

	public static final String kBackgroundImageFile="BACKGROUND_IMAGE";

	public static WarptecActivity warptecActivity=null;

	public abstract void networkReconnected();

	public DeviceFeatureInteroperation CurrentDFI=null;

	/**
	 * When true, the activity finishes right after handing a result to CurrentDFI.
	 */
	public boolean AutoFinishOnDFIReturn=false;

	public static boolean ForcePortraitMode=true;

	public static boolean ForceLandscapeMode=false;

	public static boolean HideWindowTitle=true;

	public int screenWidth=0;
	public int screenHeight=0;
	public ViewGroup view=null;

	protected boolean debugMessages=true;
	public void deb(String debString) {
		if (debugMessages)
		{	Log.v("___Debug", debString);
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connState = false;
		// With no active network getActiveNetworkInfo returns null; the catch turns that case into
		// false.
		try {
			connState = cm.getActiveNetworkInfo().isConnected();
		} catch (RuntimeException e) {
		}
		return connState;
	}

	public boolean isWifiOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connState = false;
		try {
			connState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		} catch (RuntimeException e) {
		}
		return connState;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		CRShowToast.SetCurrentActivity(this);

		if (ForcePortraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (ForceLandscapeMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Reset here so an override set by a subclass applies to one creation only; later
		// activities default to portrait again.
		ForcePortraitMode=true;
		ForceLandscapeMode=false;

		// requestWindowFeature has to run before any content is set, which holds because
		// subclasses call setContentView after super.onCreate.
		if (HideWindowTitle)
		{	requestWindowFeature(Window.FEATURE_NO_TITLE);
		}


		new WDisplayMetrics(this);

		warptecActivity=this;

		if (PostNotificationWhenStarted!=null) {
			PostNotificationWhenStarted.Sender=this;
			WNotificationCenter.PostNotification(PostNotificationWhenStarted);
			PostNotificationWhenStarted=null;
		}


	}


	
	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume so toasts go to the foreground activity after returning from another
		// one.
		CRShowToast.SetCurrentActivity(this);
	}




	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (CurrentDFI!=null) {
				CurrentDFI.onActivityResult(requestCode, resultCode, data);
				if (AutoFinishOnDFIReturn)
				{	finish();
				}
			}
		} catch (Throwable t) {
			Log.e("DFIActivity","EXC");
			t.printStackTrace();
		}
	}

	@Override
	public void SetDFI(DeviceFeatureInteroperation dfiInstance) {
		CurrentDFI=dfiInstance;

	}

	@Override
	public DeviceFeatureInteroperation DFI() {
		return CurrentDFI;
	}




}
