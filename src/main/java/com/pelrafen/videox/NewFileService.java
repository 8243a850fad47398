/*
 * Periodically checks each non-category bookmark for new file titles and notifies the user when
 * any appear. onCreate prepares one reusable notification and the broadcast PendingIntent that the
 * refresh alarm fires. onStartCommand re-arms a repeating alarm from the interval preference, then
 * runs checkNewFiles on a background thread while the shared App.isRefresh flag is set. Each check
 * compares freshly parsed titles with a list serialized in the private "files" directory, records
 * counts through the download list saver and rewrites that list. Afterwards the service stops
 * itself, and exits the app when nothing is active or downloading.
 */
package com.pelrafen.videox;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class NewFileService extends Service {
	public static final int NOT_NEW_FILES_ID = 17896;
	AlarmManager alarm;
	Notification not;
	PendingIntent pialarm;
	boolean is=false;

	public IBinder onBind(Intent paramIntent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			long when = System.currentTimeMillis();
			not = new Notification(R.drawable.ic_stat_example,getString(R.string.newfiles), when);	
			not.defaults=Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

			alarm=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// The same action and request code 0 yield a matching PendingIntent on each start, so
			// setRepeating replaces the earlier alarm instead of stacking another one.
			pialarm=PendingIntent.getBroadcast(
					this, 0 , new Intent(NewFilesAlarmReciver.ACTION_REFRESH_FILES_ALARM), 0);
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		App.getInstance().isAlarmed=true;
		// setting alarm
	    long timeToRefresh = SystemClock.elapsedRealtime() +
	    		App.INTERVALS[App.getInstance().sp.getInt("INTERVAL", 1)];
	    // The first firing is one interval after now, and then every interval after that; with no
	    // stored INTERVAL, index 1 of App.INTERVALS is used.
	    alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	        timeToRefresh,
	        App.INTERVALS[App.getInstance().sp.getInt("INTERVAL", 1)], 
	        pialarm);
	    
	    
		// doing stuff
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
				// The flag is cleared on both the normal and the exception path, so a failed check
				// never leaves it set.
				App.getInstance().isRefresh = true;
				checkNewFiles();
				App.getInstance().isRefresh = false;
				} catch (Exception e) {
					App.getInstance().isRefresh = false;
				}
				if(!App.getInstance().isActive && !App.getInstance().isDownloading)
				{
					App.getInstance().exit(true);
				}
				stopSelf();
			}
		}).start();
		// If the process is killed, the service is not restarted; the next alarm broadcast starts
		// it again.
		return START_NOT_STICKY;
	}

	/**
	 * Compares the file lists of bookmarked items with the saved ones
	 * and notifies the user about new files.
	 */
	public void checkNewFiles() {
		String r = getDir("files",MODE_PRIVATE).getAbsolutePath();
		DownloadListSaver ds = App.getInstance().ds;
		EXParser exp = App.getInstance().exp;
		ArrayList<HashMap<String, String>> bookmarks = App.getInstance().bookmarks;
		
		boolean hasResult=false;
		
		for (int i = 0; i < bookmarks.size(); i++) {
			HashMap<String, String> hm = bookmarks.get(i);
			// Category entries have no file list to compare; every bookmark must carry a "type"
			// value here.
			if (hm.get("type").equals("cat"))
				continue;
			String filename = EXParser.wushFilename(hm.get("href"));
			ArrayList<String> oldfiles = null;
			ArrayList<String> newfiles = null;
			FileInputStream fis = null;
			// A missing or unreadable saved list leaves oldfiles null, which is treated below as
			// the first check for this bookmark.
			try {
				fis = new FileInputStream(r + "/" + filename);
				ObjectInputStream ois = new ObjectInputStream(fis);
				oldfiles = (ArrayList<String>) ois.readObject();
				ois.close();
			} catch (Exception e) {
				try { if (fis != null) fis.close(); } catch (Exception e1) {}
			}
			//parsing new
			String href = hm.get("href");
			// Relative hrefs are resolved against App.EXHOST before parsing; the unmodified href
			// is still used as the saved-list key.
			if(href.startsWith("/"))href=App.EXHOST+href;
			EXItem ex = exp.generateItem(href);
			if (ex != null)
			{
				if (ex.getFiles() != null)
				{
					newfiles = new ArrayList<String>();
					for (int ni = 0; ni < ex.getFiles().size(); ni++) {
						newfiles.add(ex.getFiles().get(ni).get("title"));
					}
				}
				if (newfiles != null)
				{
					if (oldfiles != null) {
						// Counts new titles absent from the old list: old [A, B] and new [A, B, C,
						// D] give 2, while titles that were removed are not counted.
						int newSeries = 0;
						for (int ni = 0; ni < newfiles.size(); ni++) {
							boolean nb = true;
							for (int oi = 0; oi < oldfiles.size(); oi++) {
								if (newfiles.get(ni).equals(
										oldfiles.get(oi))) {
									nb = false;
									break;
								}
							}
							if (nb)
								newSeries++;
						}
						// The stored list and the name are rewritten only when something was
						// added, so a change that only removes titles keeps the old list on disk.
						if (newSeries > 0) {
							hasResult=true;							
							ds.updateBookmarksNew(hm.get("href"), newSeries);
							// сохраняем новое состояние в память						
							FileOutputStream fos = null;
							try {	
								File f=new File(r + "/" + filename);	
								if(f.exists())f.delete();
								fos = new FileOutputStream(r + "/" + filename);
								ObjectOutputStream oos = new ObjectOutputStream(fos);
										oos.writeObject(newfiles);
									oos.flush();
									oos.close();
									hm.put("name", ex.getName());
									App.getInstance().ds.updateBookmarkName(hm.get("href"), ex.getName());
							} catch (Exception e) {
								try { if (fos != null) fos.close(); } catch (Exception e1) {}
								}
						}
					} else {
						// On the first check the current titles become the baseline, with no count
						// and no notification.
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(r + "/" + filename);
							ObjectOutputStream oos = new ObjectOutputStream(fos);
								oos.writeObject(newfiles);
							oos.flush();
							oos.close();
						} catch (Exception e) {
							try { if (fos != null) fos.close(); } catch (Exception e1) {}
						}
					}
				}
			}
		}
		// A single notification covers all bookmarks, and its fixed id replaces any earlier one
		// still shown.
		if(hasResult)
		{
			try
			{
			Intent intent=new Intent(this,RM_MainActivity.class);
			intent.putExtra("newfiles", true);
			PendingIntent pi=PendingIntent.getActivity(this, 10, intent, 0);
		    NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		    not.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.newfiles), pi);
		    not.when=System.currentTimeMillis();
		    nm.notify(NOT_NEW_FILES_ID, not);
		    // MSGNEWFILES is posted to the app's handler after the notification is shown.
		    App.getInstance().h.sendEmptyMessage(App.MSGNEWFILES);
			}catch(Exception e){}
		}
	}

	/**
	 * Drops every character found in the forbidden set, so "a?b:c/d" becomes "abcd".
	 */
	private String wushFilename(String fn) {
		String name = "";
		for (int i = 0; i < fn.length(); i++) {
			String t = String.valueOf(fn.charAt(i));
			if (!"?\";/\\|:<>^*".contains(t))
				name += t;
		}
		return name;
	}

}
