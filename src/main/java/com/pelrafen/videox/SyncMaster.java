package com.pelrafen.videox;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Keeps the settings and messages that the app's own server hands out. The server answers
 * s.php with one KEY=VALUE line each; the values are stored in the default shared preferences
 * with the types their readers use, and a message is added only while its key is new, so the
 * shown time that Msg.save writes into it survives later syncs.
 */
public class SyncMaster {

	/**
	 * Read and written only inside the synchronized method.
	 */
	private boolean synced;

	public String getServer() {
		return App.MYHOST;
	}

	/**
	 * Runs once per app run; a failed sync leaves the stored settings as they were and is tried
	 * again on the next call.
	 */
	public synchronized void syncWithServer() {
		// After one successful sync, later calls return at once.
		if (synced)
			return;
		App app = App.getInstance();
		try {
			HttpGet hg = new HttpGet(getServer() + "s.php?id=" + app.application_id);
			hg.addHeader("Connection", "close");
			HttpResponse r = app.httpClient.execute(hg);
			if (r.getStatusLine().getStatusCode() != 200)
				throw new Exception("sync answered " + r.getStatusLine());
			BufferedReader br = new BufferedReader(new InputStreamReader(r.getEntity().getContent(), "UTF-8"));
			SharedPreferences.Editor e = app.sp.edit();
			String line;
			while ((line = br.readLine()) != null) {
				int eq = line.indexOf('=');
				// Skips lines with no '=' and lines that start with '=', which have an empty key.
				if (eq < 1)
					continue;
				String key = line.substring(0, eq).trim();
				// Only the first '=' splits the line, so "MESSAGE1=a=b" stores "a=b".
				String value = line.substring(eq + 1).trim();
				if (key.equals("DISABLED") || key.equals("EA") || key.equals("IA") || key.equals("HE2"))
					e.putBoolean(key, value.equals("1"));
				else if (key.equals("E_CV") || key.equals("MSGINT"))
					e.putInt(key, Integer.parseInt(value));
				else if (key.startsWith("MESSAGE") && !app.sp.contains(key))
					e.putString(key, value);
			}
			br.close();
			// Committing only after every line is read means a failure part-way through stores
			// nothing.
			e.commit();
			synced = true;
		} catch (Exception e) {
			// synced stays false and initMessages is not posted, so the next call tries again.
			return;
		}
		// Messages may open dialogs, so they are read on the main thread.
		app.h.post(new Runnable() {
			public void run() {
				App.getInstance().mm.initMessages();
			}
		});
	}

	public boolean isAppDisabled() {
		return App.getInstance().sp.getBoolean("DISABLED", false);
	}

	public boolean isEasyAdsVisible() {
		return App.getInstance().sp.getBoolean("EA", false);
	}

	public boolean isInterstitialsAdsVisible() {
		return App.getInstance().sp.getBoolean("IA", false);
	}
}
