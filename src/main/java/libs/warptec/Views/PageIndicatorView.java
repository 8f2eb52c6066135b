package libs.warptec.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page marks, one per page; the active page's mark uses the active drawable.
 */
public class PageIndicatorView extends LinearLayout
{
	private Drawable _active = null;
	private Drawable _inactive = null;
	private int _activeIndex = 0;

	public PageIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setActivePageDrawable(Drawable d)
	{
		_active = d;
		Update();
	}

	public void setInactivePageDrawable(Drawable d)
	{
		_inactive = d;
		Update();
	}

	public void setNumberOfPages(int pages)
	{
		removeAllViews();
		for (int i = 0; i < pages; i++) addView(new ImageView(getContext()));
		Update();
	}

	public void setActivePageIndex(int index)
	{
		_activeIndex = index;
		Update();
	}

	private void Update()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			((ImageView) getChildAt(i)).setImageDrawable(i == _activeIndex ? _active : _inactive);
		}
	}
}
