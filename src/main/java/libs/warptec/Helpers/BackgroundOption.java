/*
 * Keeps the last background set, with _kind telling which (1 colour, 2 resource, 3 drawable), and
 * applies it whenever a setter or setView runs, once a view is there.
 */
package libs.warptec.Helpers;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A view's background, given as a colour, a resource or a drawable; run() puts it back on the view.
 */
public class BackgroundOption implements Runnable
{
	private View _view = null;
	private int _color = 0;
	private int _resource = 0;
	private Drawable _drawable = null;
	private int _kind = 0;

	public void setView(View view)
	{
		_view = view;
		run();
	}

	public void setBackgroundColor(int color) { _color = color; _kind = 1; run(); }
	public void setBackgroundResource(int resource) { _resource = resource; _kind = 2; run(); }
	public void setBackgroundDrawable(Drawable drawable) { _drawable = drawable; _kind = 3; run(); }

	/**
	 * Each getter returns its stored value even when a later setter of another kind is the one
	 * shown.
	 */
	public int BackgroundColor() { return _color; }
	public int BackgroundResource() { return _resource; }
	public Drawable BackgroundDrawable() { return _drawable; }

	public void run()
	{
		if (_view == null) return;
		if (_kind == 1) _view.setBackgroundColor(_color);
		else if (_kind == 2) _view.setBackgroundResource(_resource);
		else if (_kind == 3) _view.setBackgroundDrawable(_drawable);
	}
}
