/*
 * Mutes the music stream while a call is ringing or off-hook, and unmutes it when the phone
 * returns to idle. The constructor first makes sure WAudioManager.shared exists, because the
 * listener reaches the AudioManager through it. It then registers an anonymous PhoneStateListener
 * for call-state changes.
 */
package libs.warptec.Interop;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Android Interop class.
 * 
 * Deals with all kinds of telephony related operations that need to be done
 * within the context of an activity. 
 * 
 *
 */
public class WTelephonyManager {

	public static WTelephonyManager shared = null;

	private TelephonyManager _tm = null;
	private PhoneStateListener _phoneStateListener;
	
	@SuppressWarnings("deprecation")
	public WTelephonyManager(Activity activity) {
		if (WAudioManager.shared == null) {
			new WAudioManager(activity);
		}
		_tm = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        _phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
              switch (state) {
              case TelephonyManager.CALL_STATE_OFFHOOK:
                  WAudioManager.shared.audioManager().setStreamMute(AudioManager.STREAM_MUSIC, true);
                  break;
              case TelephonyManager.CALL_STATE_RINGING:
                  WAudioManager.shared.audioManager().setStreamMute(AudioManager.STREAM_MUSIC, true);
            	  break;
              case TelephonyManager.CALL_STATE_IDLE:
                  WAudioManager.shared.audioManager().setStreamMute(AudioManager.STREAM_MUSIC, false);
            	  break;
              default:
            	  break;
              }
            }
        };
        // LISTEN_CALL_STATE limits callbacks to call-state changes. The listener is kept in a
        // field, and this class never unregisters it.
        _tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
