package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Stand-in for the wheel picker library's WheelView: a vertical wheel that shows the adapter's
 * numbers dark on a plain light face (the current one in the middle, two neighbours on each side),
 * turns one item for each item height dragged or flung, and tells its changing listeners each new
 * current item.
 */
public class WheelView extends View
{
	private static final int kShownItems = 5;

	private NumericWheelAdapter _adapter = null;
	private boolean _cyclic = false;
	private int _current = 0;
	private float _offset = 0; // dragged distance not yet turned into items
	private final List<OnWheelChangedListener> _listeners = new ArrayList<OnWheelChangedListener>();
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector _gestures;

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_paint.setTextSize(24 * getResources().getDisplayMetrics().density);
		_paint.setTextAlign(Paint.Align.CENTER);
		_paint.setColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY); // the wheel's own face, so its numbers read on any screen
		_gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) { return true; }
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { Turn(dy); return true; }
			// a fling runs on for a quarter second at its speed
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { Turn(-vy / 4); return true; }
		});
	}

	public void setViewAdapter(NumericWheelAdapter adapter)
	{
		_adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic)
	{
		_cyclic = cyclic;
		invalidate();
	}

	/**
	 * A cyclic wheel wraps index around; otherwise an index out of range is ignored.
	 */
	public void setCurrentItem(int index)
	{
		if (_adapter == null) return;
		int count = _adapter.getItemsCount();
		if (_cyclic) index = (index % count + count) % count;
		else if (index < 0 || index >= count) return;
		if (index == _current) return;
		int old = _current;
		_current = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(_listeners)) l.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		_listeners.add(listener);
	}

	private float ItemHeight()
	{
		return _paint.getTextSize() * 1.5f;
	}

	/**
	 * Moves the wheel by distance pixels (positive: on to higher numbers).
	 */
	private void Turn(float distance)
	{
		if (_adapter == null) return;
		_offset += distance;
		int steps = (int)(_offset / ItemHeight());
		_offset -= steps * ItemHeight();
		int target = _current + steps;
		if (!_cyclic) target = Math.max(0, Math.min(_adapter.getItemsCount() - 1, target));
		setCurrentItem(target);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = _gestures.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// the wheel settles on its current item
			_offset = 0;
			invalidate();
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = (int)(_paint.measureText("000") + getPaddingLeft() + getPaddingRight());
		int height = (int)(ItemHeight() * kShownItems) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (_adapter == null) return;
		int count = _adapter.getItemsCount();
		float center = getHeight() / 2f - _offset - (_paint.ascent() + _paint.descent()) / 2;
		for (int i = -kShownItems / 2; i <= kShownItems / 2; i++)
		{
			int item = _current + i;
			if (_cyclic) item = (item % count + count) % count;
			else if (item < 0 || item >= count) continue;
			_paint.setAlpha(i == 0 ? 255 : 100);
			canvas.drawText(_adapter.getItemText(item), getWidth() / 2f, center + i * ItemHeight(), _paint);
		}
	}
}
