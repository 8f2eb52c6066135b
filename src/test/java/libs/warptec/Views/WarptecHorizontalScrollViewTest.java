/*
 * Checks under Robolectric that a short swipe across a scroll view three times narrower than its
 * child ends with one finished-scrolling call at index 0.0 and no paging call. Both listeners
 * write into one list, so the single assertion covers both.
 */
package libs.warptec.Views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WarptecHorizontalScrollViewTest
{
	@Test
	public void aShortSwipeSettlesWithoutTurningAPage()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WarptecHorizontalScrollView scroll = new WarptecHorizontalScrollView(activity);
		scroll.addView(new View(activity), new ViewGroup.LayoutParams(3000, 100));
		activity.setContentView(scroll, new ViewGroup.LayoutParams(1000, 100));
		// Lets layout run so the view has its 1000 width before any touch arrives.
		ShadowLooper.idleMainLooper();
		List<String> heard = new ArrayList<String>();
		scroll.pagingListener = (wsv, direction) -> heard.add(direction.name());
		scroll.listener = new WarptecHorizontalScrollView.Listener()
		{
			public void scrollViewScrolled(WarptecHorizontalScrollView wsv) { }
			public void scrollViewFinishedScrolling(WarptecHorizontalScrollView wsv) { heard.add("finished at " + wsv.currentIndex()); }
		};
		Swipe(scroll, 500, 480);
		// A second of main-looper time lets any settle motion end and report.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("finished at 0.0"), heard);
	}

	/**
	 * Sends down, move and up, 50 ms apart at y 50, sharing down time t as one gesture; 500 to 480
	 * is a 20-pixel drag.
	 */
	private static void Swipe(View view, float fromX, float toX)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
	}
}
