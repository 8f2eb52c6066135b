/*
 * Sets a View's background from a Drawable, or from a Bitmap wrapped in a BitmapDrawable. It looks
 * for that value first in the previous runnable's Result and then in its own Result. The change
 * happens in a runnable posted to Handler, which clears the view and drawable fields, so the
 * instance holds neither after it runs. RemoveView empties the view field beforehand, and then the
 * posted work does nothing.
 */
package libs.warptec.ChainRunnables;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import java.util.Objects;

public class CRSetBackgroundDrawable extends ChainRunnable {
    protected View view;
    protected Drawable drawable = null;

    /**
     * When false, an existing background of the view is kept.
     */
    public boolean ReplaceExistingDrawable = true;

    public CRSetBackgroundDrawable( View theView ) {
        view = theView;
    }

    public synchronized void RemoveView() {
        view = null;
    }

    @Override
    public void run() {
        Success = false;
        drawable = null;

        try {
            // requireNonNull makes a null previous result fall through to the Bitmap attempt and
            // then to this.Result. The casts of this.Result accept null, so drawable can end up
            // null.
            this.drawable = (Drawable) Objects.requireNonNull( PreviousRunnable.Result );
        } catch( Exception e ) {
            try {
                Bitmap bm = (Bitmap) Objects.requireNonNull( PreviousRunnable.Result );
                drawable = new BitmapDrawable( bm );
            } catch( Exception e1 ) {
                try {
                    drawable = (Drawable) Result;
                } catch( Exception e2 ) {
                    try {
                        Bitmap bm = (Bitmap) Result;
                        drawable = new BitmapDrawable( bm );
                    } catch( Exception e3 ) {
                    }
                    Log.e( "CRSetBackgroundDrawable", "Could not retrieve a drawable to set on the ImageView" );
                }
            }
        }
        // Posted even when no drawable was found, and Success is set true either way.
        Handler.post( new Runnable() {

            public void run() {
                Drawable drw = drawable;
                View v = view;

                view = null;
                drawable = null;
                try {
                    // With ReplaceExistingDrawable false, the background is set only when the view
                    // has none.
                    if( ( ReplaceExistingDrawable == true ) || ( v != null && v.getBackground() == null ) ) {
                        if( v != null )
                            v.setBackgroundDrawable( drw );
                    }
                } catch( Exception e ) {
                    Log.e( "CRSetBackgroundDrawable", "EXC while setting the drawable on the View" );
                    e.printStackTrace();
                }
            }
        } );
        Success = true;
        super.run();
    }
}
