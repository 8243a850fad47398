/*
 * Tests what comes from the app's own server: messages shown as dialogs at start, the update
 * handed to the package installer, the order messages are offered in, and error reports from the
 * uncaught-exception handler. Settings and messages go into StandIns.appServer.settings before
 * main(), so the first sync picks them up. MESSAGE values use the ";;;"-separated "key___value"
 * form. Sent reports collect in StandIns.appServer.reports, which the tests count.
 */
package com.pelrafen.videox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppServerStandIn;
import standin.StandIns;

/** Jobs 12 and 15: the app's own server's messages and update, and error reports. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends StandInRun {

	/**
	 * Polls until any dialog exists and returns the latest, so the message must be the first
	 * dialog shown.
	 */
	static AlertDialog messageDialog() throws Exception {
		waitFor("message", () -> ShadowAlertDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	@Config(qualifiers = "ru")
	public void updateMessageDownloadsTheUpdateForTheInstaller() throws Exception {
		RM_MainActivity a = main();
		AlertDialog d = messageDialog();
		// MESSAGE1 is an update message, and its positive button reads dlg_update.
		assertEquals("Доступна новая версия ExVideo.", shadowOf(d).getMessage().toString());
		assertEquals(a.getString(R.string.dlg_update), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent update = shadowOf(a).getNextStartedActivity();
		// The positive button starts UpdateActivity with the message id as the "mid" extra.
		assertEquals("1", update.getStringExtra("mid"));
		UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
		// The download is done off the main thread; the test waits until the installer intent is
		// recorded.
		waitFor("installer", () -> shadowOf(u).peekNextStartedActivity() != null);
		Intent install = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the intent points at must match the server's bytes exactly.
		assertArrayEquals(AppServerStandIn.updateBytes("videox-2.apk"), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		idle();
		assertEquals(a.getString(R.string.update_install), ((TextView) u.findViewById(R.id.update_tv)).getText().toString());
		// After handing over to the installer, the update message is no longer active.
		assertFalse(new Msg(app().sp.getString("MESSAGE1", "")).isActive());
	}

	@Test
	public void updateWithNoSuchFileSaysSoAndCancelCloses() throws Exception {
		// The href points at a file the server lacks, so UpdateActivity ends with update_error.
		StandIns.appServer.settings.put("MESSAGE9", "mid___9;;;text___x;;;href___http://www.appserver.example/ex/none;;;lang___ru;;;type___3;;;subtype___20");
		main();
		waitFor("messages", () -> app().mm.getMessageByMid("9") != null);
		UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, new Intent().putExtra("mid", "9")).setup().get();
		TextView tv = (TextView) u.findViewById(R.id.update_tv);
		waitFor("error", () -> tv.getText().toString().equals(u.getString(R.string.update_error)));
		click(u.findViewById(R.id.update_cancel));
		assertTrue(u.isFinishing());
	}

	@Test
	public void disableMessageComesFirstAndRatedOnesWaitTheirInterval() throws Exception {
		StandIns.appServer.settings.put("MESSAGE3", "mid___3;;;text___rate us;;;lang___en;;;type___2;;;subtype___10;;;href___market://x");
		StandIns.appServer.settings.put("MESSAGE4", "mid___4;;;text___switched off;;;lang___en;;;type___4;;;subtype___10;;;href___http://x");
		main();
		// The disable message is shown first, ahead of the rating message, even though both are
		// English.
		assertEquals("switched off", shadowOf(messageDialog()).getMessage().toString());
		MessageMaster mm = app().mm;
		assertEquals("3", mm.getWithRating().getMid());
		// The rating message is offered, but cannot show yet because a message was just shown.
		assertFalse("the last message was shown just now", mm.canShowMessage());
		// Saving with false turns the message off; once messages are read again, it is no longer
		// offered.
		mm.getMessageByMid("3").save(0, false);
		mm.initMessages();
		assertNull("a rated message turned off is not offered again", mm.getWithRating());
		assertNotNull("a disable message stays", mm.searchMessage(Msg.T_DISABLE, Msg.ST_BROWSER));
	}

	@Test
	public void uncaughtErrorIsReportedOnceWhenTheServerAllowsIt() throws Exception {
		main();
		// The handler the app installed during start-up.
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		Runnable boom = () -> {
			throw new IllegalStateException("boom");
		};
		Thread t = new Thread(boom);
		// The error is thrown on its own thread with that handler set, so the report path runs
		// without the test thread being thrown out.
		t.setUncaughtExceptionHandler(h);
		t.start();
		t.join();
		waitFor("report", () -> StandIns.appServer.reports.size() == 1);
		// "catched=0" marks an uncaught error, and the report carries the app's id.
		assertTrue(StandIns.appServer.reports.get(0).contains("catched=0"));
		assertTrue(StandIns.appServer.reports.get(0).contains("idi=" + app().application_id));
		// A new client is needed because the report path shuts the client down.
		app().initClient();
		Thread again = new Thread(boom);
		again.setUncaughtExceptionHandler(h);
		again.start();
		again.join();
		Thread.sleep(1000);
		// The same error is not sent a second time, but NUMERRORS still counts both.
		assertEquals("the same error is kept once", 1, StandIns.appServer.reports.size());
		assertEquals(2, app().sp.getInt("NUMERRORS", 0));
	}

	@Test
	public void aCrashOutsideTheAppsCodeKeepsLaterReportsAndTheChainWaitsForTheReport() throws Exception {
		RM_MainActivity a = main();
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		IllegalStateException inFramework = new IllegalStateException("framework");
		// Gives the error a stack with only a framework frame, so no frame is from the app's code.
		inFramework.setStackTrace(new StackTraceElement[] { new StackTraceElement("android.view.View", "draw", "View.java", 1) });
		h.uncaughtException(Thread.currentThread(), inFramework);
		// The upload ends in the app's exit, which shuts the client down before it finishes the screen.
		waitFor("first report and exit", () -> StandIns.appServer.reports.size() == 1 && a.isFinishing());

		app().initClient();
		int[] sentBeforeChain = { -1 };
		// The test handler records how many reports had arrived when the chain reached it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> sentBeforeChain[0] = StandIns.appServer.reports.size());
		try {
			// inContext builds a handler that reports first and then passes the error to the
			// earlier default handler. The count of 2 shows the framework crash did not block
			// later reports.
			ExceptionHandler.inContext(app()).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(h);
		}
		assertEquals("reported before the previous handler ends the process", 2, sentBeforeChain[0]);
	}

	@Test
	public void caughtErrorIsNotSentWhenTheServerForbids() throws Exception {
		// HE2 "0" forbids sending reports.
		StandIns.appServer.settings.put("HE2", "0");
		RM_MainActivity a = main();
		StandIns.site.offline = true;
		ListTest.openSectionExpectingError(a);
		// The wait gives a report thread time to send, so the empty list means nothing was sent,
		// while NUMCERRORS still counts the caught error.
		Thread.sleep(1000);
		assertTrue(StandIns.appServer.reports.isEmpty());
		assertEquals(1, app().sp.getInt("NUMCERRORS", 0));
	}
}
