package libs.warptec.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose scrolling by hand can be switched off; scrolling from code still
 * works then. With a pagingListener, a swipe of at least PagingThreshold px is handed to it as a
 * page turn instead of a fling; the listener hears each scroll and the end of a scroll by hand.
 */
public class WarptecHorizontalScrollView extends HorizontalScrollView
{
	public interface PagingListener
	{
		void pagingEventOccoured(WarptecHorizontalScrollView wsv, PagingDirection direction);
	}

	/** Right: the finger went left, towards the next page. */
	public enum PagingDirection { Left, Right }

	public interface Listener
	{
		void scrollViewScrolled(WarptecHorizontalScrollView wsv);
		void scrollViewFinishedScrolling(WarptecHorizontalScrollView wsv);
	}

	public PagingListener pagingListener = null;
	public Listener listener = null;
	public int PagingThreshold = (int)(30 * getResources().getDisplayMetrics().density);

	private boolean _userScrollingEnabled = true;
	private float _downX = 0;
	private int _lastScrollX = -1;

	// Tells the listener once the position held still for 100 ms
	private final Runnable _checkFinished = new Runnable()
	{
		public void run()
		{
			if (getScrollX() != _lastScrollX)
			{
				_lastScrollX = getScrollX();
				postDelayed(this, 100);
			}
			else
			{
				listener.scrollViewFinishedScrolling(WarptecHorizontalScrollView.this);
			}
		}
	};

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

	/**
	 * The page in view: the scroll position in view widths, rounded to the nearest page.
	 */
	public float currentIndex()
	{
		return getWidth() == 0 ? 0 : Math.round(getScrollX() / (float)getWidth());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			_downX = ev.getX();
			removeCallbacks(_checkFinished);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return _userScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (_userScrollingEnabled && ev.getActionMasked() == MotionEvent.ACTION_UP)
		{
			float travel = _downX - ev.getX();
			if (pagingListener != null && Math.abs(travel) >= PagingThreshold)
			{
				// The listener scrolls to its page itself, so the drag ends without a fling
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				pagingListener.pagingEventOccoured(this, travel > 0 ? PagingDirection.Right : PagingDirection.Left);
				return true;
			}
			if (listener != null)
			{
				_lastScrollX = -1;
				postDelayed(_checkFinished, 100);
			}
		}
		return _userScrollingEnabled && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null)
			listener.scrollViewScrolled(this);
	}
}
