package com.pelrafen.videox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): with the stand-ins running, launches RM_MainActivity as the user
 * does and prints what the main screen shows. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends StandInRun {

	@Test
	public void start() throws Exception {
		RM_MainActivity a = main();
		// Lists the section rows under the app name, as the main screen shows them.
		StringBuilder sb = new StringBuilder("\n" + a.getString(R.string.app_name) + ": main screen\n");
		for (String section : MainScreenTest.rows(a))
			sb.append("  ").append(section).append('\n');
		// Printed rather than asserted; this run only shows the screen.
		System.out.println(sb);
	}
}
