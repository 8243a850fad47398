/*
 * Tests the section list. openSection taps a section row on the main screen and waits for its
 * entries; scrollAll keeps selecting the last cell until the service reports no further page, then
 * returns the shown names; and cell finds a bound cell by its EXItem tag. The tests cover paging
 * to the end, the offline error, a nested list with its bookmark, and search with hints.
 */
package com.pelrafen.videox;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: a section's list with its pages, nested lists and bookmark, and search. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends StandInRun {

	/** Taps the section row with this name on the main screen. */
	static void openSection(RM_MainActivity a, String name) throws Exception {
		ListView lv = a.s_main.lv;
		for (int i = 0; i < app().paritions.size(); i++)
			if (app().paritions.get(i).getName().equals(name)) {
				// Header rows sit before the sections, so the adapter position is the section
				// index plus the header count, while the index itself is passed as the id.
				int pos = i + lv.getHeaderViewsCount();
				lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, i);
				idle();
				waitFor("list of " + name, () -> app().curelement.elements != null);
				return;
			}
		fail("no section " + name);
	}

	/** Scrolls the grid to its end until no further page comes. */
	static ArrayList<String> scrollAll(RM_MainActivity a, boolean search) throws Exception {
		GridView grid = a.s_list.lv;
		waitFor("all pages", () -> {
			// Each poll selects the last cell so the next page is requested; the wait ends once
			// nonext, or nonextsearch for search, is true.
			grid.setSelection(grid.getCount() - 1);
			return search ? app().exservice.nonextsearch : app().exservice.nonext;
		});
		ArrayList<String> names = new ArrayList<String>();
		// Entries start after the first getNumColumns positions, so those are skipped.
		for (int i = a.s_list.ea.getNumColumns(); i < grid.getCount(); i++)
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.elementitemtvname)).getText().toString());
		return names;
	}

	/** The grid cell of the item with this name, as the grid binds it. */
	static View cell(RM_MainActivity a, String name) {
		GridView grid = a.s_list.lv;
		for (int i = a.s_list.ea.getNumColumns(); i < grid.getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			// The match is on the bound EXItem's name, not on the text shown.
			if (((EXItem) v.getTag()).getName().equals(name))
				return v;
		}
		throw new AssertionError("no cell " + name);
	}

	@Test
	public void sectionListShowsItsPagesToTheEnd() throws Exception {
		RM_MainActivity a = main();
		openSection(a, "Зарубежные сериалы");
		assertEquals(App.CurrentView.LIST, app().cuv);
		assertEquals("Зарубежные сериалы", ((TextView) a.s_list.root.findViewById(R.id.elemabtitle)).getText().toString());
		assertEquals("[Северный берег, Город в тумане, Долгая зима, Летний поезд, Пустой архив]", scrollAll(a, false).toString());
		View first = cell(a, "Северный берег");
		assertEquals("12.11.2026", ((TextView) first.findViewById(R.id.elementitemtvdate)).getText().toString());
		assertEquals("5", ((TextView) first.findViewById(R.id.elementsitemresponsesbutton)).getText().toString());
		// The grid is sent back to the top on each poll until the first entry has its thumbnail
		// file.
		waitFor("thumbnails of the rows in view", () -> {
			a.s_list.lv.setSelection(0);
			return app().curelement.elements.get(0).getImage() != null;
		});
		// A section opened from the main screen shows no bookmark button, while a nested list
		// shows it.
		assertEquals(View.GONE, a.s_list.root.findViewById(R.id.imbokm).getVisibility());
	}

	@Test
	public void failedListShowsErrorText() throws Exception {
		RM_MainActivity a = main();
		standin.StandIns.site.offline = true;
		openSectionExpectingError(a);
		assertEquals(a.getString(R.string.errorgetvideoelem1), ((TextView) a.s_list.root.findViewById(R.id.tverrorvidpar)).getText().toString());
	}

	static void openSectionExpectingError(RM_MainActivity a) throws Exception {
		ListView lv = a.s_main.lv;
		// Taps position 1 with id 0, the first section behind one header row, and waits for the
		// error text instead of entries.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		waitFor("error", () -> a.s_list.root.findViewById(R.id.tverrorvidpar).getVisibility() == View.VISIBLE);
	}

	@Test
	public void nestedListOpensInPlaceAndCanBeBookmarked() throws Exception {
		RM_MainActivity a = main();
		openSection(a, "Документальное");
		// A nested list's cell shows a count of articles where an item shows its comments.
		assertEquals("3 статей", ((TextView) cell(a, "Природа").findViewById(R.id.elementsitemresponsesbutton)).getText().toString());
		click(cell(a, "Природа"));
		waitFor("nested list", () -> app().curelement.elements != null);
		assertEquals("[Лес, Море, Степь]", scrollAll(a, false).toString());
		View bokm = a.s_list.root.findViewById(R.id.imbokm);
		assertEquals(View.VISIBLE, bokm.getVisibility());
		click(bokm);
		// The bookmark is stored under the list's relative link with type cat.
		HashMap<String, String> b = app().getBookmarkByHref("/list?id=nature");
		assertEquals("Природа", b.get("name"));
		assertEquals("cat", b.get("type"));
		assertEquals(1, app().ds.initBookMarks().size());
		assertTrue("back returns to the section", a.back());
		assertEquals("Документальное", app().curelement.elemtitle);
	}

	@Test
	public void searchGivesHintsAndAllResultPages() throws Exception {
		RM_MainActivity a = main();
		openSection(a, "Зарубежные сериалы");
		View im = a.s_list.root.findViewById(R.id.imsearch);
		waitFor("search button", () -> im.getVisibility() == View.VISIBLE);
		click(im);
		AutoCompleteTextView et = (AutoCompleteTextView) a.s_list.root.findViewById(R.id.searchet);
		et.setText("ле");
		// Hints come from the typed text; two match, and Летний поезд is first.
		waitFor("hints", () -> et.getAdapter() != null && et.getAdapter().getCount() == 2);
		assertEquals("Летний поезд", et.getAdapter().getItem(0));
		et.setText("е");
		click(a.s_list.root.findViewById(R.id.searchbtn));
		waitFor("results", () -> app().curelement.elements != null);
		// Results show lower-case names and cover all pages, read until nonextsearch.
		assertEquals("[северный берег, город в тумане, летний поезд, тихая река, лес, море, степь, портреты]",
				scrollAll(a, true).toString());
		// back from the results returns to the section.
		assertTrue(a.back());
		assertEquals("Зарубежные сериалы", app().curelement.elemtitle);
	}
}
