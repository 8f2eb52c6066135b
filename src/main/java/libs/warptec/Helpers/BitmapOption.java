/*
 * Each setter clears the other two sources, so one image is held at a time, and Apply shows it
 * whenever a view is present; a resource of 0 means no image. The static helpers scale a bitmap by
 * one factor, keeping its aspect ratio.
 */
package libs.warptec.Helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image given as a bitmap, a drawable or a resource; it is shown on its ImageView when set, or
 * when the view comes later.
 */
public class BitmapOption
{
	private ImageView _view = null;
	private Bitmap _bitmap = null;
	private Drawable _drawable = null;
	private int _resource = 0;

	public void setView(ImageView view)
	{
		_view = view;
		Apply();
	}

	public void setBitmap(Bitmap bitmap)
	{
		_bitmap = bitmap;
		_drawable = null;
		_resource = 0;
		Apply();
	}

	public void setDrawable(Drawable drawable)
	{
		_bitmap = null;
		_drawable = drawable;
		_resource = 0;
		Apply();
	}

	public void setResource(int resource)
	{
		_bitmap = null;
		_drawable = null;
		_resource = resource;
		Apply();
	}

	public Bitmap Bitmap() { return _bitmap; }
	public Drawable Drawable() { return _drawable; }
	public int Resource() { return _resource; }

	private void Apply()
	{
		if (_view == null) return;
		if (_bitmap != null) _view.setImageBitmap(_bitmap);
		else if (_drawable != null) _view.setImageDrawable(_drawable);
		else if (_resource != 0) _view.setImageResource(_resource);
	}

	private static Bitmap Scale(Bitmap bm, float factor)
	{
		// Each side is rounded and kept at least 1 pixel, since a bitmap can't have a zero size;
		// filtering is on.
		return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * factor)), Math.max(1, Math.round(bm.getHeight() * factor)), true);
	}

	public static Bitmap ScaleWidthOfBitmapToSize(Bitmap bm, int width)
	{
		return Scale(bm, width / (float) bm.getWidth());
	}

	public static Bitmap ScaleLongerBoundOfBitmapToSize(Bitmap bm, int size)
	{
		// Example: 400 by 300 scaled to 100 uses factor 0.25 and gives 100 by 75.
		return Scale(bm, size / (float) Math.max(bm.getWidth(), bm.getHeight()));
	}

	public static Bitmap ScaleShorterBoundOfBitmapToSize(Bitmap bm, int size)
	{
		// Example: 400 by 300 scaled to 150 uses factor 0.5 and gives 200 by 150.
		return Scale(bm, size / (float) Math.min(bm.getWidth(), bm.getHeight()));
	}
}
