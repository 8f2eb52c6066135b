package libs.warptec.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, centred: the active page drawn with the active drawable, the others with
 * the inactive one. Each dot is as high as the view, with half a dot between two.
 */
public class PageIndicatorView extends View
{
	private Drawable _active = null;
	private Drawable _inactive = null;
	private int _pages = 0;
	private int _activeIndex = 0;

	public PageIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setActivePageDrawable(Drawable d)
	{
		_active = d;
		invalidate();
	}

	public void setInactivePageDrawable(Drawable d)
	{
		_inactive = d;
		invalidate();
	}

	public void setNumberOfPages(int pages)
	{
		_pages = pages;
		invalidate();
	}

	/** An index outside the pages leaves every dot inactive. */
	public void setActivePageIndex(int index)
	{
		_activeIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int size = getHeight();
		int x = (getWidth() - (_pages * size + (_pages - 1) * size / 2)) / 2;
		for (int i = 0; i < _pages; i++, x += size + size / 2)
		{
			Drawable d = i == _activeIndex ? _active : _inactive;
			if (d != null)
			{
				d.setBounds(x, 0, x + size, size);
				d.draw(canvas);
			}
		}
	}
}
