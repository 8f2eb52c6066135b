package libs.warptec.Helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Plain drawables made in code: a filled area, a border and a vertical gradient.
 */
public class DrawableMaker
{
	public static Drawable MakeAreaDrawable(int color)
	{
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		return d;
	}

	public static Drawable MakeBorderDrawable(int color, int strokeWidth)
	{
		GradientDrawable d = new GradientDrawable();
		d.setColor(0);
		d.setStroke(strokeWidth, color);
		return d;
	}

	public static Drawable MakeVerticalGradient(int topColor, int bottomColor)
	{
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor });
	}
}
