/*
 * Tests the item screen reached from a list. openItem opens a section, pages its list to the end
 * and taps a cell, then waits until the item is loaded or marked bad; row and text read the file
 * rows and text views. The tests cover details and pictures, a page without files, seen marks,
 * playing, the image viewer, bookmarks with their saved file list, comments, and an item left
 * while it is still loading.
 */
package com.pelrafen.videox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Jobs 5 and 6: an item with its files, and its comments. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest extends StandInRun {

	/** Opens an item of the first section from the list, as a tap on its cell does. */
	static RM_MainActivity openItem(String name) throws Exception {
		RM_MainActivity a = main();
		ListTest.openSection(a, "Зарубежные сериалы");
		ListTest.scrollAll(a, false);
		click(ListTest.cell(a, name));
		assertEquals(App.CurrentView.TARGET, app().cuv);
		// Either outcome ends the wait, so an item without files returns too, and the test checks
		// which screen shows.
		waitFor("item", () -> app().target != null || app().badTarget);
		// idle runs the pending UI work, so the screen is filled before it is read.
		idle();
		return a;
	}

	/**
	 * i counts from zero, so row 0 is the first file.
	 */
	static View row(RM_MainActivity a, int i) {
		return ((LinearLayout) a.s_target.root.findViewById(R.id.targetlinlayoutfiles)).getChildAt(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void itemShowsItsDetailsFilesAndPictures() throws Exception {
		RM_MainActivity a = openItem("Северный берег");
		View root = a.s_target.root;
		assertEquals("Северный берег", text(root, R.id.targettvname));
		assertEquals("12.11.2026", text(root, R.id.targettvdate));
		assertTrue(text(root, R.id.targettvdesc).startsWith("Сериал о маяке"));
		assertEquals("Отзывов: 5", text(root, R.id.targetresbtn));
		assertEquals(3, ((LinearLayout) root.findViewById(R.id.targetlinlayoutfiles)).getChildCount());
		View r0 = row(a, 0);
		assertEquals("Серия 1.avi", text(r0, R.id.targetfiletitle));
		assertEquals("300000", text(r0, R.id.targetfiletvlength));
		assertEquals("video/x-msvideo", text(r0, R.id.targetfiletvtype));
		// The first video row shows the light play button, while the picture row hides it.
		assertEquals(View.VISIBLE, r0.findViewById(R.id.targetfileplaylight).getVisibility());
		assertEquals(View.GONE, row(a, 2).findViewById(R.id.targetfileplaylight).getVisibility());
		// Thumbnails and the main picture arrive later, so both views are polled until they are
		// visible.
		waitFor("thumbnails and picture", () -> r0.findViewById(R.id.targetfilethumbs).getVisibility() == View.VISIBLE
				&& root.findViewById(R.id.targetimage).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) r0.findViewById(R.id.targetfilethumbs)).getDrawable());
		assertNotNull(((ImageView) root.findViewById(R.id.targetimage)).getDrawable());
	}

	@Test
	public void itemPageWithoutFilesShowsTheError() throws Exception {
		RM_MainActivity a = openItem("Пустой архив");
		assertEquals(View.VISIBLE, a.s_target.root.findViewById(R.id.tverrortarget1).getVisibility());
		assertEquals(View.GONE, a.s_target.root.findViewById(R.id.scrollViewtarget).getVisibility());
	}

	@Test
	public void markingAFileSeenTogglesItsCheck() throws Exception {
		RM_MainActivity a = openItem("Северный берег");
		ImageView check = (ImageView) row(a, 0).findViewById(R.id.checkforview);
		click(check);
		// The seen mark is keyed by the full file link and flips, along with its icon, on each
		// tap.
		assertTrue(app().thisFileIsViewed("http://www.ex.ua/load/101/1"));
		assertEquals(R.drawable.checkon, shadowOf(check.getDrawable()).getCreatedFromResId());
		click(check);
		assertFalse(app().thisFileIsViewed("http://www.ex.ua/load/101/1"));
		assertEquals(R.drawable.checkoff, shadowOf(check.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playingAFileHandsItToAPlayerAndAddsHistory() throws Exception {
		RM_MainActivity a = openItem("Северный берег");
		click(row(a, 0).findViewById(R.id.targetfileplaybtn));
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://www.ex.ua/load/101/1", play.getDataString());
		// The player gets video/mp4, while the row lists video/x-msvideo.
		assertEquals("video/mp4", play.getType());
		HashMap<String, String> h = app().history.get(app().history.size() - 1);
		assertEquals("Северный берег", h.get("name"));
		assertEquals("http://www.ex.ua/view/101", h.get("href"));
		// After playing, the file also counts as seen by its path alone.
		assertTrue(app().thisFileIsViewed("/load/101/1"));

		click(row(a, 1).findViewById(R.id.targetfileplaylight));
		// The light button starts the player on the light link of file 2, not on its load link.
		assertEquals("http://www.ex.ua/light/101/2.mp4", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void imageFileOpensTheImageViewer() throws Exception {
		RM_MainActivity a = openItem("Северный берег");
		View show = row(a, 2).findViewById(R.id.targetfileplaybtn);
		// A picture row carries the view icon, and its button loads the file link into the in-app
		// viewer instead of starting a player; imback returns to the item.
		assertEquals(R.drawable.iview1, shadowOf(((ImageView) show).getDrawable()).getCreatedFromResId());
		click(show);
		assertEquals(App.CurrentView.IMAGEVIEW, app().cuv);
		assertTrue(shadowOf(a.s_im.webView).getLastLoadData().data.contains("http://www.ex.ua/load/101/3"));
		assertNull("no player", shadowOf(a).getNextStartedActivity());
		click(a.s_im.root.findViewById(R.id.imback));
		assertEquals(App.CurrentView.TARGET, app().cuv);
	}

	@Test
	public void bookmarkingAnItemSavesItAndItsFileList() throws Exception {
		RM_MainActivity a = openItem("Северный берег");
		ImageView bokm = (ImageView) a.s_target.root.findViewById(R.id.imbokm);
		click(bokm);
		assertTrue(app().containsSoBookmark("/view/101"));
		assertEquals("target", app().ds.initBookMarks().get(0).get("type"));
		assertEquals(R.drawable.ibokmadded, shadowOf(bokm.getDrawable()).getCreatedFromResId());
		// The saved list is a serialized object in the files dir, named by wushFilename of the
		// item link and holding the file names in row order; the second tap removes it along with
		// the bookmark.
		File list = new File(app().getDir("files", 0), EXParser.wushFilename("http://www.ex.ua/view/101"));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(list))) {
			assertEquals("[Серия 1.avi, Серия 2.avi, Постер.jpg]", in.readObject().toString());
		}
		click(bokm);
		assertFalse(list.exists());
		assertFalse(app().containsSoBookmark("/view/101"));
		assertTrue(app().ds.initBookMarks().isEmpty());
	}

	@Test
	public void commentsShowAllPages() throws Exception {
		RM_MainActivity a = openItem("Северный берег");
		click(a.s_target.root.findViewById(R.id.targetresbtn));
		assertEquals(App.CurrentView.RESPONSES, app().cuv);
		waitFor("comments", () -> app().getrescomplete);
		idle();
		assertEquals("Северный берег", text(a.s_res.root, R.id.elemabtitle));
		assertEquals(View.VISIBLE, a.s_res.lv.getVisibility());
		assertEquals(5, a.s_res.lv.getCount() - a.s_res.lv.getHeaderViewsCount());
		// Adapter position 5 is read as the last of the five comments, which follow the header.
		View last = a.s_res.lv.getAdapter().getView(5, null, a.s_res.lv);
		assertEquals("masha", text(last, R.id.resuser));
		assertEquals("Спасибо за раздачу.", text(last, R.id.resitemtex));
	}

	@Test
	public void anItemLeftWhileLoadingDoesNotReplaceTheNextOne() throws Exception {
		RM_MainActivity a = main();
		ListTest.openSection(a, "Зарубежные сериалы");
		ListTest.scrollAll(a, false);
		// slow holds back the first item's page; the 1.5 second sleep lets that late answer arrive
		// after the second item is shown, and the screen must keep the second item.
		StandIns.site.slow = "101";
		click(ListTest.cell(a, "Северный берег"));
		assertTrue(a.back());
		click(ListTest.cell(a, "Город в тумане"));
		waitFor("second item", () -> app().target != null && app().target.getName().equals("Город в тумане"));
		Thread.sleep(1500);
		idle();
		assertEquals("Город в тумане", app().target.getName());
	}
}
