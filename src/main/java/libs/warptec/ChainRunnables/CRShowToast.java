/*
 * Shows a long toast with the given text on the Activity registered through SetCurrentActivity,
 * using runOnUiThread. The registered Activity and the gravity are static, so one registration
 * serves every CRShowToast instance.
 */
package libs.warptec.ChainRunnables;

import android.app.Activity;
import android.app.ActivityManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class CRShowToast extends ChainRunnable {
    /**
     * Held weakly, so a registered Activity can still be collected. It starts empty, and no toast
     * can show until SetCurrentActivity is called.
     */
    private static WeakReference< Activity > _currentActivity = new WeakReference< Activity >( null );
    /**
     * Read when each toast is shown, so a change affects toasts that are already queued.
     */
    public static int ToastGravity = Gravity.BOTTOM;
    private ActivityManager actManager;
    private String text;

    public CRShowToast( String Text ) {
        text = Text;
    }

    public void run() {
        Success = false;
        try {
            // If no Activity is set or it was collected, get() returns null and the next call
            // throws. The catch logs it and Success stays false.
            final Activity activity = _currentActivity.get();
            activity.runOnUiThread( new Runnable() {
                public void run() {
                    Toast t = Toast.makeText( activity, text, Toast.LENGTH_LONG );
                    t.setGravity( ToastGravity, 0, 0 );
                    t.show();
                }
            } );
            Success = true;
        } catch( Exception e ) {
            Log.e( "CRShowToast", "CurrentActivity not set" );
        }
        super.run();
    }

    public static void SetCurrentActivity( Activity activity ) {
        _currentActivity = new WeakReference< Activity >( activity );
    }
}
