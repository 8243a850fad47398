/*
 * Builds crash reports for uncaught and caught throwables and uploads them to the app's server. A
 * handler is created either chained, so the earlier default handler runs after the report, or
 * report-only. Both forms fill static version data from the package info and the stored E_CV code.
 * Each report bumps a counter in preferences and reduces the throwable to its first frame in this
 * package, searching the cause chain. That frame is recorded through App's ErrorSaver, and only
 * its first occurrence is uploaded.
 */
package com.pelrafen.videox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

final class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Static, so each new handler overwrites it and the last one created decides what runs after a
	 * report.
	 */
	private static Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * The defaults stay in place until a handler is constructed, and also when the package lookup
	 * fails.
	 */
	private static int lastVersionCode = 0;
	private static String versionName = "0";
	private static int versionCode = 0;
	private static String pname = "";
	static ExceptionHandler inContext(Context context) {
		// Chained form: the previous default handler is called after reporting.
		return new ExceptionHandler(context, true);
	}
	static ExceptionHandler reportOnlyHandler(Context context) {
		// Report-only form: no earlier handler is called after the report.
		return new ExceptionHandler(context, false);
	}
	private ExceptionHandler(Context context, boolean chained) {
		initVersionVariables(context);
		if (chained)
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		else
			previousHandler = null;
	}
	private void initVersionVariables(Context context) {
		PackageManager mPackManager = context.getPackageManager();
		try {
			pname = context.getPackageName();
			PackageInfo mPackInfo = mPackManager.getPackageInfo(context.getPackageName(), 0);
			versionName = mPackInfo.versionName;
			versionCode = mPackInfo.versionCode;
			// E_CV comes from the default preferences; sendError uploads only when this build's
			// code is at least that value. A failure part-way leaves the fields already set.
			lastVersionCode = PreferenceManager.getDefaultSharedPreferences(context).getInt("E_CV", 0);
		} catch (Exception e) {
		}
	}
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		final StringBuilder reportBuilder = new StringBuilder();
		// The header is three blank lines, the Version line with name and code, and the thread's
		// toString.
		reportBuilder.append("\n\n\n").append(
				String.format("Version: %s (%d)\n", versionName, versionCode)).append(thread.toString()).append("\n");
		// error is the first frame of this package and serves as the duplicate key; it is null
		// when no frame matches.
		String error = processThrowable(exception, reportBuilder);
		SharedPreferences.Editor e = App.getInstance().sp.edit();
		// NUMERRORS counts every uncaught error, duplicates included, and is committed before any
		// upload.
		int ne = App.getInstance().sp.getInt("NUMERRORS", 0);
		ne++;
		e.putInt("NUMERRORS", ne);
		e.commit();
		Thread upload = null;
		// A first occurrence is uploaded and sendError ends the app; a duplicate ends it at once
		// with no upload.
		if (App.getInstance().es.addError(error))
			upload = sendError(error, reportBuilder.toString(), false, ne);
		else
			App.getInstance().exit(true);
		if (previousHandler != null) {
			// The previous handler ends the process, so the report is sent first.
			try {
				if (upload != null)
					upload.join();
			} catch (InterruptedException ie) {
			}
			previousHandler.uncaughtException(thread, exception);
		}
	}
	/**
	 * Appends the class, message and frames of the throwable, then of each cause, to builder.
	 * Returns the first frame starting with the package name at the outermost level that has one:
	 * when the top throwable has no such frame but its cause does, the cause's frame is returned,
	 * and null if none does.
	 */
	private static String processThrowable(Throwable exception, StringBuilder builder) {
		String s;
		if (exception == null)
			return null;
		s = null;
		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		builder.append(
				"Exception: ").append(exception.getClass().getName()).append("\n").append("Message: ").append(
						exception.getMessage()).append("\n").append("Stacktrace:\n");
		for (StackTraceElement element : stackTraceElements) {
			if (element.toString().startsWith(pname))
				if (s == null)
					s = element.toString();
			builder.append("\t").append(
					element.toString()).append("\n");
		}
		String t = processThrowable(exception.getCause(), builder);
		if (s != null)
			t = s;
		return t;
	}
	/**
	 * Same layout as processThrowable, but for this throwable only, without causes or frame
	 * matching; null gives an empty string.
	 */
	public static String getText(Throwable exception) {
		if (exception != null) {
			StringBuilder builder = new StringBuilder();
			StackTraceElement[] stackTraceElements = exception.getStackTrace();
			builder.append(
					"Exception: ").append(exception.getClass().getName()).append("\n").append("Message: ").append(
							exception.getMessage()).append("\n").append("Stacktrace:\n");
			for (StackTraceElement element : stackTraceElements) {
				builder.append("\t").append(
						element.toString()).append("\n");
			}
			return builder.toString();
		} else return "";
	}
	/**
	 * Reports a throwable the app caught itself: it is counted under NUMCERRORS, the header has no
	 * thread line, and the app is not exited.
	 */
	public static void handleCatchedError(Throwable e) {
		final StringBuilder reportBuilder = new StringBuilder();
		reportBuilder.append("\n\n\n").append(
				String.format("Version: %s (%d)\n", versionName, versionCode)).append("\n");
		String error = processThrowable(e, reportBuilder);
		SharedPreferences.Editor edit = App.getInstance().sp.edit();
		int ne = App.getInstance().sp.getInt("NUMCERRORS", 0);
		ne++;
		edit.putInt("NUMCERRORS", ne);
		edit.commit();
		if (App.getInstance().es.addError(error))
			sendError(error, reportBuilder.toString(), true, ne);
	}
	public static Thread sendError(final String error, final String stacktrace, final boolean isCatched, final int num) {
		// Sends only when HE2 is enabled and this build is not older than the stored E_CV version
		// code. For uncaught errors the app always exits, but a failed upload skips the exit.
		// Returns the upload's thread, or null when nothing is sent.
		Thread upload = null;
		if ((App.getInstance().sp.getBoolean("HE2", false)) && (versionCode >= lastVersionCode)) {
			upload = new Thread() {
				@Override
				public void run() {
					try {
						HttpPost httppost = new HttpPost(
								App.getInstance().tm.getServer()+"e.php");
						List<NameValuePair> entity = new ArrayList<NameValuePair>();
						// The form carries the NAME preference (--- if unset), a fixed par value,
						// the counter, the catched flag, the version code, the error key and the
						// full trace.
						entity.add(new BasicNameValuePair("idi", App.getInstance().sp.getString("NAME", "---")));
						entity.add(new BasicNameValuePair("par", "goodtimes"));
						entity.add(new BasicNameValuePair("num", String
								.valueOf(num)));
						entity.add(new BasicNameValuePair("catched", isCatched ? "1" : "0"));
						entity.add(new BasicNameValuePair("version", String.valueOf(versionCode)));
						entity.add(new BasicNameValuePair("error", error));
						entity.add(new BasicNameValuePair("trace", stacktrace));
						httppost.setEntity(new UrlEncodedFormEntity(entity));
						App.getInstance().httpClient.execute(httppost);
						if (!isCatched)
							App.getInstance().exit(true);
					} catch (Exception e) {
					}
				}
			};
			upload.start();
		} else
			if (!isCatched)
				App.getInstance().exit(true);
		return upload;
	}
}
