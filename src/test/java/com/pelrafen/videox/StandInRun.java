package com.pelrafen.videox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.StandIns;

/**
 * Runs the app as the user starts it, against fresh stand-ins: Robolectric creates App, binds its
 * services and launches RM_MainActivity; the tests then click its views.
 */
public abstract class StandInRun {

	@Before
	public void startStandIns() throws Exception {
		StandIns.start();
	}

	/** Ends the threads of this run's app, as the end of its process would. */
	@After
	public void stopApp() {
		App a = app();
		if (a == null)
			return;
		if (a.refresher != null)
			a.refresher.cancel();
		if (a.DS != null)
			a.DS.exit();
		if (a.exservice != null) {
			if (a.exservice.currentEG != null)
				a.exservice.currentEG.cancel();
			if (a.exservice.currentSEG != null)
				a.exservice.currentSEG.cancel();
			if (a.exservice.currentTG != null)
				a.exservice.currentTG.cancel();
		}
	}

	static App app() {
		return App.getInstance();
	}

	/** Lets the main thread run what the app's threads posted until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Runs the tasks posted to the main thread and moves its clock on by 50 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				if (condition.call())
					return;
			} catch (RuntimeException e) {
				// the app's threads may change what is read meanwhile; asked again next pass
			}
			// Lets the app's background threads progress between passes.
			Thread.sleep(20);
		}
		// A last check, so a failure names what was awaited.
		assertTrue("timed out waiting for " + what, condition.call());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void click(View v) {
		// Fails if the view has no click listener.
		assertTrue(v.performClick());
		idle();
	}

	/** Launches the main screen and waits until its sections are shown. */
	static RM_MainActivity main() throws Exception {
		RM_MainActivity a = Robolectric.buildActivity(RM_MainActivity.class).setup().get();
		// getCount includes header views, so the wait is for more than one entry.
		waitFor("sections", () -> a.s_main.lv.getCount() > 1);
		return a;
	}
}
