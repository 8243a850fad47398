/*
 * Covers the history and bookmark screens and the background check for new files in bookmarked
 * items. Tests start from ItemTest.openItem, main() or ListTest helpers and click through
 * RM_MainActivity's screens s_target, s_list, s_hstr and s_bokm. Saved state lives in app() lists
 * and in app().ds, so tests check both the rows shown and what ds loads again. alarm() replays the
 * path from the alarm broadcast to NewFileService by hand, because Robolectric records a service
 * start but does not run the service.
 */
package com.pelrafen.videox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

/** Jobs 9, 10 and 11: history, bookmarks and the check for new files. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest extends StandInRun {

	/**
	 * History and bookmarks both put their rows in downloadlinlayout of the screen's content, so
	 * one helper serves both.
	 */
	static LinearLayout rows(RM_Screen s) {
		return (LinearLayout) s.getContent().findViewById(R.id.downloadlinlayout);
	}

	static String name(View row) {
		return ((TextView) row.findViewById(R.id.bkmitemnametv)).getText().toString();
	}

	/**
	 * Confirms the latest dialog with its positive button, then runs the work it posted.
	 */
	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Leaves the item screen through its home icon and checks that the main screen is current
	 * again.
	 */
	static void home(RM_MainActivity a) {
		click(a.s_target.root.findViewById(R.id.imhome));
		assertEquals(App.CurrentView.MAIN, app().cuv);
	}

	@Test
	public void historyOpensDeletesAndClears() throws Exception {
		RM_MainActivity a = ItemTest.openItem("Северный берег");
		// Playing the first file marks /load/101/1 as viewed, which deleting the history entry
		// later must not undo.
		click(ItemTest.row(a, 0).findViewById(R.id.targetfileplaybtn));
		home(a);
		click(a.s_main.root.findViewById(R.id.imhstr));
		assertEquals(App.CurrentView.HISTORY, app().cuv);
		LinearLayout rows = rows(a.s_hstr);
		// The item gets one row; the played file does not get a row of its own.
		assertEquals("seen files are not listed", 1, rows.getChildCount());
		assertEquals("Северный берег", name(rows.getChildAt(0)));
		click(rows.getChildAt(0).findViewById(R.id.bkmhstlinl));
		assertEquals(App.CurrentView.TARGET, app().cuv);
		waitFor("item", () -> app().target != null);
		// Back from an item opened from history returns to HISTORY, not MAIN.
		assertTrue(a.back());
		assertEquals(App.CurrentView.HISTORY, app().cuv);
		click(rows.getChildAt(0).findViewById(R.id.bkmnamedeleteim));
		// Once the only row is gone, the nohistory text is shown in its place.
		assertEquals(0, rows.getChildCount());
		assertEquals(a.getString(R.string.nohistory), ((TextView) a.s_hstr.root.findViewById(R.id.downloadtextviewaddinfo)).getText().toString());
		assertTrue("the seen file stays", app().thisFileIsViewed("/load/101/1"));
		click(a.s_hstr.root.findViewById(R.id.imclearall));
		yes();
		assertTrue(app().history.isEmpty());
		// Loading again from ds shows the clear reached storage, not just the in-memory list.
		app().ds.initHistory();
		assertTrue(app().history.isEmpty());
	}

	@Test
	public void bookmarksOpenDeleteClearAndSetTheRefresh() throws Exception {
		RM_MainActivity a = main();
		ListTest.openSection(a, "Документальное");
		// Opening a catalog leads to a nested list. Bookmarking there saves the catalog, and
		// opening "Лес" then bookmarks an item.
		click(ListTest.cell(a, "Природа"));
		waitFor("nested list", () -> app().curelement.elements != null);
		click(a.s_list.root.findViewById(R.id.imbokm));
		click(ListTest.cell(a, "Лес"));
		waitFor("item", () -> app().target != null);
		click(a.s_target.root.findViewById(R.id.imbokm));
		home(a);
		click(a.s_main.root.findViewById(R.id.imbokm));
		assertEquals(App.CurrentView.BOOKMARKS, app().cuv);
		LinearLayout rows = rows(a.s_bokm);
		assertEquals(2, rows.getChildCount());
		assertEquals("Лес", name(rows.getChildAt(0)));
		// A catalog bookmark shows the catalog text where item bookmarks show new files.
		assertEquals(a.getString(R.string.catalog), ((TextView) rows.getChildAt(1).findViewById(R.id.bkmnewfiles)).getText().toString());

		click(rows.getChildAt(0).findViewById(R.id.bkmhstlinl));
		assertEquals(App.CurrentView.TARGET, app().cuv);
		// Opening an item bookmark sets targethref to that item's path.
		assertTrue(app().targethref.endsWith("/view/311"));
		assertTrue(a.back());
		click(rows.getChildAt(1).findViewById(R.id.bkmhstlinl));
		assertEquals(App.CurrentView.LIST, app().cuv);
		// A catalog bookmark opens LIST and loads its three entries off the main thread.
		waitFor("bookmarked list", () -> app().curelement.elements != null && app().curelement.elements.size() == 3);
		assertTrue(a.back());

		click(rows.getChildAt(0).findViewById(R.id.bkmnamedeleteim));
		assertEquals(1, rows.getChildCount());
		click(a.s_bokm.root.findViewById(R.id.immenu));
		click(a.s_bokm.root.findViewById(R.id.menuclearall));
		yes();
		assertEquals(0, rows.getChildCount());
		assertTrue(app().ds.initBookMarks().isEmpty());

		click(a.s_bokm.root.findViewById(R.id.immenu));
		// In the bookmarks menu, spinnerlang holds the refresh interval with six choices. Index 3
		// saves INTERVAL and schedules a repeating alarm of App.INTERVALS[3].
		Spinner refresh = (Spinner) a.s_bokm.root.findViewById(R.id.spinnerlang);
		assertEquals(6, refresh.getCount());
		refresh.setSelection(3);
		idle();
		assertEquals(3, app().sp.getInt("INTERVAL", 1));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		assertEquals(App.INTERVALS[3], alarms.getNextScheduledAlarm().getIntervalMs());
		assertNull("choosing closes the menu", a.s_bokm.root.findViewById(R.id.mainmenu));
		refresh.setSelection(0);
		click(a.s_bokm.root.findViewById(R.id.immenu));
		// Index 0 saves 0 and leaves no alarm scheduled.
		assertEquals(0, app().sp.getInt("INTERVAL", 1));
		assertNull(alarms.getNextScheduledAlarm());
	}

	/** The alarm's broadcast, and the service start that the host makes of it. */
	static void alarm() throws Exception {
		// Drops earlier recorded starts, so the next read returns the start this broadcast caused.
		shadowOf(app()).clearStartedServices();
		app().sendBroadcast(new Intent(NewFilesAlarmReciver.ACTION_REFRESH_FILES_ALARM));
		idle();
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(NewFileService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records the start, so the service is built from the intent and given
		// one start command. Stopping itself marks the end of the check.
		NewFileService s = Robolectric.buildService(NewFileService.class, start).create().startCommand(0, 1).get();
		waitFor("check done", () -> shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void alarmFindsNewFilesOfABookmarkAndNotifies() throws Exception {
		RM_MainActivity a = ItemTest.openItem("Северный берег");
		click(a.s_target.root.findViewById(R.id.imbokm));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Adds a file row for item 101 after the bookmark was taken, so the check finds a file the
		// bookmark did not have.
		StandIns.site.rows.add(new String[] {"F", "101", "Серия 3.avi", "video/x-msvideo", "310000", "1"});
		alarm();
		Notification n = shadowOf(nm).getNotification(NewFileService.NOT_NEW_FILES_ID);
		assertNotNull("the file added since bookmarking is new", n);
		// The bookmark is marked with one new file.
		assertEquals("1", app().ds.initBookMarks().get(0).get("new"));
		nm.cancelAll();
		// A second check right after finds nothing new, because the first check recorded what it
		// saw.
		alarm();
		assertNull("nothing new since the last check", shadowOf(nm).getNotification(NewFileService.NOT_NEW_FILES_ID));

		// Posts the kept notification again so its content intent can be read and used to open the
		// app as a tap would.
		nm.notify(NewFileService.NOT_NEW_FILES_ID, n);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		RM_MainActivity b = Robolectric.buildActivity(RM_MainActivity.class, open).setup().get();
		idle();
		assertEquals(App.CurrentView.BOOKMARKS, app().cuv);
		TextView mark = (TextView) rows(b.s_bokm).getChildAt(0).findViewById(R.id.bkmnewfiles);
		// The bookmark row shows addednewfile followed by the count 1. Opening BOOKMARKS also
		// cancels the notification.
		assertEquals(b.getString(R.string.addednewfile) + " 1", mark.getText().toString());
		assertNull("opening the bookmarks clears the notification", shadowOf(nm).getNotification(NewFileService.NOT_NEW_FILES_ID));
	}
}
