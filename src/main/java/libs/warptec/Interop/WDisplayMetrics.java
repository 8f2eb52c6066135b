package libs.warptec.Interop;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display's metrics, read once from an activity and shared, with the application's context
 * for the stores that take none.
 */
public class WDisplayMetrics extends DisplayMetrics
{
	public static WDisplayMetrics shared = null;
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;
	public static Context AppContext = null;

	public WDisplayMetrics(Activity activity)
	{
		activity.getWindowManager().getDefaultDisplay().getMetrics(this);
		ScreenWidth = widthPixels;
		ScreenHeight = heightPixels;
		shared = this;
		AppContext = activity.getApplicationContext();
		WScreen.ResolutionDependentUrlFragment = WScreen.DensityBucket(densityDpi);
	}
}
