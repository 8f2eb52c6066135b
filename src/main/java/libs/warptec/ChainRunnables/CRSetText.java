/*
 * Sets text on a TextView that is held only weakly. The text comes from the constructor, or else
 * from the previous runnable's Result as a String, or else as a byte array. The setText call is
 * posted to the view's own message queue.
 */
package libs.warptec.ChainRunnables;

import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CRSetText extends ChainRunnable {
    private TextView textViewToSet = null;
    private String textToSet = null;
    private String text = null;
    private WeakReference< TextView > textView; // Weak reference so the TextView
                                                // is not kept alive by this runnable

    public CRSetText( TextView tv ) {
        textView = new WeakReference< TextView >( tv );
        text = null;
    }

    public CRSetText( TextView tv, String s ) {
        textView = new WeakReference< TextView >( tv );
        text = s;
    }

    public void run() {
        try {
            textViewToSet = textView.get();
            // Result becomes the TextView, or null once it has been garbage collected.
            Result = textViewToSet;
        } catch( Exception e ) {
        }
        // If the view was collected, nothing is posted, but Success is still set true.
        if( textViewToSet != null ) {
            textToSet = text;
            if( textToSet == null )
                try {
                    textToSet = (String) PreviousRunnable.Result;
                } catch( Exception e ) {
                }
            if( textToSet == null )
                try {
                    // Bytes are decoded with the platform default charset.
                    textToSet = new String( (byte[]) PreviousRunnable.Result );
                } catch( Exception e ) {
                }
            // The posted runnable reads the fields when it executes, so another run() before then
            // changes which view and text are used.
            textViewToSet.post( new Runnable() {
                public void run() {
                    textViewToSet.setText( textToSet );
                }
            } );
        }
        Success = true;
        super.run();
    }
}
