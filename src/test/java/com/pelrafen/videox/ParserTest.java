/*
 * Calls the parser, sync and image code through the App instance against StandIns, one test per
 * kind of page or server reply, without opening any screen. Parser calls return null when
 * StandIns.site is offline or blocked, or false in makeResponses' case. EXParser.noaccess tells
 * the two failures apart. Some results go into App fields such as searchparams and responses
 * rather than the return value, so tests read them back from app(). Sync tests check what
 * SyncMaster wrote into app().sp and what app().mm holds.
 */
package com.pelrafen.videox;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** EXParser, EXService and SyncMaster as App joins them, against the stand-ins, by page kind. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest extends StandInRun {

	/**
	 * Keeps list order so a whole result can be compared as one string.
	 */
	static ArrayList<String> names(ArrayList<EXItem> items) {
		ArrayList<String> res = new ArrayList<String>();
		for (EXItem i : items)
			res.add(i.getName());
		return res;
	}

	@Test
	public void sectionsKeepKnownOnesAndTellNoAccess() {
		ArrayList<EXItem> s = app().exp.getVideoParitions();
		assertEquals("[Зарубежные сериалы, Наше кино, Документальное]", names(s).toString());
		// Hrefs stay as site-relative paths, not full URLs.
		assertEquals("/list?id=foreign", s.get(0).getHref());
		// noaccess is static and carries over between calls, so each case checks it right after
		// the call that sets it.
		assertFalse(EXParser.noaccess);

		// Writing LANG straight into sp is enough; the next call reads it without any restart.
		app().sp.edit().putInt("LANG", 2).commit();
		assertEquals("[Documentaries, Foreign series]", names(app().exp.getVideoParitions()).toString());

		StandIns.site.blocked = true;
		// A blocked site gives null and sets noaccess to true.
		assertNull(app().exp.getVideoParitions());
		assertTrue(EXParser.noaccess);

		StandIns.site.blocked = false;
		StandIns.site.offline = true;
		assertNull(app().exp.getVideoParitions());
		// Offline also gives null, but noaccess goes back to false, so each call resets the flag.
		// Only this case gets a retry button on the main screen.
		assertFalse(EXParser.noaccess);
	}

	@Test
	public void listPagesEndWithAnEmptyPage() {
		ArrayList<EXItem> p0 = app().exp.getParitionItems("http://www.ex.ua/list?id=foreign", false);
		assertEquals("[Северный берег, Город в тумане, Долгая зима, Летний поезд]", names(p0).toString());
		EXItem first = p0.get(0);
		assertEquals("/view/101", first.getHref());
		// The list thumbnail is an absolute URL that keeps its query, with a size of 100 by 75.
		assertEquals("http://www.ex.ua/pic/101.png?200", first.getImagehref());
		assertEquals(100, first.getW());
		assertEquals(75, first.getH());
		assertEquals("/view_comments/101", first.getHrefresponses());
		assertEquals("5", first.getResponsesCount());
		assertEquals("12.11.2026", first.getDate());
		// Reading a list page also fills app().searchparams with action and id for later searches.
		assertEquals("/search", app().searchparams.get("action"));
		assertEquals("foreign", app().searchparams.get("id"));

		// Page 2 holds one entry and page 3 an empty list, not null. The empty list marks the end
		// of the pages, while null is kept for failure.
		assertEquals("[Пустой архив]", names(app().exp.getParitionItems("http://www.ex.ua/list?id=foreign&p=2", false)).toString());
		assertTrue(app().exp.getParitionItems("http://www.ex.ua/list?id=foreign&p=3", false).isEmpty());

		// Section "docs" nests catalogs: its first entry carries "3 статей" in the responses count
		// field instead of a comment count.
		EXItem nested = app().exp.getParitionItems("http://www.ex.ua/list?id=docs", false).get(0);
		assertEquals("Природа", nested.getName());
		assertEquals("3 статей", nested.getResponsesCount());

		StandIns.site.offline = true;
		assertNull(app().exp.getParitionItems("http://www.ex.ua/list?id=foreign", false));
	}

	@Test
	public void searchFindsByNameOverPagesAndHints() {
		ArrayList<EXItem> p0 = app().exp.getSearchItems("http://www.ex.ua/search?original_id=foreign&s=%D0%B5", false);
		// Search rows give names in lower case, unlike list rows for the same items. Thumbnail,
		// size and comments href match the list row.
		assertEquals("[северный берег, город в тумане, летний поезд, тихая река]", names(p0).toString());
		assertEquals("http://www.ex.ua/pic/101.png?200", p0.get(0).getImagehref());
		assertEquals(100, p0.get(0).getW());
		assertEquals(75, p0.get(0).getH());
		assertEquals("/view_comments/101", p0.get(0).getHrefresponses());
		// Paging works as for lists: page 2 continues and page 3 is empty.
		assertEquals("[лес, море, степь, портреты]", names(app().exp.getSearchItems("http://www.ex.ua/search?original_id=foreign&s=%D0%B5&p=2", false)).toString());
		assertTrue(app().exp.getSearchItems("http://www.ex.ua/search?original_id=foreign&s=%D0%B5&p=3", false).isEmpty());

		// Hints are names matching the typed prefix; offline they are null, like the search
		// itself.
		assertEquals("[Летний поезд, Лес]", app().exp.getSearchHints("ле").toString());
		StandIns.site.offline = true;
		assertNull(app().exp.getSearchHints("ле"));
		assertNull(app().exp.getSearchItems("http://www.ex.ua/search?original_id=foreign&s=x", false));
	}

	@Test
	public void itemWithFilesAndPlayerListAndItemWithoutFiles() {
		EXItem ex = app().exp.generateItem("http://www.ex.ua/view/101");
		assertEquals("Северный берег", ex.getName());
		assertEquals("12.11.2026", ex.getDate());
		assertTrue(ex.getDescription().startsWith("Сериал о маяке"));
		// The full item's image has no query and width 300, unlike the list thumbnail.
		assertEquals("http://www.ex.ua/pic/101.png", ex.getImagehref());
		assertEquals(300, ex.getW());
		assertEquals("5", ex.getResponsesCount());
		assertEquals("/view_comments/101", ex.getHrefresponses());
		assertEquals(3, ex.getFiles().size());
		// Each file is a map of string fields. The first has play "0", the third has no play key,
		// and the player list holds two entries.
		HashMap<String, String> f = ex.getFiles().get(0);
		assertEquals("Серия 1.avi", f.get("title"));
		assertEquals("video/x-msvideo", f.get("type"));
		assertEquals("300000", f.get("length"));
		assertEquals("/load/101/1", f.get("hrefload"));
		assertEquals("http://www.ex.ua/thumb/101-1.png", f.get("image"));
		assertEquals("60", f.get("width"));
		assertEquals("0", f.get("play"));
		assertNull(ex.getFiles().get(2).get("play"));
		assertEquals(2, ex.getPlaylist().size());
		assertEquals("/light/101/2.mp4", ex.getPlaylist().get(1).get("url"));
		assertEquals("video", ex.getPlaylist().get(1).get("type"));

		// Item 105 has no files, and generateItem returns null for it.
		assertNull(app().exp.generateItem("http://www.ex.ua/view/105"));
	}

	@Test
	public void commentsAreReadOverAllPages() {
		// Success is a boolean; the comments themselves go into app().responses, five of them
		// gathered over all pages in page order.
		assertTrue(app().exp.makeResponses("/view_comments/101"));
		assertEquals(5, app().responses.size());
		assertEquals("ivan", app().responses.get(0).get("user"));
		assertEquals("Отличный сериал!", app().responses.get(0).get("res"));
		assertEquals("masha", app().responses.get(4).get("user"));

		StandIns.site.offline = true;
		// Offline makes the call return false instead of throwing.
		assertFalse(app().exp.makeResponses("/view_comments/101"));
	}

	@Test
	public void syncStoresSettingsWithTheirTypesAndKeepsShownMessages() throws Exception {
		StandIns.appServer.settings.put("EA", "1");
		StandIns.appServer.settings.put("MSGINT", "60");
		app().tm.syncWithServer();
		assertTrue(app().tm.isEasyAdsVisible());
		assertFalse(app().tm.isInterstitialsAdsVisible());
		assertFalse(app().tm.isAppDisabled());
		// Values are stored with their types: HE2 as a boolean, E_CV and MSGINT as ints. E_CV
		// reads 0 although this test never set it.
		assertTrue(app().sp.getBoolean("HE2", false));
		assertEquals(0, app().sp.getInt("E_CV", -1));
		assertEquals(60, app().sp.getInt("MSGINT", -1));
		// Messages are read after the sync returns, so the test polls for mid 1.
		waitFor("messages read", () -> app().mm.getMessageByMid("1") != null);
		Msg m = app().mm.getMessageByMid("1");
		assertEquals(Msg.T_UPDATE, m.getType());
		// Records shown time 1234 for mid 1, which must survive the next sync.
		m.save(1234, true);

		StandIns.appServer.settings.put("DISABLED", "1");
		StandIns.appServer.settings.put("MESSAGE1", "mid___1;;;text___changed;;;lang___ru;;;type___0");
		app().tm.syncWithServer();
		// The same SyncMaster syncs only once per run, so DISABLED is not picked up. A new
		// SyncMaster syncs again and sees it.
		assertFalse("one sync a run", app().tm.isAppDisabled());
		SyncMaster next = new SyncMaster();
		next.syncWithServer();
		assertTrue(next.isAppDisabled());
		// The server changed MESSAGE1's text, yet the stored message keeps showedtime 1234.
		assertEquals(1234, new Msg(app().sp.getString("MESSAGE1", "")).getShowedtime());

		// Ad unit ids arrive later and off the main thread. PIDTIME is set along with them.
		waitFor("ad unit ids", () -> app().sp.getString("EAI", "").equals("stand-in-banner"));
		assertTrue(app().sp.getLong("PIDTIME", 0) > 0);
	}

	@Test
	public void imageMasterDecodesOnceAndScalesDownOnly() throws Exception {
		File f = new File(app().extfolder + "temp/pic.png");
		// The bytes are fetched through app().httpClient and written to a file, because loadBitmap
		// takes a file path.
		Files.write(f.toPath(), EntityUtils.toByteArray(
				app().httpClient.execute(new HttpGet("http://www.ex.ua/pic/7.png")).getEntity()));
		ImageView big = new ImageView(app());
		// -1, -1 keeps the decoded size of 300 by 200.
		app().im.loadBitmap(f.getPath(), big, -1, -1);
		Bitmap own = ((BitmapDrawable) big.getDrawable()).getBitmap();
		assertEquals(300, own.getWidth());
		assertEquals(200, own.getHeight());
		ImageView small = new ImageView(app());
		// 150 by 100 is smaller than the source, so a scaled copy is shown.
		app().im.loadBitmap(f.getPath(), small, 150, 100);
		Bitmap scaled = ((BitmapDrawable) small.getDrawable()).getBitmap();
		assertEquals(150, scaled.getWidth());
		assertEquals(100, scaled.getHeight());
		ImageView larger = new ImageView(app());
		app().im.loadBitmap(f.getPath(), larger, 600, 400);
		// 600 by 400 is larger than the source, so the first decoded Bitmap object itself is
		// reused, not decoded again or scaled up.
		assertSame("decoded once, not scaled up", own, ((BitmapDrawable) larger.getDrawable()).getBitmap());
	}

	@Test
	public void failedSyncKeepsSettingsAndIsTriedAgain() {
		StandIns.appServer.settings.put("EA", "1");
		// "x" cannot be read as an int, so the whole sync fails and EA is not applied either.
		StandIns.appServer.settings.put("E_CV", "x");
		app().tm.syncWithServer();
		assertFalse(app().tm.isEasyAdsVisible());
		StandIns.appServer.settings.put("E_CV", "3");
		// The failed sync did not use up the run's one sync, so this call syncs again and stores
		// both values.
		app().tm.syncWithServer();
		assertTrue(app().tm.isEasyAdsVisible());
		assertEquals(3, app().sp.getInt("E_CV", 0));
	}
}
