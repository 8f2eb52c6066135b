/*
 * Translates headset-unplug and media-button broadcasts into HeadsetAction values and hands them
 * to one listener registered through setHeadPlugListener. onReceive branches on the intent action.
 * A headset plug event reports Unplugged only when its state extra is 0. A media button reports
 * Toggle, Play, Pause or Stop for the key-down of a matching key code. Delivery goes through
 * performOnHeadPlugListener, which reads a static weak reference, so the listener must be held
 * strongly elsewhere or its actions are silently lost once it is collected.
 */
package libs.warptec.Interop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * android:name="libs.warptec.Interop.HeadPlugReceiver" 
 *	<intent-filter>
 *		<action android:name="android.intent.action.HEADSET_PLUG" />
 *      <action android:name="android.intent.action.MEDIA_BUTTON" />
 *  </intent-filter>
 *</receiver>
 * 
 * 
 **/
public class HeadPlugReceiver extends BroadcastReceiver {

	/**
	 * The platform KeyEvent key codes that the switch below handles.
	 */
	public static final int kKeyEvent_KEYCODE_HEADSETHOOK = KeyEvent.KEYCODE_HEADSETHOOK;
	public static final int kKeyEvent_KEYCODE_MEDIA_PAUSE = KeyEvent.KEYCODE_MEDIA_PAUSE;
	public static final int kKeyEvent_KEYCODE_MEDIA_PLAY = KeyEvent.KEYCODE_MEDIA_PLAY;
	public static final int kKeyEvent_KEYCODE_MEDIA_PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
	public static final int kKeyEvent_KEYCODE_MEDIA_STOP = KeyEvent.KEYCODE_MEDIA_STOP;
	public static final int kKeyEvent_KEYCODE_MEDIA_NEXT = KeyEvent.KEYCODE_MEDIA_NEXT;
	public static final int kKeyEvent_KEYCODE_MEDIA_PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
	
	public enum HeadsetAction {
		Unplugged,
		Toggle,
		Play,
		Pause,
		Stop
	}
	
	/**
	 * Null until setHeadPlugListener runs. It is static and shared by all receiver instances, so a
	 * later registration replaces the earlier listener.
	 */
	protected static WeakReference<HeadPlugListener> listenerRef = null;

	public interface HeadPlugListener {
		void HeadsetAction(HeadsetAction Action);
	}

	public static boolean DEBUG = false;
    public static boolean headPlugIn = false;
    public static void setHeadPlugListener(HeadPlugListener l) {
        listenerRef = new WeakReference<HeadPlugReceiver.HeadPlugListener>(l);
    }
    
    public static void performOnHeadPlugListener(HeadsetAction action) {
        try {
            if (DEBUG)
                Log.e("HeadPlugReceiver", "forwarding action to listener");
        	// A missing or collected listener makes this throw a NullPointerException, which the
        	// catch below logs, so the action is dropped.
        	listenerRef.get().HeadsetAction(action);
        }
        catch (Exception e) {
            Log.e(
                  "EXC in HeadPlugReceiver.java.performHeadPlugListener",
                  "See stack trace on next line.");
            e.printStackTrace();
        }
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
		if (DEBUG)
			Log.e("HeadPlugReceiver", "received intent");
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
    		if (DEBUG)
    			Log.e("HeadPlugReceiver", "intent is headset plug");
            // Any state other than 0, such as a plug-in, produces no action.
            int state = intent.getExtras().getInt("state");
            if (state == 0) {
                // headset unplugged
            	performOnHeadPlugListener(HeadsetAction.Unplugged);
            }
            
        } else if(intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
    		if (DEBUG)
    			Log.e("HeadPlugReceiver", "intent is media button");
    		
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are forwarded, so one press gives one action rather than one
            // for the down and one for the up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                // Play/pause and the headset hook both map to Toggle. Key codes with no case,
                // including next and previous, are ignored.
                case kKeyEvent_KEYCODE_MEDIA_PLAY_PAUSE:
                case kKeyEvent_KEYCODE_HEADSETHOOK:
                    performOnHeadPlugListener(HeadsetAction.Toggle);
                	break;
                case kKeyEvent_KEYCODE_MEDIA_PAUSE:
                    performOnHeadPlugListener(HeadsetAction.Pause);
                	break;
                case kKeyEvent_KEYCODE_MEDIA_PLAY:
                    performOnHeadPlugListener(HeadsetAction.Play);
                	break;
                case kKeyEvent_KEYCODE_MEDIA_STOP:
                    performOnHeadPlugListener(HeadsetAction.Stop);
                	break;
                }
            }
        }
	}
}
