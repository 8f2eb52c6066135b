package libs.warptec.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose scrolling by hand can be switched off; scrolling from code still
 * works then.
 */
public class WarptecHorizontalScrollView extends HorizontalScrollView
{
	private boolean _userScrollingEnabled = true;

	public WarptecHorizontalScrollView(Context context)
	{
		super(context);
	}

	public WarptecHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void SetUserScrollingEnabled(boolean enabled)
	{
		_userScrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return _userScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return _userScrollingEnabled && super.onTouchEvent(ev);
	}
}
