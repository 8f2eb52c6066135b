package libs.warptec.ChainRunnables;

import android.app.Activity;
import android.app.ActivityManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Shows a long Toast on whichever Activity was last passed to SetCurrentActivity. It is held
 * weakly so the activity can still be collected.
 */
public class CRShowToast extends ChainRunnable {
    private static WeakReference< Activity > _currentActivity = new WeakReference< Activity >( null );
    public static int ToastGravity = Gravity.BOTTOM;
    private ActivityManager actManager;
    private String text;

    public CRShowToast( String Text ) {
        text = Text;
    }

    public void run() {
        try {
            ( _currentActivity.get() ).runOnUiThread( new Runnable() {
                public void run() {
                    Toast t = Toast.makeText( _currentActivity.get(), text, Toast.LENGTH_LONG );
                    t.setGravity( ToastGravity, 0, 0 );
                    t.show();
                }
            } );
        } catch( Exception e ) {
            Log.e( "CRShowToast", "CurrentActivity not set" );
        }
    }

    public static void SetCurrentActivity( Activity activity ) {
        _currentActivity = new WeakReference< Activity >( activity );
    }
}
