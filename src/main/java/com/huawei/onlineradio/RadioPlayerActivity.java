package com.huawei.onlineradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import libs.warptec.Controllers.HorizontalPageController;
import libs.warptec.Controllers.ViewController;
import libs.warptec.Helpers.UnhandledExceptionHandler;
import libs.warptec.Interop.DeviceFeatureInteroperation;
import libs.warptec.Interop.WAudioManager;
import libs.warptec.Interop.WDisplayMetrics;
import libs.warptec.Interop.WPowerManager;
import libs.warptec.Interop.WReachability;
import libs.warptec.Interop.WTelephonyManager;
import libs.warptec.Media.Streamer;
import libs.warptec.Views.WarptecHorizontalScrollView;

/**
 * Root activity. Pages go into the page controller in a fixed order: menu help (index 0), menu
 * (1), player (2). The delayed scroll at the end of onCreate relies on that order.
 */
public class RadioPlayerActivity extends Activity
{
	//------------------------------------------------------------------------------------------------------------------------------------------
	public static RadioPlayerActivity shared; // make available everywhere by this public static var
	//------------------------------------------------------------------------------------------------------------------------------------------		
		
		/////////////////////////////////////
		//      SETTINGS AREA START        //
		/////////////////////////////////////

			// Msg that is shown (toast) to the enduser when the back key is
			// pressed once. A second press within 3 seconds exits the app
			protected static String QuitMessage = "Doppel-Tap zum Beenden...";
		
		/////////////////////////////////////		
		//       SETTINGS AREA END          //
		/////////////////////////////////////		
		
		// Logtag
		private static final String TAG = null;
	
		// Streamer object
		public static Streamer streamer = null;		
	
		// Device feature interoperation ref
		public static DeviceFeatureInteroperation DFI = null; 
	
		// Needed stuff for root horizontal scroll view construction
		public Handler delayed = new Handler(); 
		public RelativeLayout _ActivityRoot = null;
		public HorizontalPageController _pageController;
		public WarptecHorizontalScrollView _scrollView;
	
		// Menu help
		public VCMenuHelp _menuHelper = null;
		//------------------------------------------------------------------------------------------------------------------------------------------- 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		
		super.onCreate(savedInstanceState);

		Action.isOnline = false;
		// notification poster
		libs.warptec.Interop.NotificationPoster.setContext(this, this.getClass());
	
		// set orientation + remove app/window title
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
		// requestWindowFeature must come before setContentView. Android throws if a window feature
		// is requested after content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity);		
	
		// set crash logger/reporter
		UnhandledExceptionHandler.SetupHandler(this, null, "http://crash.example/.crashreporter/Android/com.huawei.onlineradio/crash.php");
	
		// keep activity link for later external use
		_ActivityRoot = (RelativeLayout)this.findViewById(R.id.Activity_Root);
	
		// set shared activity
		RadioPlayerActivity.shared = this;

		// construct supported manager classes here
		new WAudioManager(this); 
		// Keep these before the width measurements below, which read WDisplayMetrics.shared. The
		// key handlers later read WAudioManager.shared.
		new WTelephonyManager(this);	
		new WDisplayMetrics(this);
		new WPowerManager(this);
		new WReachability(this);		
	
		// bk
		ViewController		  bkRef; // General purpose ref (to reuse for the rest)	
	
			/////////////////////////////////
			//  Refs and measurement area  //
			/////////////////////////////////												
			
			// Needed to later on center the view/first screen
			int ViewMenuWidth = (WDisplayMetrics.shared.widthPixels - (int)(WDisplayMetrics.shared.density * 60.0f));
			// The menu page gets the screen width minus 60 dp and the help page gets exactly the
			// rest. At 480 px and density 1.5, menu = 480 - 90 = 390 px and help = 90 px.
			int ViewHelpWidth = (WDisplayMetrics.shared.widthPixels - ViewMenuWidth);									
	
	/////////////////////////////////////
	//      BUILD MAIN CONTROLLER      //
	/////////////////////////////////////		
			checkNetworkStatus();
		
			// Root controller 
			this._pageController = new HorizontalPageController(this);
		
			// Build scrollview for the root horizontalpagecontroller
			this._scrollView = this._pageController.ScrollView();  // get scrollview from controller
			this._ActivityRoot.addView(this._scrollView);
		
			// the user can't scroll between the pages by hand
			this._pageController.SetUserScrollingEnabled(false);
		
			// add the pager's view to the scrollview
			this._scrollView.addView(this._pageController.View());
						
	/////////////////////////////////////
	//       ADD STUFF TO CONTROLLER   //
	/////////////////////////////////////				
		
			/////////////////////////////////////
			//      Menu help                  //
			/////////////////////////////////////						
			this._menuHelper = new VCMenuHelp(this);
			// The help page is the 60 dp strip. Added first, it becomes page index 0.
			this._menuHelper.View().setLayoutParams(new RelativeLayout.LayoutParams(ViewHelpWidth, RelativeLayout.LayoutParams.FILL_PARENT));
			this._pageController.AddViewController(this._menuHelper);
			
		
			/////////////////////////////////////
			//           Menu                  //
			/////////////////////////////////////						
		
			// Create general obj for add
			bkRef = new VCMenu(this);
			// Page index 1.
			bkRef.View().setLayoutParams(new RelativeLayout.LayoutParams(ViewMenuWidth, RelativeLayout.LayoutParams.FILL_PARENT));

			// Add to controller
			this._pageController.AddViewController(bkRef);
				
														
			/////////////////////////////////////
			//           Player                //
			/////////////////////////////////////						
		
			bkRef = new VCPlayer(this);
			// The player fills the screen and is page index 2, the page shown on start.
			bkRef.View().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			this._pageController.AddViewController(bkRef);								
				
		
	/////////////////////////////////////
	//        Extra tasks and tweaks   //
	/////////////////////////////////////				
			
			// Post some delayed code to finish building our root scrollview/horizontal page controller
			// after the pager has been built
			this.delayed.postDelayed(new Runnable() {
				        // The index 2 below must match the insertion order above. Moving or adding
				        // a page before the player changes which page is shown first.
				        @Override
				        public void run() 
				        {																						
							// We still need to center, so we request a total redraw
							RadioPlayerActivity.this._scrollView.invalidate();							
							
							// Scroll to the player page (index 2) without animation
							RadioPlayerActivity.this._pageController.ScrollViewControllerVisible(2, false);
						}
			}, 30);							
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Errors while removing notifications are swallowed so teardown always completes.
		try
		{
			libs.warptec.Interop.NotificationPoster.removeAll();
		}
		catch (Throwable e)
		{
		}			
	}
		
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Volume keys are not consumed here. After the seek bar sync they still fall through to
		// super.onKeyDown.
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			WAudioManager.shared.SynchronizeSeekBar();
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The first press only records the time and shows the toast. A second press within
			// 3000 ms ends the process.
			long time = System.currentTimeMillis();
			if (time - lastBackPress < 3000)
			{
				try
				{
					libs.warptec.Interop.NotificationPoster.removeAll();
				}
				catch (Throwable e)
				{
				}
				try
				{
					libs.warptec.Interop.NotificationPoster.removeAll();
				}
				catch (Throwable e)
				{
				}
				// System.exit ends the process without onDestroy running, which is why
				// notifications are removed just above.
				System.exit(0);
			}
			else
			{
				lastBackPress = time;
				Toast.makeText(this, QuitMessage, Toast.LENGTH_SHORT).show();
			}
			// Back is always consumed, so the default finish never runs. The double press is the
			// only way out via this key.
			return true;
		}
	   return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Starting at 0 makes the first back press always take the toast branch, since the current
	 * time minus 0 is far above 3000.
	 */
	private long lastBackPress = 0;
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
		{
			WAudioManager.shared.SynchronizeSeekBar();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	
	 /**
	  * Shows a toast for wifi or mobile; otherwise it shows a dialog whose OK ends the process.
	  * AlertDialog.show does not block, so onCreate keeps building the pages behind the dialog.
	  */
	 public void checkNetworkStatus()
{
	 ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
	 NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
	 NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
	 try
	 {
		 // getNetworkInfo returns null for a network type the device lacks. The resulting
		 // exception is caught and the active-network check below still runs.
		 if(wifiNetwork.isAvailable())
		 {//We are loading the data through the Wifi connection 
			 Toast.makeText(RadioPlayerActivity.this, "Wifi available", Toast.LENGTH_LONG).show(); 
		 } 
		 else if (mobileNetwork.isAvailable())
		 {
			 Toast.makeText(RadioPlayerActivity.this, "Mobile 3G available", Toast.LENGTH_LONG).show();
		 }
		 else
		 {
			 
			 AlertDialog.Builder alert = new AlertDialog.Builder(RadioPlayerActivity.this);
			 alert.setTitle("Message");
			 alert.setMessage("No internet connection found, closing app!");
			 alert.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) { System.exit(0); } });		 
			 alert.show();	 
			 return;
		 }
	 }
	 catch (Throwable e)
	 {
		 
	 }
		 
	  // This check runs unless the dialog above was shown, also when that block threw. A null
	  // active network shows the exit dialog.
	  NetworkInfo info = connectivityManager.getActiveNetworkInfo();
	  
	    if (info == null) 
	    { //There is no Internet connection, or it is turned off. 
	    	
	    	  AlertDialog.Builder alert = new AlertDialog.Builder(RadioPlayerActivity.this);
	    	  alert.setTitle("Message");
	    	  alert.setMessage("No internet connection found, closing app!");
	    	  alert.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) { System.exit(0); } });		 
	    	  alert.show();
	    	  
	    }


}
}
