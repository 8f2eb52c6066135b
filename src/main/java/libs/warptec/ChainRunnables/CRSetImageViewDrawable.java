/*
 * Sets an ImageView's drawable, taken from the previous runnable's Result or from its own, with
 * the same Drawable-then-Bitmap order as the background variant. run copies the view, drawable and
 * flags into a SetOnImageView snapshot, clears its own fields and posts the snapshot to Handler.
 * The snapshot then applies the drawable on the Handler's thread. It can also size the view's
 * layout to the bitmap's pixel dimensions.
 */
package libs.warptec.ChainRunnables;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Objects;

public class CRSetImageViewDrawable extends ChainRunnable {
    protected ImageView iv;
    protected Drawable drawable = null;

    /**
     * When false, a drawable already set on the ImageView is kept.
     */
    public boolean ReplaceExistingDrawable = true;

    public boolean ResizeImageView = false;
    public boolean Debug = false;

    public CRSetImageViewDrawable( ImageView imageView ) {
        iv = imageView;
    }

    public synchronized void RemoveView() {
        iv = null;
    }

    @Override
    public void run() {
        Success = false;
        drawable = null;

        try {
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
                    Log.e( "CRSetImageViewImage", "Could not retrieve a drawable to set on the ImageView" );
                }
            }
        }
        // When the view was removed, or an earlier run already handed it off, nothing is posted,
        // but Success is still set true.
        if( iv != null ) {
            // Holds the same lock as RemoveView, so the view cannot be cleared while the snapshot
            // is being filled.
            synchronized( this ) {
                SetOnImageView soiv = new SetOnImageView();
                soiv.Debug = Debug;
                soiv.imageView = iv;
                soiv.drawable = drawable;
                soiv.ResizeImageView = ResizeImageView;
                soiv.ReplaceExisting = ReplaceExistingDrawable;

                // Clearing the fields means a second run() has no view to post to.
                iv = null;
                drawable = null;
                Handler.post( soiv );
            }
        }
        Success = true;
        super.run();
    }

    /**
     * Carries its own copies of the view, drawable and flags, so later changes to the outer
     * runnable's fields do not affect a post already queued.
     */
    private static class SetOnImageView implements Runnable {
        boolean Debug = false;
        ImageView imageView = null;
        Drawable drawable = null;
        boolean ResizeImageView = false;
        boolean ReplaceExisting = false;

        public void run() {
            try {
                if( ( ReplaceExisting
                        || ( imageView.getDrawable() == null ) ) ) {
                    if( ResizeImageView == true ) {
                        // CENTER_INSIDE together with adjustViewBounds makes the view keep the
                        // image's aspect ratio inside the bounds set below.
                        imageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
                        imageView.setAdjustViewBounds( true );
                    }
                    imageView.setImageDrawable( drawable );
                    if( ResizeImageView == true ) {
                        int height = 0;
                        int width = 0;
                        try {
                            // A drawable that is not a BitmapDrawable, or is null, throws here.
                            // width and height then stay 0, and the layout becomes 0 by 0.
                            height = ( (BitmapDrawable) drawable ).getBitmap().getHeight();
                            width = ( (BitmapDrawable) drawable ).getBitmap().getWidth();
                            if( Debug )
                                Log.e( "CRSetImageViewDrawable", "width:" + width + " height:" + height );
                        } catch( Exception e ) {
                        }
                        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                        // Uses raw bitmap pixels, so a 120x80 bitmap gives layout width 120 and
                        // height 80. If getLayoutParams returns null, the outer catch swallows the
                        // error after the drawable has already been set.
                        lp.height = height;
                        lp.width = width;
                        imageView.setLayoutParams( lp );
                        if( Debug )
                            Log.e( "CRSetImageViewDrawable", "width and height applied." );
                    }

                }
            } catch( Exception e ) {
            }
        }
    }
}
