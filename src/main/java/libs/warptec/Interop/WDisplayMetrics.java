package libs.warptec.Interop;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The display's metrics, read once from an activity and shared.
 */
public class WDisplayMetrics extends DisplayMetrics
{
	public static WDisplayMetrics shared = null;
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;

	public WDisplayMetrics(Activity activity)
	{
		activity.getWindowManager().getDefaultDisplay().getMetrics(this);
		ScreenWidth = widthPixels;
		ScreenHeight = heightPixels;
		shared = this;
	}
}
