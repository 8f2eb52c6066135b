package libs.warptec.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose scrolling by hand can be switched off; scrolling from code still
 * works then. A swipe of at least PagingThreshold pixels is reported as a paging event.
 */
public class WarptecHorizontalScrollView extends HorizontalScrollView
{
	public interface PagingListener
	{
		void pagingEventOccoured(WarptecHorizontalScrollView wsv, PagingDirection direction);
	}

	public interface Listener
	{
		void scrollViewScrolled(WarptecHorizontalScrollView wsv);
		void scrollViewFinishedScrolling(WarptecHorizontalScrollView wsv);
	}

	/** Right: the finger moved left, towards the next page. */
	public enum PagingDirection { Left, Right }

	public PagingListener pagingListener = null;
	public Listener listener = null;
	public int PagingThreshold = 0;

	private boolean _userScrollingEnabled = true;
	private float _downX = 0;
	private int _lastScrollX = -1;

	/** Tells the listener once the scroll position has come to rest. */
	private final Runnable _checkFinished = new Runnable() {
		public void run()
		{
			if (getScrollX() != _lastScrollX)
			{
				_lastScrollX = getScrollX();
				postDelayed(this, 100);
			}
			else if (listener != null) listener.scrollViewFinishedScrolling(WarptecHorizontalScrollView.this);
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
	 * The page nearest to the scroll position.
	 */
	public float currentIndex()
	{
		return Math.round(getScrollX() / (float) getWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN) _downX = ev.getX();
		return _userScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!_userScrollingEnabled) return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) _downX = ev.getX();
		if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			float dx = _downX - ev.getX();
			// A paging swipe is the listener's to scroll, so the fling is not passed on
			if (pagingListener != null && Math.abs(dx) >= PagingThreshold)
			{
				pagingListener.pagingEventOccoured(this, dx > 0 ? PagingDirection.Right : PagingDirection.Left);
				return true;
			}
			_lastScrollX = -1;
			postDelayed(_checkFinished, 100);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) listener.scrollViewScrolled(this);
	}
}
