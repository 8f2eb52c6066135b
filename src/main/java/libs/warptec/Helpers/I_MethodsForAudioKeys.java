package libs.warptec.Helpers;

import android.view.KeyEvent;

/**
 * What a class offers that handles the audio keys forwarded by an activity.
 */
public interface I_MethodsForAudioKeys
{
	boolean onKeyUp(int keyCode, KeyEvent event);
	boolean onKeyDown(int keyCode, KeyEvent event);
}
