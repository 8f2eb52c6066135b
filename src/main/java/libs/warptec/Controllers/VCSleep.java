/*
 * Drives a sleep-timer screen: two cyclic wheels pick a duration in hours and minutes, Start
 * schedules a MultiAlarmManager timer that stops the radio stream when it fires, and Cancel stops
 * that timer. Button texts and background images come from an "alert" XML document whose child
 * elements fill a map shared by all instances; when a download completes, the map is filled and
 * the styling is reapplied through the shared handler. ViewDidLoad must run before ViewDidAppear,
 * which binds the wheels and starts UpdateUI, a countdown that re-posts itself once a second while
 * time remains.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.Data.DataBundle;
import libs.warptec.Interop.AlarmReceiver;
import libs.warptec.MultiAlarm.MultiAlarmManager;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.Parsers.WXmlRadioChannelItem;
import libs.warptec.R;

public class VCSleep extends XmlInitViewController implements android.view.View.OnClickListener {

	public static Class<?> StartActivityClass;

	/**
	 * Shared by every instance and null until the first download completes; until then the map
	 * lookups in SetImagesAndColors throw, and each is absorbed by its own try block.
	 */
	private static HashMap<String,String> _alertConfig = null;

	@Override
	public void _DownloadCompletedForUrl_Threaded(final String url, byte[] data, ParserElement parsed) {
		// Created lazily under the class lock, the same lock the puts below take, so concurrent
		// downloads create only one map.
		synchronized(VCSleep.class) {
			if(_alertConfig == null) {
				_alertConfig = new HashMap<String,String>();
			}
		}
		try {
			Log.e("VCSleep", "parsing clock XML");
			final String root = parsed.name();
			// Only a root named "alert" adds entries; any other root still reaches the cache move
			// and the restyle posted below.
			if("alert".equals(root)) {
				ParserElement child = parsed.child();
				while(child != null) {
					// A failure on one child is swallowed, so the remaining siblings are still
					// read.
					try {
						String key = child.name();
						String val = child.text();
						// Children with an empty name or empty text are skipped; a repeated name
						// overwrites the earlier value, so the last one wins.
						if(key.length() > 0 && val.length() > 0) {
							synchronized(VCSleep.class) { _alertConfig.put(key, val); }
						}
					}
					catch(Throwable t) { }

					child = child.sibling();
				}
			}

			try {
				_dataBundle.MoveCacheFileToBundle(url);
			}
			catch(Throwable t) { }
		}
		catch(Throwable t) { }

		// The restyle is posted to the shared handler instead of touching views from this thread,
		// and it is posted whether or not parsing succeeded.
		ViewController._handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					SetImagesAndColors();
				}
				catch(Throwable t) { }
			}
		});
	}



	/**
	 * Posted by UpdateUI after a one-second delay, which keeps the countdown text moving.
	 */
	protected Runnable UpdateUIInvoke = new Runnable() {
		@Override
		public void run() {
			VCSleep.this.UpdateUI();
		}
	};


	private Calendar nowCal;

	private WheelView hoursWheel = null, minutesWheel = null;

	/**
	 * Hours and minutes of the chosen duration, written by the wheel listeners and read by
	 * onClick; as instance fields they keep the last choice when the same controller appears
	 * again.
	 */
	private int setMinute = 20;
	private int setHour = 0;

	protected TextView _buttonStart = null;
	protected TextView _buttonCancel = null;
	protected TextView _textTime = null;

	
	/**
	 * Formats the countdown text; the one-argument constructor falls back to VCSleepDelegateImpl.
	 */
	private VCSleepDelegate Delegate;

	private long Now = 0;
	private long StartTS = 0;
	
	public VCSleep(Activity activity) {
		super(activity);
		
		this.InitWithXmlId(R.layout.libs_vc_sleep);
		
		this.Delegate = new VCSleepDelegateImpl();
	}
	
	public VCSleep(Activity activity, VCSleepDelegate delegate) {
		super(activity);
		
		this.InitWithXmlId(R.layout.libs_vc_sleep);
		
		this.Delegate = delegate;
	}
	
	@Override
	public void ViewDidLoad() {
		super.ViewDidLoad();
		
		// These lookups need the inflated layout; ViewDidAppear dereferences the wheels outside
		// any try, so it depends on this method having run.
		hoursWheel = (WheelView) _view.findViewById(R.id.hours);
		minutesWheel = (WheelView) _view.findViewById(R.id.minutes);

		_buttonStart = (TextView)_view.findViewById(R.id.VCSleep_SelectSleep);
		_buttonCancel = (TextView)_view.findViewById(R.id.VCSleep_CancelSleep);
		_textTime = (TextView)_view.findViewById(R.id.VCSleep_StreamSleepTime);
	}
	

	@Override
	public void ViewDidAppear() {
		
		this.SetImagesAndColors();
		
		// Get current time
		nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(System.currentTimeMillis());
		// The wheels pick a duration, so they open at the last one chosen, 0:20 at first.
		Now = nowCal.getTimeInMillis();
		
        // Hours run 0 to 23 and minutes 0 to 59 with two-digit labels; cyclic wheels wrap, so
        // scrolling past 59 returns to 00.
        hoursWheel.setViewAdapter(new NumericWheelAdapter(_activity, 0, 23));
        hoursWheel.setCyclic(true);
        minutesWheel.setViewAdapter(new NumericWheelAdapter(_activity, 0, 59, "%02d"));
        minutesWheel.setCyclic(true);

        // Because both adapters start at 0, the item index equals the value, so the stored numbers
        // can be used as positions directly.
        hoursWheel.setCurrentItem(setHour);
        minutesWheel.setCurrentItem(setMinute);

        addChangingListener(minutesWheel, "min");
        addChangingListener(hoursWheel, "hour");

		
        try {
            // Any non-positive scheduled time is normalized to 0.
            StartTS = AlarmReceiver.ScheduledAlertTime(this._activity);
            Calendar startCal = Calendar.getInstance();
            if(StartTS > 0) {
                startCal.setTimeInMillis(StartTS);
            }
            else {
                StartTS = 0;
            }

            // Shows the remaining time of a timer that may already be running from an earlier
            // visit.
            UpdateUI();
        }
        catch(Throwable t) {}
	}
	

	@Override
	public void ViewDidDisappear() { }
	
	public void clickedOnViewWithId(int id) { }
	
	/**
	 * Each step has its own try, so a missing config entry, a null map or an unbound view skips
	 * only that step; text colors come from the app init info.
	 */
	protected void SetImagesAndColors() {

		try {
			_buttonStart.setOnClickListener(this);
			_buttonStart.setText(_alertConfig.get("schedule-text"));
			_buttonStart.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
		}
		catch(Throwable t) { }
		
		try {
	        // A null or empty resolved address skips the image; otherwise a thumbnail request is
	        // set to paint the image as the button's background.
	        String url = WXmlAppInitInfo.ResolveAddress(_alertConfig.get("schedule-image"));
	        if(url != null && url.length() > 0) {
	        	if(_buttonStart != null) {
	        		CRDataBundleThumbnailImageRequest tir =
							new CRDataBundleThumbnailImageRequest(url,
									DataBundle.SharedDataBundle(),
									true);
	        		tir.AddBackgroundView(_buttonStart,true);
	        		tir.QuickCheckWithThreadControllerforNetworkAccess(null);
	        	}
		    }
		}
		catch(Throwable t) { }

		try {
			_buttonCancel.setOnClickListener(this);
			_buttonCancel.setText(_alertConfig.get("cancel-text"));
			_buttonCancel.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
		}
		catch(Throwable t) { }

		try {
	        String url = WXmlAppInitInfo.ResolveAddress(_alertConfig.get("cancel-image"));
	        if(url != null && url.length() > 0) {
	        	if(_buttonCancel != null) {
	        		CRDataBundleThumbnailImageRequest tir =
							new CRDataBundleThumbnailImageRequest(url,
									DataBundle.SharedDataBundle(),
									true);
	        		tir.AddBackgroundView(_buttonCancel,true);
	        		tir.QuickCheckWithThreadControllerforNetworkAccess(null);
	        	}
		    }
		}
		catch(Throwable t) { }

		try {
			_textTime.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
		}
		catch(Throwable t) { }

	}
	
	/**
	 * The remaining time is read only while a timer runs, otherwise it stays 0 and the no-time
	 * text is shown. A positive value posts UpdateUIInvoke again after 1000 ms, so the method
	 * keeps calling itself each second until the time reaches 0 or the timer is stopped, when the
	 * pending redraw is removed.
	 */
	public void UpdateUI() {
		try {
			long remainingMillis = 0;
			
			if ( MultiAlarmManager.isTimerRunning()) {
				remainingMillis = MultiAlarmManager.timerRemainingMillis();
			}
			
			if ( remainingMillis > 0 ) {
				_textTime.setText(Delegate.StringForRemainingTime(remainingMillis));
			}
			else {
				_textTime.setText(Delegate.StringForDisplayingNoTime());
			}
			
			if ( remainingMillis > 0 ) {
	        	ViewController.Handler().postDelayed(UpdateUIInvoke, 1000);
			}
			else {
				ViewController.Handler().removeCallbacks(UpdateUIInvoke);
			}
		}
		catch(Exception e){}
	}
	
    /**
     * Adds changing listener for wheel that stores the selected hour or minute
     * @param wheel the wheel
     * @param label the wheel label
     */
    private void addChangingListener(final WheelView wheel, final String label) {
        // The wheel is matched by identity against the two fields to decide which value it
        // updates.
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
	            // Do nothing except checking which wheel got changed
	            if (wheel == minutesWheel) {
	                setMinute = newValue;
	            } else if (wheel == hoursWheel) {
	            	setHour = newValue;
	            }
            }
        });
    }
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if ( id == R.id.VCSleep_SelectSleep ) {
			
			// DateUtils constants are long, so the sum is computed in long; for 1 hour and 20
			// minutes it gives 3,600,000 + 1,200,000 = 4,800,000 ms.
			final long millisDelay = setMinute * DateUtils.MINUTE_IN_MILLIS
					+ setHour * DateUtils.HOUR_IN_MILLIS;
			
			MultiAlarmManager.scheduleTimerWithCallback(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs when the timer fires; any Exception from stopping the stream is
						// swallowed.
						WXmlRadioChannelItem.StopStream();
					}
					catch(Exception e){}
				}
			}, millisDelay);
			
			// Starts the once-a-second countdown for the timer just scheduled.
			UpdateUI();
		}
		else if ( id == R.id.VCSleep_CancelSleep ) {
			MultiAlarmManager.stopTimer();
			// With no timer running, UpdateUI shows the no-time text and removes the pending
			// redraw.
			UpdateUI();
		}
	}
	
	/**
	 * Supplies the two strings shown in the time field: the countdown while a timer runs and a
	 * placeholder otherwise.
	 */
	public interface VCSleepDelegate {
		public String StringForRemainingTime(long remainingMilliseconds);
		public String StringForDisplayingNoTime();
	}

	private class VCSleepDelegateImpl implements VCSleepDelegate {
	
		@Override
		public String StringForRemainingTime(long remainingMilliseconds) {
			// Splits into whole hours, minutes and seconds by subtracting each part; for example
			// 5,025,000 ms gives 1 hour, 1,425,000 left gives 23 minutes, 45,000 left gives 45
			// seconds, so "1:23:45".
			int hours = (int)(remainingMilliseconds/(60*60*1000));
			long restMillis = remainingMilliseconds - (60*60*1000) * hours;
			int minutes = (int)(restMillis/(60*1000));
			restMillis = restMillis - (60*1000)* minutes;
			int seconds = (int)((restMillis/1000)%60);
			return hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		}
	
		@Override
		public String StringForDisplayingNoTime() {
			// The surrounding spaces are part of the placeholder text shown when no timer runs.
			return "  Aus  ";
		}
	}

}
