package com.pelrafen.videox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Smoke {
	@BeforeClass
	public static void up() throws Exception {
		standin.StandIns.start();
	}

	@Test
	public void start() throws Exception {
		ActivityController<RM_MainActivity> c = Robolectric.buildActivity(RM_MainActivity.class).setup();
		RM_MainActivity a = c.get();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && (App.getInstance().paritions == null)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("exservice=" + App.getInstance().exservice + " DS=" + App.getInstance().DS);
		System.out.println("paritions=" + App.getInstance().paritions + " bad=" + App.getInstance().badparitions + " noaccess=" + EXParser.noaccess);
		ListView lv = (ListView) a.s_main.root.findViewById(R.id.mainlv);
		System.out.println("count=" + lv.getCount() + " children=" + lv.getChildCount());
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.paritemtvname);
			if (t != null) System.out.println(" row " + t.getText());
		}
	}
}
