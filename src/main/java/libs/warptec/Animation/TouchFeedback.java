package libs.warptec.Animation;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Class to temporarily change a View background for feedback for some action.<BR>
 * It toggles the View's background to a specific state, then toggles back or calls a Runnable.
 * Extend this class to specify specific functionality.<BR>
 * <BR>
 * <b>int colors</b>
 * <i>TouchFeedback(View view, int onColor, int offColor)</i> will set the background to onColor, and then toggle back to offColor after 250 milliseconds<BR>
 * <b>Drawables</b>
 * <i>TouchFeedback(View view, Drawable onDrawable, Drawable offDrawable)</i> will set the background to onDrawable, and then toggle back to offDrawable after 250 milliseconds<BR>
 * <b>Custom Toggle Back</b>
 * <i>TouchFeedback(View view, int onColor, Runnable offRunnable)</i> will set the background to onColor, but this will call your offRunnable after 250 milliseconds
 * <i>TouchFeedback(View view, Drawable onDrawable, Runnable offRunnable)</i> will do the same as above but to your Drawables instead
 *
 */
public class TouchFeedback implements Runnable 
{
	/**
	 * Selects which off value run restores: the color or the drawable.
	 */
	public enum Mode {IntColor, Drawable};
	protected Mode _mode;
	protected View _view;
	protected int _onColor;
	protected int _offColor;
	protected Drawable _onDrawable;
	protected Drawable _offDrawable;
	protected Runnable _offRunnable;
	
	public TouchFeedback(View view, int onColor, int offColor)
	{	_mode=Mode.IntColor;
		_onColor=onColor;
		_offColor=offColor;
		_view=view;
		_view.setBackgroundColor(onColor);
		// The view posts this object, so run restores the off color on the UI thread 250 ms later.
		_view.postDelayed(this, 250);
	}
	
	public TouchFeedback(View view, Drawable onDrawable, Drawable offDrawable)
	{	_mode=Mode.Drawable;
		_onDrawable=onDrawable;
		_offDrawable=offDrawable;
		_view=view;
		_view.setBackgroundDrawable(onDrawable);
		_view.postDelayed(this, 250);
	}
	
	public TouchFeedback(View view, int onColor, Runnable offRunnable)
	{	_mode=Mode.IntColor;
		_offRunnable=offRunnable;
		_view=view;
		_view.setBackgroundColor(onColor);
		// The caller's runnable is posted instead of this object, so run and the off fields are
		// never used. offRunnable must restore the background itself.
		_view.postDelayed(offRunnable, 250);
	}
	
	public TouchFeedback(View view, Drawable onDrawable, Runnable offRunnable)
	{	_mode=Mode.Drawable;
		_offRunnable=offRunnable;
		_view=view;
		_view.setBackgroundDrawable(onDrawable);
		// As above, only offRunnable runs after 250 ms, and it is responsible for restoring the
		// background.
		_view.postDelayed(offRunnable, 250);
	}
	
	/**
	 * Restores the off background. Only the two constructors that take an on and an off value
	 * schedule this, 250 ms after construction.
	 */
	public void run() 
	{
		switch (_mode)
		{	case IntColor:
				_view.setBackgroundColor(_offColor);
				break;
			case Drawable:
				_view.setBackgroundDrawable(_offDrawable);
				break;
		}
	}
}
