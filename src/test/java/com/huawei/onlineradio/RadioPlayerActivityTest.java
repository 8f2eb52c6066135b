/*
 * Shared helpers and start-up tests for RadioPlayerActivity. Start, Settle and PageStart are used
 * by the menu and player tests too. The tests here check that the app starts scrolled to the
 * player, shows a dialog without a network and a toast with Wi-Fi, keeps running after a first
 * back press, and opens and closes the menu with the menu button.
 */
package com.huawei.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerActivityTest
{
	static RadioPlayerActivity Start()
	{
		// setup() takes the activity through create, start and resume and makes it visible.
		RadioPlayerActivity activity = Robolectric.buildActivity(RadioPlayerActivity.class).setup().get();
		// One second of posted start-up work runs, such as the first scroll to the player.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return activity;
	}

	/** Runs the looper and draws a frame, so that an animated scroll reaches its end. */
	static void Settle(RadioPlayerActivity activity)
	{
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// computeScroll moves the animated scroll forward to its end.
		activity._scrollView.computeScroll();
	}

	/** The x offset at which page index starts. */
	static int PageStart(RadioPlayerActivity activity, int index)
	{
		int x = 0;
		// Sums the widths of the pages before index; with pages 300 and 400 px wide, index 2
		// starts at 700.
		for (int i = 0; i < index; i++) x += activity._pageController.ViewControllers().get(i).View().getWidth();
		return x;
	}

	@Test
	public void startShowsThePlayerPage()
	{
		RadioPlayerActivity activity = Start();
		assertTrue(activity._pageController.ViewControllers().get(2) instanceof VCPlayer);
		// The pages before the player have width, so the start position is a real scroll and not
		// 0.
		assertTrue(PageStart(activity, 2) > 0);
		assertEquals(PageStart(activity, 2), activity._scrollView.getScrollX());
		assertEquals(activity._scrollView.getWidth(), activity._pageController.ViewControllers().get(2).View().getWidth());
	}

	@Test
	public void withoutNetworkTheExitDialogShows()
	{
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network and both the Wi-Fi and mobile infos leaves no connection at
		// all.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No internet connection found, closing app!", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void withWifiTheWifiToastShows()
	{
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		Start();
		assertTrue(ShadowToast.showedToast("Wifi available"));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstBackPressShowsTheQuitToastAndStays()
	{
		RadioPlayerActivity activity = Start();
		// true means the first back press is consumed; the activity only shows the toast.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Doppel-Tap zum Beenden...", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void menuButtonOpensAndClosesTheMenu()
	{
		RadioPlayerActivity activity = Start();
		VCPlayer player = (VCPlayer)activity._pageController.ViewControllers().get(2);
		player.View().findViewById(R.id.Nav_MenuButton).performClick();
		Settle(activity);
		assertTrue(activity._menuHelper.MenuIsOpen);
		// Opening scrolls to the menu page at index 1; closing scrolls back to the player at index
		// 2.
		assertEquals(PageStart(activity, 1), activity._scrollView.getScrollX());
		player.View().findViewById(R.id.Nav_MenuButton).performClick();
		Settle(activity);
		assertFalse(activity._menuHelper.MenuIsOpen);
		assertEquals(PageStart(activity, 2), activity._scrollView.getScrollX());
	}
}
