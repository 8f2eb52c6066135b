/*
 * Plays one audio stream at a time through static methods, keeping a stack of url and decoder
 * pairs. StartStream pushes an entry and StopStream pops one, while PauseStream and ResumeStream
 * stop and restart the top entry without changing the stack. The single manager instance listens
 * to every streamer it creates and turns status changes into WNotificationCenter notifications.
 * When appTimizrSecKey is set, each start and end is reported to Apptimizr. A phone-state listener
 * pauses playback when a call rings or is answered and resumes it when the line goes idle.
 */
package libs.warptec.Data;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

import libs.warptec.Apptimizr.Apptimizr;
import libs.warptec.Interop.WNotificationCenter;
import libs.warptec.Media.AACStreamer;
import libs.warptec.Media.MP3Streamer;
import libs.warptec.Media.RadioTunes_Streamer;
import libs.warptec.Media.Streamer;

public class WarptecStreamerManager implements Streamer.StreamStatusListener
{
	public static final String kWarptecStreamerManagerNotification_PlaybackDidStart = "kWarptecStreamerManagerNotification_PlaybackDidStart";
	
	public static final String kWarptecStreamerManagerNotification_PlaybackDidStop = "kWarptecStreamerManagerNotification_PlaybackDidStop";
	
	public static final String kWarptecStreamerManagerNotification_UrlChanged = "audiourl";
	
	public static final String kNotificationStreamerStatusChanged = "kNotificationStreamerStatusChanged";
	
	/**
	 * A null key turns off Apptimizr reporting; a category of -1 or below starts without a
	 * category.
	 */
	public static String appTimizrSecKey = null;
	public static int nextAppTimizrCategogy = -1;
	/**
	 * Must be set before StartStream, ResumeStream or SetupPhoneInterruptionHandler, since
	 * streamers and the TelephonyManager are obtained from it.
	 */
	public static Context context = null;
	
	public static enum StreamerClass
	{
		MP3,
		AAC,
		RTunes
	}
	
	/**
	 * Playing and Stopped also post a start or stop notification carrying the streamer's StartUrl;
	 * every status, including those two, then posts the general status-changed notification with
	 * the streamer as sender.
	 */
	@Override
	public void StreamerStatusChanged(Streamer streamer,
			Streamer.StreamerStatus status) 
	{
		if (status == Streamer.StreamerStatus.Playing)
		{
			WNotificationCenter.PostNotification(
					kWarptecStreamerManagerNotification_PlaybackDidStart, 
					null, 
					streamer.StartUrl);
		}
		else if (status == Streamer.StreamerStatus.Stopped)
		{
			WNotificationCenter.PostNotification(
					kWarptecStreamerManagerNotification_PlaybackDidStop, 
					null, 
					streamer.StartUrl);
		}
		WNotificationCenter.PostNotification(
				kNotificationStreamerStatusChanged, 
				streamer, 
				status);
	}
	
	/**
	 * Null whenever nothing is playing, after a pause or a stop.
	 */
	protected static Streamer CurrentStreamer = null;
	protected static WarptecStreamerManager manager = new WarptecStreamerManager();
	
	private static class UrltoClassAssoc
	{
		public String url = null;
		public StreamerClass clss = null;
		
		/**
		 * Builds a fresh streamer on each call; a null clss makes the switch throw
		 * NullPointerException, which the callers catch and log.
		 */
		public Streamer CreateInstance()
		{
			Streamer streamer = null;
			switch(this.clss)
			{
			case MP3:
				streamer = new MP3Streamer(WarptecStreamerManager.context);
				break;
			case AAC:
				streamer = new AACStreamer(WarptecStreamerManager.context);
				break;
			case RTunes:
				streamer = new RadioTunes_Streamer(WarptecStreamerManager.context);
				break;
			default:
				break;
			}
			return(streamer);
		}
		
	}
	
	/**
	 * Used as a stack: the last entry is what ResumeStream restarts and what StopStream removes.
	 */
	protected static ArrayList<UrltoClassAssoc> playqueue = new ArrayList<UrltoClassAssoc>();
	
	
	/**
	 * Returns true only for a non-empty address when no exception occurs. A playing stream is
	 * paused first, not popped, so its entry stays underneath the new one. Even with a null or
	 * empty address the current stream is still paused.
	 */
	public static boolean StartStream(
			String address,
			StreamerClass classToUse)
	{
		try
		{
			if (CurrentStreamer!=null)
			{
				WarptecStreamerManager.PauseStream();
			}
			if((address!=null) && (address.length()>0))
			{
				WarptecPublicVariableStore.SetVariable(WarptecStreamerManager.kWarptecStreamerManagerNotification_UrlChanged, address, null);
				
				UrltoClassAssoc ass = new UrltoClassAssoc();
				ass.url = address;
				ass.clss = classToUse;
				playqueue.add(ass);

				CurrentStreamer = ass.CreateInstance();
				CurrentStreamer.SetStreamStatusListener(manager);
				CurrentStreamer.Start(address);
				
				if(WarptecStreamerManager.appTimizrSecKey != null)
				{
					Apptimizr tmzr = new Apptimizr(WarptecStreamerManager.context,
							WarptecStreamerManager.appTimizrSecKey);
					if(WarptecStreamerManager.nextAppTimizrCategogy > -1)
					{
						tmzr.setStarted(WarptecStreamerManager.nextAppTimizrCategogy);
					}	
					else
					{
						tmzr.setStarted();
					}
					tmzr.sendApptimizr();
				}
				return(true);
			}
		}
		catch(Exception e)
		{
			Log.e("WarptecStreamerManager","EXC");
			e.printStackTrace();
		}
		return(false);
	}


	/**
	 * Only acts while a streamer is current. With the stack [A, B] and B playing, B is popped, the
	 * stored URL becomes A, and ResumeStream would later play A. Once the stack is empty, get(-1)
	 * throws and the stored URL is set to null.
	 */
	public static boolean StopStream()
	{
		try
		{
			if (CurrentStreamer!=null)
			{
				playqueue.remove(playqueue.size()-1);
				String newurl = null;
				try
				{
					newurl = playqueue.get(playqueue.size()-1).url;
				}
				catch(Exception e)
				{
				}
				try
				{
					WarptecPublicVariableStore.SetVariable(WarptecStreamerManager.kWarptecStreamerManagerNotification_UrlChanged, newurl, null);
				}
				catch(Exception e)
				{
				}
				
				CurrentStreamer.Stop();
				CurrentStreamer = null;
				
				if(WarptecStreamerManager.appTimizrSecKey != null)
				{
					Apptimizr tmzr = new Apptimizr(WarptecStreamerManager.context, WarptecStreamerManager.appTimizrSecKey);
					tmzr.setEnded();
				}
				
				return(true);
			}
		}
		catch(Exception e)
		{
			Log.e("WarptecStreamerManager","EXC");
			e.printStackTrace();
		}
		return(false);
	}


	/**
	 * Restarts the top stack entry without pushing it again; with an empty stack, get(-1) throws
	 * and the exception is logged.
	 */
	public static boolean ResumeStream()
	{
		try
		{	
			UrltoClassAssoc ass = playqueue.get(playqueue.size()-1);
			
			WNotificationCenter.PostNotification(
					WarptecStreamerManager.kWarptecStreamerManagerNotification_UrlChanged, 
					null,
					null);
				CurrentStreamer = ass.CreateInstance();
				CurrentStreamer.SetStreamStatusListener(manager);
				CurrentStreamer.Start(ass.url);
				
				if(WarptecStreamerManager.appTimizrSecKey != null)
				{
					Apptimizr tmzr = new Apptimizr(WarptecStreamerManager.context,
							WarptecStreamerManager.appTimizrSecKey);
					if(WarptecStreamerManager.nextAppTimizrCategogy > -1)
					{
						tmzr.setStarted(WarptecStreamerManager.nextAppTimizrCategogy);
					}	
					else
					{
						tmzr.setStarted();
					}
					tmzr.sendApptimizr();
				}
		}
		catch(Exception e)
		{
			Log.e("WarptecStreamerManager","EXC");
			e.printStackTrace();
		}
		
		return(false);
	}
	/**
	 * Stops the streamer but keeps its stack entry, so ResumeStream can restart the same URL;
	 * returns false when nothing is playing.
	 */
	public static boolean PauseStream()
	{
		try
		{
			if (CurrentStreamer!=null)
			{				
				WNotificationCenter.PostNotification(
						WarptecStreamerManager.kWarptecStreamerManagerNotification_UrlChanged, 
						null,
						null);
				CurrentStreamer.Stop();
				CurrentStreamer = null;
				
				if(WarptecStreamerManager.appTimizrSecKey != null)
				{
					Apptimizr tmzr = new Apptimizr(WarptecStreamerManager.context, WarptecStreamerManager.appTimizrSecKey);
					tmzr.setEnded();
				}
				
				return(true);
			}
		}
		catch(Exception e)
		{
			Log.e("WarptecStreamerManager","EXC");
			e.printStackTrace();
		}
		return(false);
	}
	
	public static Streamer CurrentPlayer()
	{
		return(CurrentStreamer);
	}
	
	protected static PhoneInterruptionHandler phoneHandler = null;
	
	/**
	 * Ringing pauses playback and stores a resume action, so a following off-hook state finds no
	 * current player and keeps that action. Idle runs the action and clears it. Idle with no
	 * stored action throws NullPointerException, which is caught.
	 */
	public static class PhoneInterruptionHandler extends PhoneStateListener
	{
		public Runnable resumeStream = null;
		
		@Override
	    public void onCallStateChanged(int state, String incomingNumber)
		{
	        if(state == TelephonyManager.CALL_STATE_RINGING)
			{
	        	 if(WarptecStreamerManager.CurrentPlayer() != null)
	        	 {
	        		 this.resumeStream = new Runnable()
	        		 {
	        				public void run()
	        				{
	        					WarptecStreamerManager.ResumeStream();
	        				}
	        		 };
	        		 WarptecStreamerManager.PauseStream();
	        	 }
	        }
			else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				if(WarptecStreamerManager.CurrentPlayer() != null)
	        	 {
					this.resumeStream = new Runnable()
	        		 {
	        				public void run()
	        				{
	        					WarptecStreamerManager.ResumeStream();
	        				}
	        		 };
					
	        		 WarptecStreamerManager.PauseStream();
	        	 }
	        }
			else if(state == TelephonyManager.CALL_STATE_IDLE)
			{
				try
				{
					this.resumeStream.run();
				}
				catch(Exception ex)
				{}
				this.resumeStream = null;
	        }
	    }
	}
	
	/**
	 * Each call creates and registers a new handler for call-state changes; failures, such as a
	 * null context, are logged.
	 */
	public static void SetupPhoneInterruptionHandler()
	{
	    try
	    {
	    	phoneHandler = new PhoneInterruptionHandler();
	    	TelephonyManager telephonyManager = ( TelephonyManager )WarptecStreamerManager.context.getSystemService( Context.TELEPHONY_SERVICE );
	    	telephonyManager.listen( phoneHandler, PhoneStateListener.LISTEN_CALL_STATE );
	    }
	    catch(Exception ex)
	    {
	        Log.e("EXC in WarptecStreamerManager.java.SetupPhoneInterruptionHandler","See stack trace on next line.");
	    	ex.printStackTrace();
	    }
	}
}
