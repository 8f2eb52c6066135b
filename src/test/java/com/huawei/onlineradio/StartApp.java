/*
 * Drives the app's main activity once in a JVM test and reports the page a user would see. The
 * activity goes through its full lifecycle, and the main looper is then idled for two seconds so
 * that posted layout and loading work runs. The page in view is found by adding up page view
 * widths until the total reaches the scroll offset. The texts and the screenshot are taken only
 * after that, so they show the settled layout.
 */
package com.huawei.onlineradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app: RadioPlayerActivity in Robolectric, the Android host here. Prints what the page
 * in view shows and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		RadioPlayerActivity activity = Robolectric.buildActivity(RadioPlayerActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// the page that starts at the scroll offset
		int x = 0, page = 0;
		while (x < activity._scrollView.getScrollX()) x += activity._pageController.ViewControllers().get(page++).View().getWidth();
		// page is the first index whose left edge is at or past the scroll offset. With pages 400
		// wide and a scroll of 800, the loop stops after two steps at page 2. An offset of 500,
		// which falls inside a page, also ends at page 2.
		View shown = activity._pageController.ViewControllers().get(page).View();
		System.out.println("Page in view: " + page + " (" + activity._pageController.ViewControllers().get(page).getClass().getSimpleName() + ")");
		PrintTexts(shown);
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so layout must be complete by now. A
		// zero width or height here would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	/**
	 * Walks the view tree depth first and prints each visible TextView that has text. Visibility
	 * is checked on each view alone, so a visible TextView inside a hidden container is still
	 * printed, and empty texts are skipped.
	 */
	private static void PrintTexts(View v)
	{
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView)v).getText().length() > 0)
			System.out.println("  " + ((TextView)v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) PrintTexts(((ViewGroup)v).getChildAt(i));
	}
}
