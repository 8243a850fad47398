/*
 * Starts NewFileService whenever the refresh alarm broadcast arrives, so each firing of the
 * repeating alarm runs one check.
 */
package com.pelrafen.videox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NewFilesAlarmReciver extends BroadcastReceiver {
	public final static String ACTION_REFRESH_FILES_ALARM = "com.redchinovnik.ex.ACTION_REFRESH_FILES_ALARM";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent in = new Intent(context, NewFileService.class);
		context.startService(in);
	}
}
