/*
 * Drives RM_MainActivity through Robolectric against StandIns and checks the main screen: the
 * section list, the slide-in menu with its language and theme spinners, load errors, the about and
 * donate screens, the two-step exit and the ad banner. Most tests start from main(), which returns
 * once sections are listed. Those that must set StandIns.site offline or blocked build the
 * activity themselves, because setup() already starts the first load. Tests click views and then
 * call waitFor or idle, so work posted to the main looper runs before each assertion.
 */
package com.pelrafen.videox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Jobs 1, 2, 13, 14 and 16: the start, the main screen, about, exit and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInRun {

	/**
	 * Builds each adapter row with getView and reads its name text. The loop starts at
	 * getHeaderViewsCount because ListView.getCount counts header views too, so headers are
	 * skipped. An empty list gives an empty result. Start also uses this helper to print the
	 * sections.
	 */
	static ArrayList<String> rows(RM_MainActivity a) {
		ArrayList<String> res = new ArrayList<String>();
		ListView lv = a.s_main.lv;
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			res.add(((TextView) row.findViewById(R.id.paritemtvname)).getText().toString());
		}
		return res;
	}

	/**
	 * Searches only under s_main.root, so it returns null once a view such as the menu has been
	 * removed from that tree; the menu tests rely on that null.
	 */
	static View view(RM_MainActivity a, int id) {
		return a.s_main.root.findViewById(id);
	}

	@Test
	public void startShowsTheSections() throws Exception {
		RM_MainActivity a = main();
		assertEquals("[Зарубежные сериалы, Наше кино, Документальное]", rows(a).toString());
		// By the time main() returns, the list container is shown and the progress bar is gone.
		assertEquals(View.VISIBLE, view(a, R.id.lvll).getVisibility());
		assertEquals(View.GONE, view(a, R.id.pbvidpars).getVisibility());
		// Both are created during start-up, before any click.
		assertNotNull(app().exservice);
		assertNotNull(app().DS);
	}

	@Test
	public void languageMenuReloadsTheSections() throws Exception {
		RM_MainActivity a = main();
		click(view(a, R.id.immenu));
		assertNotNull("menu shown", view(a, R.id.mainmenu));
		Spinner lang = (Spinner) view(a, R.id.spinnerlang);
		// Index 2 of the language spinner gives English section names. The reload is done off the
		// main thread, so waitFor polls until the new rows appear.
		lang.setSelection(2);
		waitFor("english sections", () -> rows(a).contains("Documentaries"));
		// English gives two sections where the default language gives three.
		assertEquals("[Documentaries, Foreign series]", rows(a).toString());
		assertNull("choosing closes the menu", view(a, R.id.mainmenu));
		// The choice is saved under LANG, the same key ParserTest writes directly to get English
		// sections.
		assertEquals(2, app().sp.getInt("LANG", 0));
	}

	@Test
	public void failedLoadShowsRetryAndRetryLoads() throws Exception {
		// Must be set before buildActivity, since setup() starts the first load. main() is not
		// used because it would wait for sections that never come.
		StandIns.site.offline = true;
		RM_MainActivity a = Robolectric.buildActivity(RM_MainActivity.class).setup().get();
		waitFor("error", () -> view(a, R.id.retrybtn).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.errorgetvideoparitions1), ((TextView) view(a, R.id.tverrorvidpar)).getText().toString());
		StandIns.site.offline = false;
		// Offline is cleared before the click so the retry succeeds; once three rows show, the
		// retry button is hidden again.
		click(view(a, R.id.retrybtn));
		waitFor("sections", () -> rows(a).size() == 3);
		assertEquals(View.GONE, view(a, R.id.retrybtn).getVisibility());
	}

	@Test
	public void refusedAddressShowsNoAccessWithoutRetry() throws Exception {
		// Blocked differs from offline: ParserTest shows it sets EXParser.noaccess. The screen
		// then shows the badip text and no retry button, since retrying cannot help.
		StandIns.site.blocked = true;
		RM_MainActivity a = Robolectric.buildActivity(RM_MainActivity.class).setup().get();
		waitFor("no access", () -> view(a, R.id.tverrorvidpar).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.badip), ((TextView) view(a, R.id.tverrorvidpar)).getText().toString());
		assertEquals(View.GONE, view(a, R.id.retrybtn).getVisibility());
	}

	@Test
	public void menuSlidesInAndAnyTapOutsideClosesIt() throws Exception {
		RM_MainActivity a = main();
		assertNull(view(a, R.id.mainmenu));
		click(view(a, R.id.immenu));
		assertNotNull(view(a, R.id.mainmenu));
		// With the menu open, tapping imdownload only closes the menu; cuv staying MAIN shows the
		// download screen did not open.
		click(view(a, R.id.imdownload));
		assertNull("the tap only closed the menu", view(a, R.id.mainmenu));
		assertEquals(App.CurrentView.MAIN, app().cuv);
		click(view(a, R.id.immenu));
		// back() returns true when the press was used to close the menu.
		assertTrue(a.back());
		assertNull(view(a, R.id.mainmenu));
	}

	@Test
	public void themeSpinnerRestartsTheScreenInTheChosenStyle() throws Exception {
		RM_MainActivity a = main();
		click(view(a, R.id.immenu));
		Spinner theme = (Spinner) view(a, R.id.spinnertheme);
		assertEquals(4, theme.getCount());
		// Choosing index 1 saves THEME, starts a new RM_MainActivity and finishes the current one.
		theme.setSelection(1);
		idle();
		assertEquals(1, app().sp.getInt("THEME", 0));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RM_MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// Robolectric only records the start, so the test builds the next activity from the
		// recorded intent. Its theme, read from the saved THEME, must resolve textColor to
		// 0xFFF9F9F9.
		RM_MainActivity dark = Robolectric.buildActivity(RM_MainActivity.class, next).setup().get();
		TypedValue text = new TypedValue();
		dark.getTheme().resolveAttribute(android.R.attr.textColor, text, true);
		assertEquals(0xFFF9F9F9, text.data);
	}

	@Test
	public void aboutShowsVersionDonateAndStoreLink() throws Exception {
		RM_MainActivity a = main();
		click(view(a, R.id.immenu));
		// About opens by intent and is not launched by Robolectric, so it is built from the
		// recorded intent.
		click(view(a, R.id.menuabout));
		Intent about = shadowOf(a).getNextStartedActivity();
		AboutActivity ab = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("1.0", ((TextView) ab.findViewById(R.id.aboutversion)).getText().toString());
		click(ab.findViewById(R.id.aboutplay));
		assertEquals("market://details?id=com.pelrafen.videox", shadowOf(ab).getNextStartedActivity().getDataString());
		// Donate first shows a dialog with the textdonat message; only its positive button starts
		// ActivityDonat.
		click(ab.findViewById(R.id.aboutdonat));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.textdonat), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent donate = shadowOf(ab).getNextStartedActivity();
		assertEquals(ActivityDonat.class.getName(), donate.getComponent().getClassName());
		ActivityDonat dn = Robolectric.buildActivity(ActivityDonat.class, donate).setup().get();
		// selno closes the donate screen, and aboutbtnhide then closes the about screen.
		click(dn.findViewById(R.id.selno));
		assertTrue(dn.isFinishing());
		click(ab.findViewById(R.id.aboutbtnhide));
		assertTrue(ab.isFinishing());
	}

	@Test
	public void backTwiceExitsAndDownloadsAskFirst() throws Exception {
		RM_MainActivity a = main();
		// The first back on the main screen is consumed and only shows the retryforexit toast; the
		// activity keeps running.
		assertTrue(a.back());
		assertEquals(a.getString(R.string.retryforexit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// While isDownloading is true, back shows the exit dialog instead of finishing. Only the
		// positive button finishes the activity.
		app().isDownloading = true;
		a.back();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.exit), shadowOf(d).getMessage().toString());
		assertFalse(a.isFinishing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuExitFinishes() throws Exception {
		RM_MainActivity a = main();
		click(view(a, R.id.immenu));
		// The menu's exit item finishes at once, without the toast step.
		click(view(a, R.id.menuexit));
		assertTrue(a.isFinishing());
	}

	@Test
	public void bannerShowsOnceTheServerTurnsAdsOn() throws Exception {
		// EA set to "1" on the app server turns the easy ads on; ParserTest checks
		// isEasyAdsVisible for it.
		StandIns.appServer.settings.put("EA", "1");
		ActivityController<RM_MainActivity> c = Robolectric.buildActivity(RM_MainActivity.class).setup();
		RM_MainActivity a = c.get();
		waitFor("sections", () -> a.s_main.lv.getCount() > 1);
		FrameLayout frame = (FrameLayout) a.findViewById(R.id.framead);
		// The first launch adds no banner, because the server's setting is not yet applied.
		assertEquals("no ad before the sync", 0, frame.getChildCount());
		// The full lifecycle cycle makes the activity resume after the sync, and it then places an
		// AdView in framead.
		c.pause().stop().restart().start().resume();
		idle();
		assertTrue(frame.getChildAt(0) instanceof AdView);
		assertEquals("Реклама stand-in-banner", ((AdView) frame.getChildAt(0)).getText().toString());
	}
}
