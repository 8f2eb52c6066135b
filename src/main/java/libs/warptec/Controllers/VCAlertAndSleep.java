/*
 * Drives a screen for setting a wake-up alarm and a sleep timer with two wheels, one for hours and
 * one for minutes. Tapping the start row opens the wheels in Clock mode, where they pick an
 * absolute time; tapping the stop row opens them in Timer mode, where they pick a remaining
 * interval. Applying a value goes from WheelInputRouting.onClick to SetAlarm or SetSleep, which
 * schedule the work and call saveTimes. The times live in static fields shared by every instance
 * and are written to and read from the private file "alertandsleep". RequestUpdate refreshes both
 * labels every 15 seconds while the view is shown. A delegate must be set before the view appears,
 * because most paths call it without a null check.
 */
package libs.warptec.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import libs.warptec.Animation.AlphaAnimator;
import libs.warptec.Interop.AlarmReceiver;
import libs.warptec.R;

public class VCAlertAndSleep extends ViewController implements View.OnClickListener
{
	/**
	 * Activity class handed to AlarmReceiver when an alarm is scheduled; static, so one assignment
	 * serves every instance.
	 */
	public static Class<?> startActivityClass = null;

	public static final int kViewId_MyViewController_WheelContainer = R.id.VCAlertAndSleep_Wheels;
	public static final int kViewId_MyViewController_HoursWheel=R.id.hours;
	public static final int kViewId_MyViewController_MinutesWheel=R.id.minutes;
	public static final int kViewId_MyViewController_ButtonStartIcon=R.id.VCAlertAndSleep_StartIcon;
	public static final int kViewId_MyViewController_ButtonStartText=R.id.VCAlertAndSleep_StartText;
	public static final int kViewId_MyViewController_ButtonStopIcon=R.id.VCAlertAndSleep_StopIcon;
	public static final int kViewId_MyViewController_ButtonStopText=R.id.VCAlertAndSleep_StopText;
	public static final int kViewId_MyViewController_ButtonCancelIcon=R.id.VCAlertAndSleep_CancelIcon;
	public static final int kViewId_MyViewController_ButtonCancelText=R.id.VCAlertAndSleep_CancelText;
	public static final int kViewId_MyViewController_ButtonApplyTime=R.id.VCAlertAndSleep_ApplyTime;
	public static final int kViewId_MyViewController_Start = R.id.VCAlertAndSleep_Start;
	public static final int kViewId_MyViewController_Stop = R.id.VCAlertAndSleep_Stop;
	public static final int kViewId_MyViewController_Cancel = R.id.VCAlertAndSleep_Cancel;

	/**
	 * Runnable posted on the handler to stop the stream at the end of a sleep interval.
	 */
	public static abstract class VCAlertAndSleepStreamStopper implements Runnable
	{
		/**
		 * Absolute wall-clock time in milliseconds at which the stopper is due. The constructor
		 * uses it to drop a stale stopper, and ViewDidAppear uses it to repost the remaining
		 * delay.
		 */
		protected long fireTime = 0;
	}

	/**
	 * Static so the pending stopper, and the alarm, sleep and quit times below, outlive any one
	 * controller instance. A time of 0 means unset.
	 */
	private static VCAlertAndSleepStreamStopper streamStopper = null;
	private static long startStreamTime = 0;
	private static long stopStreamTime = 0;
	private static long quitAppTime = 0;

	// Methods of interest the delegate can or must implement

	public interface VCAlertAndSleepDelegate
	{
		public String StringForDisplayingAlertCalendar( Calendar c );
		public String StringForDisplayingNoAlert();
		public String StringForAlertMessageToTheUser();
		public String StringForDisplayingSleepInterval( long miliseconds );			
		public String StringForDisplayingNoSleep();
		public String StringForDisplayingMessageAfterAlertWasSet(); // if nil, not explicitly shown to the user
		public VCAlertAndSleepStreamStopper RunnableForStoppingStream();
		public void notifyNewInstance( VCAlertAndSleep instance );
		
		public void scheduleAppQuitAfterInterval( long miliseconds );
		public void cancelAppQuitInterval();
	}

	private VCAlertAndSleepDelegate delegate = null; 

	public VCAlertAndSleepDelegate getDelegate() 
	{
		return delegate;
	}
	
	public void setDelegate(VCAlertAndSleepDelegate newDelegate) 
	{
		// newDelegate must be non-null, since notifyNewInstance is called on it at once.
		delegate = newDelegate;
		delegate.notifyNewInstance( this );
	}

	public VCAlertAndSleep( Activity activity ) 
	{
		super(activity);
		// Clears static state that has already expired, so a new instance starts without a stopper
		// or times from the past. quitAppTime is left alone here; loadTimes clears it instead.
		long now = System.currentTimeMillis();
		
		if( streamStopper != null )
		{
			if( streamStopper.fireTime < now )
			{
				Handler().removeCallbacks( streamStopper );				
				streamStopper = null;
			}	
		}		
		if( startStreamTime != 0 )
		{
			if( startStreamTime < now )
			{
				startStreamTime = 0;
			}
		}		
		if( stopStreamTime  != 0 )
		{
			if( stopStreamTime < now )
			{
				stopStreamTime = 0;
			}
		}		
	}
	
	public RelativeLayout getStartRow() 
	{
		RelativeLayout row = null;
		// Each getter below catches any exception, such as a failed cast, and returns null
		// instead, so callers get null rather than an exception.
		try {
			row = (RelativeLayout) _view.findViewById( kViewId_MyViewController_Start );
		} catch (Exception e) {
		}
		return row;
	}

	public RelativeLayout getStopRow() 
	{
		RelativeLayout row = null;
		try {
			row = (RelativeLayout) _view.findViewById( kViewId_MyViewController_Stop );
		} catch (Exception e) {
		}
		return row;
	}

	public RelativeLayout getCancelRow() 
	{
		RelativeLayout row = null;
		try {
			row = (RelativeLayout)_view.findViewById( kViewId_MyViewController_Cancel );
		} catch (Exception e) {
		}
		return row;
	}

	public RelativeLayout getWheelContainer() 
	{
		RelativeLayout row = null;
		try {
			row = (RelativeLayout)_view.findViewById( kViewId_MyViewController_WheelContainer );
		} catch (Exception e) {
		}
		return row;
	}
	
   public WheelView getHoursWheel()
    {
    	WheelView view = null;
		try {
			view = (WheelView)_view.findViewById( kViewId_MyViewController_HoursWheel );
		} catch (Exception e) {
		}
		return view;
   } 

   public WheelView getMinutesWheel()
    {
    	WheelView view = null;
		try {
			view = (WheelView)_view.findViewById( kViewId_MyViewController_MinutesWheel );
		} catch (Exception e) {
		}
		return view;
   } 
	
	public View getButtonStartIcon() 
	{
		View view = null;
		try {
			view = _view.findViewById( kViewId_MyViewController_ButtonStartIcon );
		} catch (Exception e) {
		}
		return view;
	}

	public TextView getButtonStartText() 
	{
		TextView view = null;
		try {
			view = (TextView)_view.findViewById( kViewId_MyViewController_ButtonStartText );
		} catch (Exception e) {
		}
		return view;
	}

	
	public View getButtonStopIcon() 
	{
		View view = null;
		try {
			view = _view.findViewById( kViewId_MyViewController_ButtonStopIcon );
		} catch (Exception e) {
		}
		return view;
	}
	
	public TextView getButtonStopText() 
	{
		TextView view = null;
		try {
			view = (TextView)_view.findViewById( kViewId_MyViewController_ButtonStopText );
		} catch (Exception e) {
		}
		return view;
	}

	public View getButtonCancelIcon() 
	{
		View view = null;
		try {
			view = _view.findViewById( kViewId_MyViewController_ButtonCancelIcon );
		} catch (Exception e) {
		}
		return view;
	}

	public View getButtonApplyTime() 
	{
		View view = null;
		try 
		{
			view = _view.findViewById( kViewId_MyViewController_ButtonApplyTime );
		} catch (Exception e) {
		}
		return view;
	}
	
	protected void stopIntervalChanged()
	{
		SetSleep();
	}

	protected void startIntervalChanged()
	{
		SetAlarm();
	}

	public void updateDisplay() 
	{
		// Runs the refresh at once; the runnable then reposts itself.
		RequestUpdate.run();
	}

	private final Runnable RequestUpdate = new Runnable() 
	{
	     public void run() 
	     {
	        // Removing pending copies first keeps only one 15-second refresh chain alive, however
	        // often updateDisplay or ViewDidAppear triggers a run.
	        Handler().removeCallbacks(this);

	        Calendar c = Calendar.getInstance();
	        String s;

			if( startStreamTime > System.currentTimeMillis() )
			{
				c.setTimeInMillis( startStreamTime );
				s = delegate.StringForDisplayingAlertCalendar( c );
			}
			else
			{
				startStreamTime = 0;
				s = delegate.StringForDisplayingNoAlert();
			}
				// A null string from the delegate leaves the label's current text unchanged.
				if( s != null ) getButtonStartText().setText( s );
			
			// Remaining sleep time. For example, if stopStreamTime is 90,000 ms ahead, diff is
			// 90,000 and the delegate formats that interval.
			long diff = stopStreamTime - System.currentTimeMillis();
			if( diff > 0 )
			{
				c.setTimeInMillis( diff );
				s = delegate.StringForDisplayingSleepInterval( diff );
			}
			else
			{
				stopStreamTime = 0;
				s = delegate.StringForDisplayingNoSleep();
			}				
			if( s != null ) getButtonStopText().setText( s );
						
	        Handler().postDelayed(this, 15000);
	     }
	};
	
	private WheelInputRouting currentRouting = null;
	private boolean isStartScheduled = false;
	
	/**
	 * Clock means the wheels edit an absolute time of day; Timer means they edit a duration from
	 * now.
	 */
	private static enum Mode
	{
		Clock,
		Timer
	}
	
	/**
	 * Holds one wheel-editing session. Creating it sets up the wheels and registers itself as
	 * currentRouting; applying or cancelling ends the session and clears currentRouting.
	 */
	private class WheelInputRouting implements View.OnClickListener
	{		
		/**
		 * A timestamp in Clock mode, and milliseconds remaining in Timer mode once the constructor
		 * has subtracted now.
		 */
		private long currentInterval;
	
		private Mode wheelMode;
		
		public WheelInputRouting( long startInterval, Mode mode )
		{
			// every constant and view is set, the WheelInputRouting
			// automatically animates the wheels on the screen
			// and put the code to react to new input
			// behaviour for setting a timestamp and timer input vary
			// on initialitation, it is decided what the current mode/routing should be
			currentInterval = startInterval;
			wheelMode = mode;
		
			currentRouting = this;
			// Only a hidden container gets the AlphaAnimator built with 0. ViewDidLoad sets the
			// container to INVISIBLE, so the first session takes this branch.
			if( getWheelContainer().getVisibility() != View.VISIBLE )
			{
				AlphaAnimator aa = new AlphaAnimator( getWheelContainer(), 0 );
				aa.run();
			}			
			long now = System.currentTimeMillis();

			if( wheelMode == Mode.Clock )
			{
				// startInterval is a timestamp
				nowCal = Calendar.getInstance();

				boolean make6hours = false;
				// Example: with no alarm set, the start is placed 24 hours ahead and the wheels
				// show 06:00, but startStreamTime itself is not changed until Apply.
				if( 0==currentInterval || currentInterval < now)
				{
					// there was no start time set.
					// Set the start time now to the next day and init the wheels with 6:00
					// But do not set the actual timer value
					currentInterval = now+DateUtils.DAY_IN_MILLIS; // next day
					make6hours = true;
				}

				nowCal.setTimeInMillis( currentInterval );
				
				// feed the wheels with the actual date/time
				if( make6hours )
				{
					nowCal.set(Calendar.HOUR_OF_DAY, 6 );
					nowCal.set(Calendar.MINUTE, 0 );
				}				
				setMinute = nowCal.get(Calendar.MINUTE);
				setHour   = nowCal.get(Calendar.HOUR_OF_DAY);
			}
			else
			{
				// startInterval becomes a miliseconds-timer:
				// substract current timestamp
				nowCal = Calendar.getInstance( TimeZone.getTimeZone("GMT"));

				// feed the wheels with the remaining interval
				currentInterval -= now;
				if( currentInterval < 0 ) currentInterval = 1200000; // sane default: 20min
				nowCal.setTimeInMillis( currentInterval );
				setMinute = nowCal.get(Calendar.MINUTE);
				setHour   = nowCal.get(Calendar.HOUR_OF_DAY);
			}
			hoursWheel = getHoursWheel();
			minutesWheel = getMinutesWheel();

			// The hour wheel covers 0–23 and the minute wheel 0–59. Both are cyclic, and each
			// wheel's item index equals its value, which the listener below relies on.
			hoursWheel.setViewAdapter(new NumericWheelAdapter(_activity, 0, 23));
			hoursWheel.setCyclic(true);			
			
			minutesWheel.setViewAdapter(new NumericWheelAdapter(_activity, 0, 59, "%02d"));
			minutesWheel.setCyclic(true);

            hoursWheel.setCurrentItem( (int)setHour );
            minutesWheel.setCurrentItem( (int)setMinute );
						
			addChangingListener(minutesWheel);
			addChangingListener(hoursWheel);
			
			getButtonApplyTime().setOnClickListener(this);
		}

		   private void addChangingListener(final WheelView wheel) 
		   {
			   
			   // Keeps setHour and setMinute in step with the wheels, so Apply reads the latest
			   // selection without querying the wheels.
			   wheel.addChangingListener(new OnWheelChangedListener() 
			   {
		            public void onChanged(WheelView wheel, int oldValue, int newValue) 
		            {
		            	if( wheel == minutesWheel )
		            	{
		            		setMinute = newValue;
		            	}
		            	else if( wheel == hoursWheel )
		            	{
		            		setHour = newValue;
		            	}					
		           }
		       });
		   }
		   
		private Calendar nowCal;
		/**
		 * Values of the current selection, written by the constructor and by the wheel listener.
		 */
		long setMinute;
	    long setHour;
		private WheelView hoursWheel;
		private WheelView minutesWheel;

		public void onClick(View view) 
		{
			View applyTimeButton = getButtonApplyTime();
			if( view==applyTimeButton )
			{
				// Clock mode: build today's date at the chosen hour and minute with seconds
				// zeroed, then move it forward whole days until it is more than 30 seconds in the
				// future.
				if( wheelMode != Mode.Timer )
				{
					// timestamp
					nowCal.setTimeInMillis(System.currentTimeMillis());

					nowCal.set(Calendar.MINUTE, (int) setMinute );
					nowCal.set(Calendar.HOUR_OF_DAY, (int) setHour );	   
					nowCal.set(Calendar.SECOND, 0 );
					nowCal.set(Calendar.MILLISECOND, 0 );

					long Now = System.currentTimeMillis();
					long StartTS = nowCal.getTimeInMillis();				
					// calculate timestamp
					while( Now+30000 >= StartTS )
					{
						StartTS += DateUtils.DAY_IN_MILLIS; // add 1 day
					}
					nowCal.setTimeInMillis(StartTS );
					startStreamTime = StartTS;
					startIntervalChanged();
				}								
				else
				{
					// miliseconds
					// calculate interval
					long stopInMillis = setMinute * 60 * 1000;
					stopInMillis += setHour * 60 * 60 * 1000;
					stopStreamTime = System.currentTimeMillis() + stopInMillis;
					stopIntervalChanged();
				}
				
				// The session closes after an apply; the wheels then take new input only through a
				// fresh routing.
				cancel();					
			}
		}
		
		public void cancel() 
		{
			AlphaAnimator aa = new AlphaAnimator( getWheelContainer(), 1 );
			aa.run();

			// Clearing currentRouting lets the next tap on the start or stop row open a new
			// session.
			currentRouting = null;
		}
	}

	public Class<?> getStartActivityClass() 
	{
		return startActivityClass;
	}

	public void setStartActivityClass( Class<?> newStartActivityClass) 
	{
		startActivityClass = newStartActivityClass;
	}
	
	private void SetAlarm()
	{
		if( startActivityClass == null ) Log.e("ERROR", "Fix this: Before scheduling an alarm, the VCAlert class needs to get assigned an Activity class that should be lauched on start.");

		// Registers the alarm for startStreamTime. The delegate supplies the text shown to the
		// user when it fires.
		AlarmReceiver.NotifyAlarmManager( 
				startStreamTime,
				_activity,
				delegate.StringForAlertMessageToTheUser(),
				startActivityClass );

		String s = delegate.StringForDisplayingMessageAfterAlertWasSet();
		
		if( s != null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( _activity );
			builder.setMessage( s )
				   .setCancelable(true)
				   .setNegativeButton("OK", 			    		   
				   new DialogInterface.OnClickListener() 
			   {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			                dialog.cancel();
			           }
			   });
			builder.show();
		}
		// Quit is planned 10 seconds before the alarm. For example, an alarm 600,000 ms away gives
		// a quit delay of 590,000 ms.
		quitAppTime = startStreamTime - 10000;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis( startStreamTime );
		s = delegate.StringForDisplayingAlertCalendar( c );
		getButtonStartText().setText( s  );
		delegate.scheduleAppQuitAfterInterval( quitAppTime - System.currentTimeMillis() );
		// Saves the times so they survive a new instance or a restart of the process.
		saveTimes( _activity );
	}

	private void SetSleep() 
	{
		// Removes any earlier stopper first, so at most one stopper stays queued.
		if( streamStopper != null )
		{
			Handler().removeCallbacks( streamStopper );
			streamStopper = null;
		}
		long delay = stopStreamTime - System.currentTimeMillis(); 
		if( delay > 0 )
		{
			String s = delegate.StringForDisplayingSleepInterval( delay );			
			getButtonStopText().setText( s );
			// A fresh stopper comes from the delegate each time. Its fireTime is stored so later
			// code can compute the time left.
			streamStopper = delegate.RunnableForStoppingStream();
			streamStopper.fireTime = stopStreamTime;
			Handler().postDelayed( streamStopper, delay );
		}
		else
		{
			String s = delegate.StringForDisplayingNoSleep();			
			getButtonStopText().setText( s );
		}
		saveTimes( _activity );
	}

	private void Cancel() 
	{
		// Clears the alarm, the pending stopper, all three times and the scheduled quit, then
		// saves the zeros.
		AlarmReceiver.CancelAlarm( _activity );

		if( streamStopper != null )
		{
			Handler().removeCallbacks( streamStopper );
			streamStopper = null;
		}
		getButtonStartText().setText( delegate.StringForDisplayingNoAlert() );
		getButtonStopText().setText( delegate.StringForDisplayingNoSleep() );

		startStreamTime = 0;
		stopStreamTime  = 0;
		quitAppTime = 0;
		delegate.cancelAppQuitInterval();
		saveTimes( _activity );
	}

	@Override
	public ViewControllerView View()
	{
		// Falls back to the library layout when no layout id was given.
		if(_xmlId==0) 
			_xmlId=R.layout.libs_vc_alert_and_sleep;
		return super.View();
	}
	
	@Override
	public void LoadView( ViewControllerView _contentView ) 
	{
	}
	
	@Override
	public void ViewDidLoad() 
	{
		// The wheels stay hidden until the start or stop row opens a session.
		getWheelContainer().setVisibility( RelativeLayout.INVISIBLE );
		getCancelRow().setOnClickListener(this);
		getStartRow().setOnClickListener(this);
		getStopRow().setOnClickListener(this);
	}

	@Override
	public void ViewDidDisappear() 
	{
		// Stops the refresh chain while off screen and saves the current times.
		Handler().removeCallbacks( RequestUpdate );
		saveTimes( _activity );
	}

	@Override
	public void ViewDidAppear() 
	{
		// Reloads the saved times first, so the quit scheduling and label refresh below use the
		// stored values.
		loadTimes( _activity );
		if( quitAppTime > 0 ) 
		{
			// Recomputes the quit delay from the absolute quitAppTime, which loadTimes has already
			// reset to 0 if it has passed.
			delegate.scheduleAppQuitAfterInterval( quitAppTime - System.currentTimeMillis() );
		}		
		if( streamStopper != null )
		{
			try {
				Handler().removeCallbacks( streamStopper );
			} catch (Exception e) {
				Log.e("EXC in VCAlertAndSleep.java.ViewDidAppear", "See stack trace on next line.");
				e.printStackTrace();
			}
			// Repost with the time left until its own fire time. It is removed first so the same
			// stopper is never queued twice.
			Handler().postDelayed( streamStopper, streamStopper.fireTime - System.currentTimeMillis() );
		}
		// Posted rather than run, so the first refresh happens after this method returns.
		Handler().post( RequestUpdate );
		if( startActivityClass == null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( _activity );
			builder.setMessage("Warnung! StartActivityClass fehlt!" )
				   .setCancelable(true)
				   .setNegativeButton("OK", 
			   new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			                dialog.cancel();
			           }
			   });
			builder.show();
		}
	}

	@Override
	public boolean ViewWillUnload() 
	{
		return true;
	}
	
	public void onClick(View view) 
	{
		if( view == getStartRow() )
		{
			// A tap in the same mode keeps the open session and its wheel positions. A tap in the
			// other mode starts a new session, which replaces currentRouting.
			if( currentRouting == null || currentRouting.wheelMode != Mode.Clock  ) new WheelInputRouting( startStreamTime, Mode.Clock );
		}
		else if( view == getStopRow() )
		{
			if( currentRouting == null || currentRouting.wheelMode != Mode.Timer  ) new WheelInputRouting( stopStreamTime, Mode.Timer );
		}
		else if( view == getCancelRow() )
		{
			// Ends any open session before clearing all scheduled state.
			if( currentRouting != null ) currentRouting.cancel();
			Cancel();
		}
	}

	private static void saveTimes( Context ctx )
	{
		// Format is "start:stop:quit:". The trailing colon keeps the unused zero bytes of the read
		// buffer out of the third field when loadTimes splits the text.
		String saveString = startStreamTime +":"+ stopStreamTime +":"+ quitAppTime+":";
		try {
			// MODE_PRIVATE overwrites the previous file.
			FileOutputStream fos = ctx.getApplicationContext().openFileOutput("alertandsleep", Context.MODE_PRIVATE);
			fos.write(saveString.getBytes());
			fos.close();
		} catch (Exception e) {
			Log.e("EXC in VCAlertAndSleep.java.saveTimes", "See stack trace on next line.");
			e.printStackTrace();
		}
	}

	public static void loadTimes( Context ctx )
	{
		try 
		{
			byte[] buffer = new byte[1024];
			FileInputStream fis = ctx.getApplicationContext().openFileInput("alertandsleep");
			int readBytes = fis.read( buffer, 0, buffer.length );
			fis.close();
			// A missing file throws inside the outer try, so nothing is parsed and the fields keep
			// their values.
			if( readBytes>-1 )			
			{
				String[] s = new String( buffer ).split(":");
				// Each field is parsed on its own, so one bad field leaves its old value and the
				// others still load.
				try {
					startStreamTime = Long.parseLong( s[0] );
				} catch (Exception e) {
					Log.e("EXC in VCAlertAndSleep.java.loadTimes", "See stack trace on next line.");
					e.printStackTrace();
				}				
				try {
					stopStreamTime = Long.parseLong( s[1] );
				} catch (Exception e) {
					Log.e("EXC in VCAlertAndSleep.java.loadTimes", "See stack trace on next line.");
					e.printStackTrace();
				}				
				try {
					quitAppTime = Long.parseLong( s[2] );
				} catch (Exception e) {
					Log.e("EXC in VCAlertAndSleep.java.loadTimes", "See stack trace on next line.");
					e.printStackTrace();
				}				
				long now = System.currentTimeMillis();
				// Times already in the past are reset to 0, the value the rest of the class reads
				// as unset.
				if( startStreamTime < now ) startStreamTime = 0;
				if( stopStreamTime < now ) stopStreamTime = 0;
				if( quitAppTime < now ) quitAppTime = 0;				
			}
		} catch (Exception e) {
			Log.e("EXC in VCAlertAndSleep.java.saveTimes", "See stack trace on next line.");
			e.printStackTrace();
		}
	}

	public static long getIntervalForAppQuit()
	{
		// Clamped so callers never get a negative delay. For example, a quit time 5,000 ms in the
		// past gives 0.
		long intervl = quitAppTime - System.currentTimeMillis();
		if( intervl <= 0 ) intervl = 0;
		return intervl;
	}

	public static long getIntervalForStreamStop()
	{
		long intervl = stopStreamTime - System.currentTimeMillis();
		if( intervl <= 0 ) intervl = 0;
		return intervl;
	}

	/**
	 * Lets other code install a stopper from outside the screen. Any pending stopper is removed
	 * first, and fireTime is set to now plus interval so instances can reschedule it later.
	 */
	public static void registerStreamStopperWithInterval( VCAlertAndSleepStreamStopper stopper, long interval )
	{
		if( streamStopper != null )
		{
			Handler().removeCallbacks( streamStopper );
		}
		streamStopper = stopper;
		try {
			stopper.fireTime =System.currentTimeMillis()+interval;
			Handler().postDelayed( streamStopper, interval );
		} catch (Exception e) {
			Log.e("EXC in VCAlertAndSleep.java.registerStreamStopperWithInterval", "See stack trace on next line.");
			e.printStackTrace();
		}
	}
}
