/*
 * Runs the settings screen for one repeating alarm, with hour and minute wheels, seven day toggles
 * and Start/Cancel buttons. The constructor takes the first alarm from the shared
 * MultiAlarmManager, creating and registering one if none exist. Wheel moves and day clicks write
 * straight into that alarm, and Start/Cancel change its enabled flag and then schedule or cancel
 * the next system alarm. Button texts, images and the alarm message come from a static map that is
 * filled when an "alert" XML download completes on a worker thread. Styling is then posted to the
 * main thread, and ViewDidLoad must run before ViewDidAppear or UpdateUI, since it finds the
 * wheels and builds the shared colors and drawables.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import libs.warptec.ChainRunnables.CRDataBundleThumbnailImageRequest;
import libs.warptec.Data.DataBundle;
import libs.warptec.Helpers.DrawableMaker;
import libs.warptec.Interop.AlarmReceiverAbstract;
import libs.warptec.MultiAlarm.MultiAlarm;
import libs.warptec.MultiAlarm.MultiAlarmManager;
import libs.warptec.Parsers.ParserElement;
import libs.warptec.Parsers.WColor;
import libs.warptec.Parsers.WXmlAppInitInfo;
import libs.warptec.R;

public class VCAlert extends XmlInitViewController implements View.OnClickListener
{
	/**
	 * Passed to scheduleNextAlarm when an alarm is scheduled; if it is still null,
	 * NotifyAlarmManager only logs an error and carries on.
	 */
	public static Class<?> AlarmReceiverClass = null;
	
	/**
	 * Runs on the download thread. Each child of an "alert" root becomes a name-to-text entry, a
	 * later child with the same name overwrites an earlier one, and a child with an empty name or
	 * text is skipped.
	 */
	public @Override void _DownloadCompletedForUrl_Threaded(String url, byte[] data, ParserElement xml) 
	{
		Log.e("VCAlert", "download complete");
		// The map is static and shared by every instance, so it is created lazily under the class
		// lock to avoid two threads creating it at once.
		synchronized (VCAlert.class)
		{
			if (_alertConfig == null)
			{
				_alertConfig = new HashMap<String, String>();
			}
		}
		try
		{
			Log.e("VCAlert", "parsing clock XML");
			// Any other root element leaves the map unchanged, but the cache file is still moved
			// and the styling is still posted.
			if ("alert".equals(xml.name()))
			{
				for (ParserElement child = xml.child(); child != null; child = child.sibling())
				{
					try
					{
						String element = child.name();
						String value = child.text();
						if (element.length() > 0 && value.length() > 0)
						{
							synchronized (VCAlert.class) { _alertConfig.put(element, value); }
						}
					} catch (Throwable t) {}
				}
			}
			try { _dataBundle.MoveCacheFileToBundle(url); } catch (Throwable t) {}
		} catch (Throwable t) {}
		
		// Views may only be touched on the UI thread, so the styling is posted to the handler
		// rather than run here; it is posted even when parsing failed.
		ViewController._handler.post(new Runnable() 
		{
			public @Override void run() 
			{
				try {SetImagesAndColors(); } catch (Throwable t) {}	
			}
		});
	}
	
	
	/**
	 * Stays null until the first download completes. The keys read from it are message,
	 * schedule-text, schedule-image, cancel-text and cancel-image.
	 */
	private static HashMap<String, String> _alertConfig = null;
	
	public static final int kViewId_MyViewController_Monday = R.id.VCAlert_Monday;
	public static final int kViewId_MyViewController_Tuesday = R.id.VCAlert_Tuesday;
	public static final int kViewId_MyViewController_Wednesday = R.id.VCAlert_Wednesday;
	public static final int kViewId_MyViewController_Thursday = R.id.VCAlert_Thursday;
	public static final int kViewId_MyViewController_Friday = R.id.VCAlert_Friday;
	public static final int kViewId_MyViewController_Saturday = R.id.VCAlert_Saturday;
	public static final int kViewId_MyViewController_Sunday = R.id.VCAlert_Sunday;
	
	/**
	 * -1 marks these colors as not yet computed; ViewDidLoad fills them once and every instance
	 * then shares them.
	 */
	public static int clrOn = -1;
	public static int clrOff = -1;
	public static Drawable OnBackground = null;
	public static Drawable OffBackground = null;
	
	/**
	 * SetImagesAndColors clears this flag and sets it back whenever any of its steps fails, so the
	 * next ViewDidLoad retries the styling until one run succeeds.
	 */
	private boolean SetImagesAndColorsInViewDidLoad = true;
	public VCAlert(Activity activity) 
	{
		super(activity);
		InitWithXmlId(R.layout.libs_vc_alert);
		
		multiManager = MultiAlarmManager.sharedInstance(_activity);
		if (MultiAlarmManager.DEBUG)
			MultiAlarmManager.Log("VCMultiAlert looking up existing alarms");
		
		// With an empty list a fresh alarm is created and registered, so alarm is never null after
		// construction. setMinute and setHour are then seeded from it for the wheels.
		if (multiManager.getAlarms().size() == 0)
		{
			alarm = multiManager.createAlarm();
			multiManager.addAlarm(alarm);
		}
		else
			alarm = multiManager.getAlarms().get(0);
		
		setMinute = alarm.getMinute();
		setHour = alarm.getHour();
	}
	
	private WheelView hoursWheel = null;
	private WheelView minutesWheel = null;
	
	private int setMinute = -1;
	private int setHour = -1;
	
	private MultiAlarmManager multiManager = null;
	private MultiAlarm alarm = null;
	
	public void ViewDidLoad()
	{
		super.ViewDidLoad();
		if (SetImagesAndColorsInViewDidLoad)
			SetImagesAndColors();
		
		Log.e("VCAlert", "viewDidLoad");
		// Both drawables use the text color: the on state is a filled area and the off state is a
		// 1dp border. They are built only once and reused afterwards.
		if (OnBackground == null)
			OnBackground =  DrawableMaker.MakeAreaDrawable(_xmlAppInitInfo._controllerColorText.ToIntColor());
		if (OffBackground == null)
			OffBackground = DrawableMaker.MakeBorderDrawable(
				_xmlAppInitInfo._controllerColorText.ToIntColor(),
				ViewController.DPValue(1));
		
		// The on state uses the background color for its text and the off state uses the text
		// color, both with alpha forced to 255. A selected day therefore shows background-colored
		// text on a text-colored fill, which inverts the scheme.
		if (clrOn == -1 || clrOff == -1)
		{
			WColor con = _xmlAppInitInfo._controllerColorBg.Copy();
			WColor coff = _xmlAppInitInfo._controllerColorText.Copy();
			con.Alpha = 255;
			coff.Alpha = 255;
			clrOn = con.ToIntColor();
			clrOff = coff.ToIntColor();
		}
		
		// The wheels have to be looked up here because ViewDidAppear and UpdateUI use them without
		// null checks.
		hoursWheel = (WheelView)_view.findViewById(R.id.hours);
        minutesWheel = (WheelView)_view.findViewById(R.id.minutes);
	}
	
	public void ViewDidAppear()
	{
		
		manageButtons();
		
		// The adapters start at 0, so an item index equals its value. Minutes show two digits (5
		// shows as "05"), and cyclic wheels wrap from 59 back to 0.
		hoursWheel.setViewAdapter(new NumericWheelAdapter(_activity, 0, 23));
        hoursWheel.setCyclic(true);
        
        minutesWheel.setViewAdapter(new NumericWheelAdapter(_activity, 0, 59, "%02d"));
        minutesWheel.setCyclic(true);
        
        // The initial positions are set before the listeners are attached, so this positioning
        // does not write back into the alarm.
        hoursWheel.setCurrentItem(setHour);
        minutesWheel.setCurrentItem(setMinute);
        
        addChangingListener(minutesWheel, "min");
        addChangingListener(hoursWheel, "hour");
                
        getMonday().setOnClickListener(this);
        getTuesday().setOnClickListener(this);
        getWednesday().setOnClickListener(this);
        getThursday().setOnClickListener(this);
        getFriday().setOnClickListener(this);
        getSaturday().setOnClickListener(this);
        getSunday().setOnClickListener(this);
        
        UpdateUI();
	}
	
	
	public boolean ViewWillUnload()
	{
		// allowUnload is set before the superclass decides whether the view may unload.
		allowUnload = true;
		return super.ViewWillUnload();
	}
	
	public void ViewDidDisappear()
	{
		
	}
	
	/**
	 * Repaints each day toggle from the alarm's flags: an enabled day gets OnBackground and clrOn.
	 * The wheels are then re-synced to the alarm's stored time.
	 */
	public void UpdateUI()
	{
		getMonday().setBackgroundDrawable(alarm.getMonday() ? OnBackground : OffBackground);
		getTuesday().setBackgroundDrawable(alarm.getTuesday() ? OnBackground : OffBackground);
		getWednesday().setBackgroundDrawable(alarm.getWednesday() ? OnBackground : OffBackground);
		getThursday().setBackgroundDrawable(alarm.getThursday() ? OnBackground : OffBackground);
		getFriday().setBackgroundDrawable(alarm.getFriday() ? OnBackground : OffBackground);
		getSaturday().setBackgroundDrawable(alarm.getSaturday() ? OnBackground : OffBackground);
		getSunday().setBackgroundDrawable(alarm.getSunday() ? OnBackground : OffBackground);
		
		getMonday().setTextColor(alarm.getMonday() ? clrOn : clrOff);
		getTuesday().setTextColor(alarm.getTuesday() ? clrOn : clrOff);
		getWednesday().setTextColor(alarm.getWednesday() ? clrOn : clrOff);
		getThursday().setTextColor(alarm.getThursday() ? clrOn : clrOff);
		getFriday().setTextColor(alarm.getFriday() ? clrOn : clrOff);
		getSaturday().setTextColor(alarm.getSaturday() ? clrOn : clrOff);
		getSunday().setTextColor(alarm.getSunday() ? clrOn : clrOff);
		
		minutesWheel.setCurrentItem(alarm.getMinute());
        hoursWheel.setCurrentItem(alarm.getHour());
	}
	private void addChangingListener(final WheelView wheel, final String label)
	{
		wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) 
            {
            	// The wheels are told apart by identity. Each change is stored both in the field,
            	// so a later ViewDidAppear restores the position, and in the alarm itself.
            	if (wheel == minutesWheel)
            	{
            		setMinute = newValue;
            		alarm.setMinute(newValue);
            	}
            	else if (wheel == hoursWheel)
            	{
            		setHour = newValue;
            		alarm.setHour(newValue);
            	}
            }
        });
	}
 
	private void NotifyAlarmManager()
	{
		if (AlarmReceiverClass == null)
			Log.e("ERROR", "Fix this: Before scheduling an alarm, the VCAlert class needs to get assigned an Activity class that should be lauched on start.");
		
		try
		{
			// If no download has filled the map yet, get throws a NullPointerException. The catch
			// then leaves the alarm's message unchanged.
			alarm.setMessage(_alertConfig.get("message"));
		}
		catch (Exception e) { }
		
		long next = alarm.nextAlarm();
		
		// A positive next time schedules through the manager with the receiver class; zero or a
		// negative value cancels any pending system alarm instead.
		if (next > 0)
		{
			multiManager.scheduleNextAlarm(AlarmReceiverClass);
		}
		else
		{
			AlarmReceiverAbstract.CancelAlarm(_activity);
		}
	}
	
	/**
	 * An enabled alarm hides Start and shows Cancel and the overlay, and a disabled one does the
	 * reverse. Each call has its own try block, so a missing view does not stop the others.
	 */
	private void manageButtons()
	{
		if (alarm.getEnabled())
		{
			try { getButtonStart().setVisibility(View.GONE); } catch (Exception e) {}
			try { getButtonCancel().setVisibility(View.VISIBLE); } catch (Exception e) {}
			try { getEnabledInterface().setVisibility(View.VISIBLE); } catch (Exception e) {}
		}
		else
		{
			try { getButtonStart().setVisibility(View.VISIBLE); } catch (Exception e) {}
			try { getButtonCancel().setVisibility(View.GONE); } catch (Exception e) {}
			try { getEnabledInterface().setVisibility(View.GONE); } catch (Exception e) {}
		}
	}
	
	public void onClick(View v) 
	{
		int id = v.getId();
		
		// Day clicks only flip that day's flag, which UpdateUI then shows. They neither reschedule
		// nor cancel, so a change reaches the system only on the next Start or Cancel.
		if (id == R.id.VCAlert_Monday)
			alarm.setMonday(!alarm.getMonday());
		else if (id == R.id.VCAlert_Tuesday)
			alarm.setTuesday(!alarm.getTuesday());
		else if (id == R.id.VCAlert_Wednesday)
			alarm.setWednesday(!alarm.getWednesday());
		else if (id == R.id.VCAlert_Thursday)
			alarm.setThursday(!alarm.getThursday());
		else if (id == R.id.VCAlert_Friday)
			alarm.setFriday(!alarm.getFriday());
		else if (id == R.id.VCAlert_Saturday)
			alarm.setSaturday(!alarm.getSaturday());
		else if (id == R.id.VCAlert_Sunday)
			alarm.setSunday(!alarm.getSunday());
		else if (id == R.id.VCAlert_Start)
		{
			// The enabled flag must change before manageButtons and NotifyAlarmManager, because
			// both read it.
			alarm.setEnabled(true);
			manageButtons();
			NotifyAlarmManager();
		}
		else if (id == R.id.VCAlert_Cancel)
		{
			alarm.setEnabled(false);
			manageButtons();
			NotifyAlarmManager();
		}
		else if (id == R.id.VCAlert_EnabledInterface)
		{
			// clicks on the enabled overlay are swallowed
			return;
		}
		
		UpdateUI();
	}
	public TextView getMonday()
	{
		// Returns null when the view is missing or is not a TextView, since a failed cast is
		// caught. Callers such as UpdateUI do not check for null.
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(kViewId_MyViewController_Monday);
		} catch (Exception e) {}
		return ret;
	}
	public TextView getTuesday()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(kViewId_MyViewController_Tuesday);
		} catch (Exception e) {}
		return ret;
	}
	public TextView getWednesday()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(kViewId_MyViewController_Wednesday);
		} catch (Exception e) {}
		return ret;
	}
	public TextView getThursday()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(kViewId_MyViewController_Thursday);
		} catch (Exception e) {}
		return ret;
	}
	public TextView getFriday()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(kViewId_MyViewController_Friday);
		} catch (Exception e) {}
		return ret;
	}
	public TextView getSaturday()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(kViewId_MyViewController_Saturday);
		} catch (Exception e) {}
		return ret;
	}
	public TextView getSunday()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(kViewId_MyViewController_Sunday);
		} catch (Exception e) {}
		return ret;
	}
	public TextView getButtonStart()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(R.id.VCAlert_Start);
		} catch (Exception e) { e.printStackTrace(); }
		return ret;
	}
	public TextView getButtonCancel()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(R.id.VCAlert_Cancel);
		} catch (Exception e) { e.printStackTrace(); }
		return ret;
	}
	public TextView getEnabledText()
	{
		TextView ret = null;
		try
		{
			ret = (TextView)_view.findViewById(R.id.VCAlert_EnabledText);
		} catch (Exception e) { e.printStackTrace(); }
		return ret;
	}
	public View getEnabledInterface()
	{
		View ret = null;
		try
		{
			ret = _view.findViewById(R.id.VCAlert_EnabledInterface);
		} catch (Exception e) { e.printStackTrace(); }
		return ret;
	}
	
	
	/**
	 * Runs both from ViewDidLoad and after a download. Each block has its own try, so one failure
	 * neither stops the rest nor undoes what already ran. For example, before any download the map
	 * is null: the click listener is still attached, setText throws, and the flag goes back to
	 * true.
	 */
	protected void SetImagesAndColors()
	{
		Log.e("VCAlert", "setting images and colors");
		SetImagesAndColorsInViewDidLoad = false;
		try
		{
			TextView buttonStart = getButtonStart();
			TextView buttonCancel = getButtonCancel();
			
			try
			{
				buttonStart.setOnClickListener(this);
				buttonStart.setText(_alertConfig.get("schedule-text"));
				buttonStart.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
			}  catch (Throwable t1) 
			{
				SetImagesAndColorsInViewDidLoad = true;
				t1.printStackTrace();
			}
			try
			{
				// The resolved address is fetched through the shared data bundle and set as the
				// button's background. An empty or null address, or a missing button, skips the
				// request.
				String image = WXmlAppInitInfo.ResolveAddress(_alertConfig.get("schedule-image"));
				if (image != null && image.length() > 0 && buttonStart != null)
				{
					CRDataBundleThumbnailImageRequest tir = new CRDataBundleThumbnailImageRequest(image, DataBundle.SharedDataBundle(), true);
					tir.AddBackgroundView(buttonStart, true);
					tir.QuickCheckWithThreadControllerforNetworkAccess(null); 
				}
			}  catch (Throwable t1) 
			{
				SetImagesAndColorsInViewDidLoad = true;
				t1.printStackTrace();
			}
			
			
			try
			{
				buttonCancel.setOnClickListener(this);
				buttonCancel.setText(_alertConfig.get("cancel-text"));
				buttonCancel.setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
			}  catch (Throwable t1) 
			{
				SetImagesAndColorsInViewDidLoad = true;
				t1.printStackTrace();
			}
			try
			{
				String image = WXmlAppInitInfo.ResolveAddress(_alertConfig.get("cancel-image"));
				if (image != null && image.length() > 0 && buttonCancel != null)
				{
					CRDataBundleThumbnailImageRequest tir = new CRDataBundleThumbnailImageRequest(image, DataBundle.SharedDataBundle(), true);
					tir.AddBackgroundView(buttonCancel, true);
					tir.QuickCheckWithThreadControllerforNetworkAccess(null); 
				}
			}  catch (Throwable t1) 
			{
				SetImagesAndColorsInViewDidLoad = true;
				t1.printStackTrace();
			}
			
			try
			{
				// A missing text view throws a NullPointerException here, which marks the styling
				// for a retry.
				getEnabledText().setTextColor(_xmlAppInitInfo._controllerColorText.ToIntColor());
			}  catch (Throwable t1) 
			{
				SetImagesAndColorsInViewDidLoad = true;
				t1.printStackTrace();
			}
			try
			{
				View enabledInterface = getEnabledInterface();
				// The overlay gets this listener so that onClick can swallow its clicks, and it
				// gets the screen's background color.
				enabledInterface.setOnClickListener(this);
				enabledInterface.setBackgroundColor(_xmlAppInitInfo._controllerColorBg.ToIntColor());
			}  catch (Throwable t1) 
			{
				SetImagesAndColorsInViewDidLoad = true;
				t1.printStackTrace();
			}
			
			
		} catch (Throwable t) {t.printStackTrace(); }
		
	}
}
