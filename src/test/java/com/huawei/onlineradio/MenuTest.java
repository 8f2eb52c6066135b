/*
 * Robolectric tests of the side menu: each test starts the app, opens the menu and lets the scroll
 * settle. Tapping a row either swaps page 2 for that row's page and scrolls back to it, or opens a
 * web address and briefly highlights the row. The tests check that the highlight moves to the
 * chosen row, and that the imprint's privacy button opens an opt-in screen whose checkbox stays
 * set from one screen to the next.
 */
package com.huawei.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import libs.warptec.Apptimizr.Apptimizr;
import libs.warptec.Apptimizr.TOS_TIR_Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	private RadioPlayerActivity _activity;
	private VCMenu _menu;

	@Before
	public void StartApp()
	{
		_activity = RadioPlayerActivityTest.Start();
		// Page index 1 holds the menu; index 2 holds the content page that menu rows replace.
		_menu = (VCMenu)_activity._pageController.ViewControllers().get(1);
		_activity._menuHelper.OpenMainMenu();
		// The menu opens with an animated scroll, which only settles once the looper has run.
		RadioPlayerActivityTest.Settle(_activity);
	}

	private RelativeLayout Row(int id)
	{
		return (RelativeLayout)_menu.View().findViewById(id);
	}

	/** Whether the row has the active background and text colour. */
	private boolean Active(int id)
	{
		RelativeLayout row = Row(id);
		// Assumes the row backgrounds are plain ColorDrawables, so their colours can be compared
		// directly.
		int background = ((ColorDrawable)row.getBackground()).getColor();
		int text = ((TextView)row.findViewById(R.id.Menu_t)).getCurrentTextColor();
		boolean active = background == ((ColorDrawable)_activity.getDrawable(R.drawable.bg_menu_active)).getColor()
			&& text == _activity.getColor(R.color.FBMenuTextColorActive);
		boolean normal = background == ((ColorDrawable)_activity.getDrawable(R.drawable.bg_menu_normal)).getColor()
			&& text == _activity.getColor(R.color.FBMenuTextColor);
		// Each row must match exactly one of the two styles; a mixed or unknown style fails here
		// rather than counting as inactive.
		assertTrue(active != normal);
		return active;
	}

	private void Tap(int id)
	{
		Row(id).performClick();
		RadioPlayerActivityTest.Settle(_activity);
	}

	@Test
	public void rowsSwapTheContentPage()
	{
		Tap(R.id.VCMenu_Impressum);
		assertTrue(_activity._pageController.ViewControllers().get(2) instanceof VCImprint);
		assertFalse(_activity._menuHelper.MenuIsOpen);
		assertEquals(RadioPlayerActivityTest.PageStart(_activity, 2), _activity._scrollView.getScrollX());
		assertTrue(Active(R.id.VCMenu_Impressum));
		assertFalse(Active(R.id.VCMenu_Stream));

		_activity._menuHelper.OpenMainMenu();
		Tap(R.id.VCMenu_Stream);
		assertTrue(_activity._pageController.ViewControllers().get(2) instanceof VCPlayer);
		// The new page gets the full width of the scroll view, the same as the player it replaces.
		assertEquals(_activity._scrollView.getWidth(), _activity._pageController.ViewControllers().get(2).View().getWidth());
		assertTrue(Active(R.id.VCMenu_Stream));
		assertFalse(Active(R.id.VCMenu_Impressum));

		// the active row only closes the menu
		_activity._menuHelper.OpenMainMenu();
		RadioPlayerActivityTest.Settle(_activity);
		VCPlayer player = (VCPlayer)_activity._pageController.ViewControllers().get(2);
		// Tapping the row that is already active keeps the same VCPlayer instance and only scrolls
		// back.
		Tap(R.id.VCMenu_Stream);
		assertEquals(player, _activity._pageController.ViewControllers().get(2));
		assertFalse(_activity._menuHelper.MenuIsOpen);
		assertEquals(RadioPlayerActivityTest.PageStart(_activity, 2), _activity._scrollView.getScrollX());
	}

	@Test
	public void linkRowsOpenTheirPage()
	{
		String[][] links = {
			{ "" + R.id.VCMenu_Playlist, "http://radioapp.example/appSendeplan.php" },
			{ "" + R.id.VCMenu_Ascend, "http://radioapp.example/appInfos.php" },
			{ "" + R.id.VCMenu_Facebook, "https://m.facebook.com/ExampleRadio?ref=ts&fref=ts" } };
		for (String[] link : links)
		{
			int id = Integer.parseInt(link[0]);
			Row(id).performClick();
			// Each row hands its address to the system as an ACTION_VIEW intent.
			Intent opened = shadowOf(_activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(link[1], opened.getData().toString());
			assertTrue(Active(id));
			// After 600 ms the highlight has gone back to the Stream row, and page 2 is still the
			// player.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
			assertFalse(Active(id));
			assertTrue(Active(R.id.VCMenu_Stream));
			assertFalse(_activity._menuHelper.MenuIsOpen);
			assertTrue(_activity._pageController.ViewControllers().get(2) instanceof VCPlayer);
		}
	}

	@Test
	public void imprintOpensThePrivacyOptIn()
	{
		Tap(R.id.VCMenu_Impressum);
		VCImprint imprint = (VCImprint)_activity._pageController.ViewControllers().get(2);
		assertEquals("Impressum", ((TextView)imprint.View().findViewById(R.id.Nav_Title)).getText().toString());
		assertTrue(((TextView)imprint.View().findViewById(R.id.TVImprint)).getText().length() > 0);
		imprint.View().findViewById(R.id.Nav_PrivacyButton).performClick();
		Intent optIn = shadowOf(_activity).getNextStartedActivity();
		assertEquals(TOS_TIR_Activity.class.getName(), optIn.getComponent().getClassName());

		// Building the screen from the intent that was started shows it as the app would.
		ActivityController<TOS_TIR_Activity> screen = Robolectric.buildActivity(TOS_TIR_Activity.class, optIn).setup();
		CheckBox box = (CheckBox)screen.get().findViewById(R.id.optInActivity_checkBox);
		assertFalse(box.isChecked());
		box.performClick();
		// A tap on the box stores the opt-in at once, as a fresh Apptimizr reads it.
		assertTrue(new Apptimizr(_activity).optedInForLocationServices());
		screen.get().findViewById(R.id.optInActivity_closeButton).performClick();
		assertTrue(screen.get().isFinishing());

		// A second screen shows the stored choice, and unchecking clears it again.
		screen = Robolectric.buildActivity(TOS_TIR_Activity.class, optIn).setup();
		box = (CheckBox)screen.get().findViewById(R.id.optInActivity_checkBox);
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(new Apptimizr(_activity).optedInForLocationServices());
	}

	@Test
	public void homepageLoadsItsPage()
	{
		// The homepage is built directly and attached to the activity root, outside the page
		// controller.
		VCHomepage homepage = new VCHomepage(_activity);
		_activity._ActivityRoot.addView(homepage.View());
		WebView web = (WebView)homepage.View().findViewById(R.id.VCPlaylist_Web);
		assertEquals("http://www.radio.example", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("HOMEPAGE", ((TextView)homepage.View().findViewById(R.id.Nav_Title)).getText().toString());
		homepage.View().findViewById(R.id.Nav_MenuButton).performClick();
		// The menu was opened in setup; after the homepage's menu button it reads closed.
		assertFalse(_activity._menuHelper.MenuIsOpen);
	}
}
