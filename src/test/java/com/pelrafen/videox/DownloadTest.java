/*
 * Tests the download flow end to end. download walks the chain of folder screens by building each
 * activity from the intent its caller started and handing each result back with receiveResult; it
 * ends with a new folder under SDCARD, which removeFolder deletes after the test. The tests then
 * poll DownloadItem status until DONE and compare the file on disk with the bytes the site serves.
 * Others restart DownloadService to check resuming from a part file, or drive the downloads
 * screen's controls and menus.
 */
package com.pelrafen.videox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.StandIns;

/** Jobs 7 and 8: downloading a file through the folder dialogs, and the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StandInRun {
	/** The device's storage root that the folder picker lists; the host provides it. */
	static final File SDCARD = new File("/mnt/sdcard");
	/**
	 * Stays null when a test never creates a folder, so removeFolder then does nothing.
	 */
	File made;

	@After
	public void removeFolder() throws Exception {
		// listFiles gives null when the folder is missing, hence the empty array; the files go
		// first because a folder with contents is not deleted.
		if (made != null)
			for (File f : made.listFiles() == null ? new File[0] : made.listFiles())
				f.delete();
		if (made != null)
			made.delete();
	}

	/** Starts the download of file n of the first item into a new folder picked on the device. */
	RM_MainActivity download(int n) throws Exception {
		// Rows count from zero, so file n sits in row n - 1; download(1) taps the first file's
		// download button.
		RM_MainActivity a = ItemTest.openItem("Северный берег");
		click(ItemTest.row(a, n - 1).findViewById(R.id.targetfiledownbtn));
		Intent selIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		ActivitySelFolder sel = Robolectric.buildActivity(ActivitySelFolder.class, selIntent).setup().get();
		click(sel.findViewById(R.id.selchange));
		Intent fsIntent = shadowOf(sel).getNextStartedActivityForResult().intent;

		// The storage root must exist before the file screen is built, since that screen's first
		// row, the card, leads into it.
		SDCARD.mkdirs();
		FileSystemActivity fs = Robolectric.buildActivity(FileSystemActivity.class, fsIntent).setup().get();
		LinearLayout rows = (LinearLayout) fs.findViewById(R.id.afsroot);
		assertEquals(fs.getString(R.string.incard), ((TextView) rows.getChildAt(0).findViewById(R.id.fsitemname)).getText().toString());
		click(rows.getChildAt(0));
		assertEquals("sdcard/", ((TextView) fs.findViewById(R.id.afscurrentfoldertv)).getText().toString());
		click(fs.findViewById(R.id.imnew));
		Intent nameIntent = shadowOf(fs).getNextStartedActivityForResult().intent;
		ActivityNewNameFolder name = Robolectric.buildActivity(ActivityNewNameFolder.class, nameIntent).setup().get();
		click(name.findViewById(R.id.selok));
		// The first OK comes with the name field still empty and must leave the dialog open.
		assertFalse("an empty name is not taken", name.isFinishing());
		// nanoTime makes the name differ between runs, so a leftover folder is not picked up.
		made = new File(SDCARD, "videox-" + System.nanoTime());
		((EditText) name.findViewById(R.id.selet)).setText(made.getName());
		click(name.findViewById(R.id.selok));
		assertTrue(name.isFinishing());
		// The folder exists as soon as the name result reaches the file screen, before imdone is
		// tapped.
		shadowOf(fs).receiveResult(nameIntent, Activity.RESULT_OK, shadowOf(name).getResultIntent());
		assertTrue(made.isDirectory());
		click(fs.findViewById(R.id.imdone));
		shadowOf(sel).receiveResult(fsIntent, Activity.RESULT_OK, shadowOf(fs).getResultIntent());
		assertEquals(made.getPath(), ((TextView) sel.findViewById(R.id.selfoldername)).getText().toString());
		click(sel.findViewById(R.id.selok));
		// The picker's own result code and intent are passed on, as the framework would deliver
		// them.
		shadowOf(a).receiveResult(selIntent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		return a;
	}

	/**
	 * Returns the first download with this title, or null when none has it.
	 */
	static DownloadItem item(String title) {
		for (DownloadItem di : app().DS.downloads)
			if (di.getTitle().equals(title))
				return di;
		return null;
	}

	@Test
	public void downloadFetchesTheWholeFileIntoThePickedFolder() throws Exception {
		download(1);
		File f = new File(made, "Серия 1.avi");
		DownloadItem di = item("Серия 1.avi");
		assertEquals("http://www.ex.ua/load/101/1", di.getId());
		// The foreground notification is read only after isDownloading turns true, so it is not
		// looked up too early.
		waitFor("notification", () -> app().isDownloading);
		assertEquals(app().getString(R.string.downloading), shadowOf(app().DS).getLastForegroundNotification().tickerText.toString());
		waitFor("download", () -> di.getStatus() == DownloadItem.Status.DONE);
		assertArrayEquals(StandIns.site.fileBytes("101", 1, false), Files.readAllBytes(f.toPath()));
		assertEquals(300000, di.getLength());
		assertEquals("video/x-msvideo", di.getType());
	}

	@Test
	public void restartResumesAPartFileWithRange() throws Exception {
		download(1);
		DownloadItem di = item("Серия 1.avi");
		waitFor("download", () -> di.getStatus() == DownloadItem.Status.DONE);
		File f = new File(di.getFilename());
		// The finished file is cut back to 100000 zero bytes and the item is marked READY, as if
		// the app had stopped partway through.
		byte[] part = new byte[100000];
		Files.write(f.toPath(), part);
		app().ds.updateStatus(di.getId(), DownloadItem.Status.READY);
		// The new service takes the part's size on disk as its starting point, so the zero bytes
		// stay and only bytes from 100000 onward are fetched.
		DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
		DownloadItem again = restarted.getDownloadById(di.getId());
		assertEquals(100000, again.getBytedownloaded());
		waitFor("resumed download", () -> again.getStatus() == DownloadItem.Status.DONE);
		byte[] full = StandIns.site.fileBytes("101", 1, false);
		byte[] got = Files.readAllBytes(f.toPath());
		assertEquals(full.length, got.length);
		assertArrayEquals("the part on disk is kept", part, Arrays.copyOf(got, 100000));
		assertArrayEquals(Arrays.copyOfRange(full, 100000, full.length), Arrays.copyOfRange(got, 100000, got.length));
		restarted.exit();
	}

	@Test
	public void aFileGoneFromDiskIsFetchedFromItsStart() throws Exception {
		RM_MainActivity a = download(1);
		DownloadItem di = item("Серия 1.avi");
		waitFor("download", () -> di.getStatus() == DownloadItem.Status.DONE);
		// The light button of the second row queues a light download of file 2; the empty OK
		// result keeps the folder picked before.
		click(ItemTest.row(a, 1).findViewById(R.id.targetfiledownlightbtn));
		Intent sel = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(sel, Activity.RESULT_OK, new Intent());
		DownloadItem light = item("Серия 2.avi");
		// Waiting until the item also leaves current keeps the service from still writing when the
		// file is deleted.
		waitFor("light download", () -> light.getStatus() == DownloadItem.Status.DONE && !app().DS.current.contains(light));
		File lf = new File(light.getFilename());
		assertTrue(lf.delete());
		// A stale count of 50000 with no file on disk must not be trusted: the fetch starts at
		// byte 0, and the result equals the whole light file.
		light.setBytedownloaded(50000);
		app().DS.startForThis(light);
		waitFor("download again", () -> light.getStatus() == DownloadItem.Status.DONE);
		assertArrayEquals(StandIns.site.fileBytes("101", 2, true), Files.readAllBytes(lf.toPath()));

		// A server that ignores Range and sends no Content-Length: fresh and resumed, the whole file.
		StandIns.site.plain = true;
		File f = new File(di.getFilename());
		byte[] full = StandIns.site.fileBytes("101", 1, false);
		assertTrue(f.delete());
		relaunchUntilDone(di, "chunked download");
		assertArrayEquals(full, Files.readAllBytes(f.toPath()));
		// On a server that ignores Range, a part file must be replaced rather than appended to, so
		// the result still equals the whole file.
		Files.write(f.toPath(), new byte[100000]);
		relaunchUntilDone(di, "download without ranges");
		assertArrayEquals(full, Files.readAllBytes(f.toPath()));
	}

	/** Saves the item as unfinished and starts the service anew, as the next launch does, until the item is done. */
	static void relaunchUntilDone(DownloadItem di, String what) throws Exception {
		// READY in the saved list is what lets the new service's create pick the item up as
		// unfinished.
		app().ds.updateStatus(di.getId(), DownloadItem.Status.READY);
		DownloadService ds = Robolectric.buildService(DownloadService.class).create().get();
		DownloadItem again = ds.getDownloadById(di.getId());
		waitFor(what, () -> again.getStatus() == DownloadItem.Status.DONE);
		ds.exit();
	}

	@Test
	public void destroyingTheServiceStopsItsWatchdog() throws Exception {
		// The watchdog thread is given 10 seconds to end after destroy.
		DownloadService ds = Robolectric.buildService(DownloadService.class).create().destroy().get();
		ds.observator.join(10000);
		assertFalse(ds.observator.isAlive());
	}

	/** Queues file n of the open item into the folder chosen before, as the folder dialog's OK does. */
	static void queue(RM_MainActivity a, int n) {
		click(ItemTest.row(a, n - 1).findViewById(R.id.targetfiledownbtn));
		Intent sel = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(sel, Activity.RESULT_OK, new Intent());
	}

	/**
	 * Finds the row whose shown title matches, opens its more menu and clicks the entry with id
	 * choice; fails when no row matches.
	 */
	static void menu(RM_MainActivity a, String title, int choice) {
		LinearLayout rows = (LinearLayout) a.s_down.root.findViewById(R.id.downloadlinlayout);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.downname)).getText().toString().equals(title)) {
				click(rows.getChildAt(i).findViewById(R.id.downmore));
				PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
				shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(choice));
				idle();
				return;
			}
		fail("no row " + title);
	}

	@Test
	public void downloadsScreenControlsEachRowAndTheWhole() throws Exception {
		RM_MainActivity a = download(1);
		DownloadItem first = item("Серия 1.avi");
		waitFor("download", () -> first.getStatus() == DownloadItem.Status.DONE);
		queue(a, 2);
		queue(a, 3);
		click(a.s_target.root.findViewById(R.id.imdown));
		assertEquals(App.CurrentView.DOWNLOADS, app().cuv);
		LinearLayout rows = (LinearLayout) a.s_down.root.findViewById(R.id.downloadlinlayout);
		// Three downloads are listed, with the newest, file 3, at the top.
		assertEquals(3, rows.getChildCount());
		assertEquals("Постер.jpg", ((TextView) rows.getChildAt(0).findViewById(R.id.downname)).getText().toString());

		((Spinner) a.s_down.root.findViewById(R.id.downspcount)).setSelection(1);
		idle();
		assertEquals(1, app().sp.getInt("NUMDOWNS", 2));
		ImageView pause = (ImageView) a.s_down.root.findViewById(R.id.downresstop);
		// Each tap flips userstop and swaps the icon between play and pause.
		click(pause);
		assertTrue(app().DS.userstop);
		assertEquals(R.drawable.iplay, shadowOf(pause.getDrawable()).getCreatedFromResId());
		click(pause);
		assertFalse(app().DS.userstop);
		assertEquals(R.drawable.ipause, shadowOf(pause.getDrawable()).getCreatedFromResId());

		// The bottom row is the finished first file, and its menu has three entries.
		click(rows.getChildAt(2).findViewById(R.id.downmore));
		assertEquals(3, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		menu(a, "Серия 1.avi", RM_MainActivity.CM_PLAY);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(made, "Серия 1.avi")), play.getData());
		assertEquals("video/x-msvideo", play.getType());

		ArrayList<DownloadItem> saved = new ArrayList<DownloadItem>();
		// A fresh DownloadListSaver reads the saved list back, showing that the three items and
		// the first one's path are kept for a restart.
		new DownloadListSaver().initDownloads(saved);
		assertEquals("the list survives a restart", 3, saved.size());
		assertEquals(DownloadItem.Status.DONE, saved.get(0).getStatus());
		assertEquals(first.getFilename(), saved.get(0).getFilename());

		// CM_CLEAR drops only the row, while CM_DELETEWITHFILE also removes the file from disk.
		menu(a, "Постер.jpg", RM_MainActivity.CM_CLEAR);
		assertEquals(2, rows.getChildCount());
		menu(a, "Серия 1.avi", RM_MainActivity.CM_DELETEWITHFILE);
		assertFalse(new File(made, "Серия 1.avi").exists());
		assertEquals(1, rows.getChildCount());
		// Clear all asks first, and its positive button empties both the screen and the saved
		// list.
		click(a.s_down.root.findViewById(R.id.imclearall));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows.getChildCount());
		assertEquals(a.getString(R.string.nodownloads), ((TextView) a.s_down.root.findViewById(R.id.downloadtextviewaddinfo)).getText().toString());
		saved.clear();
		new DownloadListSaver().initDownloads(saved);
		assertTrue(saved.isEmpty());
	}
}
