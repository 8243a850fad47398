/*
 * Runs a download queue as an Android service. downloads holds every known item, loaded at
 * creation through ds.initDownloads. current holds those allowed to run, capped at numdowns, which
 * comes from the NUMDOWNS setting. setCurrentDowns fills free slots, and done, removeThis,
 * addToDownloads and the Observator thread call it to refill. The Observator ticks every six
 * seconds under the service's monitor, cancels stalled items, rotates the notification text and
 * refills slots. userstop blocks starting without emptying current, and isForeground tracks the
 * ongoing notification.
 */
package com.pelrafen.videox;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class DownloadService extends Service {
	/**
	 * Starts at 2 and is overwritten from the NUMDOWNS setting in fillNumDownloads.
	 */
	int numdowns=2; // число одновременных загрузок
	ArrayList<DownloadItem> downloads;
	ArrayList<DownloadItem> current; 
	boolean isForeground;
	/**
	 * While true, items still join current but are not begun.
	 */
	boolean userstop;
	Observator observator;
	public class LocalBinder extends Binder {
		public DownloadService getService() {
            return DownloadService.this;
		}
	}
	
	PowerManager.WakeLock wlock;// блокировка CPU
	
	@Override
	public void onCreate() { //конструктор сервиса
		super.onCreate();
		
		PowerManager pm = (PowerManager)App.getInstance().getSystemService(Context.POWER_SERVICE);
		wlock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"exdownloads");
		
		// The lists must exist before Observator is built, because its constructor starts the
		// thread, which reads them at once.
		initDownloads();
		observator= new Observator();
	}
	
	@Override
	public void onDestroy() {
		observator.pleaseStop();
		super.onDestroy();
	}
	
	private final IBinder binder = new LocalBinder(); // Привязываем сервис к LocalBinder

	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	public synchronized void exit() {
		observator.pleaseStop();
		// Cancels the running items but keeps the lists, then drops the notification and stops the
		// service.
		for (DownloadItem ds : current) { // проходим по каждой загрузившейся записи в списке
			ds.cancelDownload();
		}
		stopForeground(); // прекращаем уведомлять
		stopSelf(); // останавливаем сервис
		
		
	}
	
	
	
	
	public void initDownloads() {
		downloads=new ArrayList<DownloadItem>();
		current=new ArrayList<DownloadItem>();		
		
		// Saved downloads load only when App.isActive is true; otherwise both lists stay empty.
		if (App.getInstance().isActive == true) {
		App.getInstance().ds.initDownloads(downloads);
		
		fillNumDownloads();
		}
	}
	
	private boolean currentContainsSo(String id) {
		boolean found=false;
		Iterator<DownloadItem> iterator = current.iterator();
		while (iterator.hasNext()) {
			DownloadItem di = iterator.next();
			if (di.getId().equals(id)) {
				found=true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Shrinks or grows current to the stored limit. With 3 running and a limit of 1, the item at
	 * index 0 is cancelled and removed twice, leaving one.
	 */
	public synchronized void fillNumDownloads() { // заполнение загрузок 
		numdowns = App.getInstance().sp.getInt("NUMDOWNS", 2);				
		if (current.size()==numdowns) return;
		
		if (numdowns <= current.size()) { 
			int s = current.size() - numdowns; // вытаскиваем для остановки
				for (int i= 0 ;i<s;i++) { // проходим по каждой загрузившейся записи в списке до размера стэка для загрузок
					current.get(0).cancelDownload();
					current.remove(0);
				}
				if (current.isEmpty()) stopForeground();
				return;
			}
		// Reached only when the limit is above current's size, so free slots are filled.
		setCurrentDowns();
	}
	
	
	public synchronized void setCurrentDowns() { // заолнение текущих загрузок
		try {
			if (current.size() >= numdowns) return;
			// Finds the lowest and highest priority so READY items are started lowest value first.
			// Priorities 0, 0 and 1 give passes for 0 and then 1. An empty list leaves both at -1,
			// so one pass runs and matches nothing.
			int minprio = -1;
			int maxprio = -1;
			for (DownloadItem ddd : downloads) {
				if (minprio == -1) minprio = ddd.getPriority();
				if (maxprio == -1) maxprio =ddd.getPriority();
				if (ddd.getPriority() < minprio) minprio = ddd.getPriority();
				if (ddd.getPriority() > maxprio) maxprio = ddd.getPriority();
			}
		for (int pr = minprio; pr <= maxprio; pr++) {			
				// Scans from the end, so the most recently added item at each priority starts
				// first.
				for (int i= downloads.size()-1 ;i>=0;i--) {
					if (current.size() >= numdowns) return;
				
					
					DownloadItem di=downloads.get(i);
					if (di.getPriority() != pr) continue;	
					if (currentContainsSo(di.getId())) continue;
					
					if ((di.getStatus() == DownloadItem.Status.READY)){
						current.add(di);
						if (!userstop) { 
						startForeground();				
						di.beginDownload();
						}
						}
			}			
		}
		// Leftover slots go to PAUSED items, newest first, whatever their priority.
		for (int i= downloads.size()-1 ;i>=0;i--) {
			if (current.size() >= numdowns) return;
			DownloadItem di=downloads.get(i);
			if (currentContainsSo(di.getId())) continue;	
			if ((di.getStatus() == DownloadItem.Status.PAUSED)){
				current.add(di);
				if (!userstop) { 
				startForeground();				
				di.beginDownload();
				}
				}
		}
		// Reached only when slots remain free, so an empty current means nothing is running and
		// the notification goes.
		if (current.isEmpty()) stopForeground();
		return;
			} 	catch (Exception e1) {}
	}
	
	/**
	 * Watchdog thread that starts itself in its constructor and runs until pleaseStop.
	 */
	class Observator extends Thread { // сторож
		public Observator() {
			start(); // стартуем поток
		}
		private volatile boolean stop; // остановка тормозящих потоков
		public void pleaseStop() {
			stop = true;
		}
		public void run() {
			int i =0;
			int cnot = 0;
			while (stop == false) {
				try {
					sleep(6000);
					// The lists are shared with the main thread, so a tick holds the service's lock.
					synchronized (DownloadService.this) {
						i++;
						// Ten six-second ticks make one minute, so stall checks run once a minute.
						if (i % 10 == 0) { // каждую минуту проверка всех видеозаписей
							for (DownloadItem di : downloads) {
								// An item with no activity for over 30 seconds that is still
								// CURRENT is cancelled, pushed one priority back and removed from
								// current. setCurrentDowns at the end of the tick then refills its
								// slot.
								if (System.currentTimeMillis()-di.getLasttime() > 30000) {
									if (di.getStatus() == DownloadItem.Status.CURRENT) {
										di.cancelDownload();
										di.setPriority(di.getPriority()+1);
										current.remove(di);
									}
								} 
							}
							i=0;
						}
						// уведомяем каждые 6 секунд
						if (isForeground) try {
							// cnot rotates through current: with 3 items the title shows (1/3),
							// (2/3), (3/3) and then wraps to the first. With none, get throws and
							// the inner catch skips the update.
							if (current.size() <= cnot) cnot=0;
							String nt = current.get(cnot).getTextstatus();
							String ti = current.get(cnot).getTitle();
							if (ti.length() > 40) ti = ti.substring(0,40);
						
							// The title is cut to 40 characters and prefixed with the position,
							// such as "(2/3) ".
							ti = "("+String.valueOf(cnot+1)+"/"+String.valueOf(current.size())+")"+" "+ti;
							App.getInstance().notdownloading.setLatestEventInfo(App.getInstance(), ti,nt,App.getInstance().pi); // конфигурируем
							App.getInstance().nm.notify(App.NOTIFICATION_ID, App.getInstance().notdownloading); // запускаем
							cnot++;
						} catch (Exception e) {}
					
					
						setCurrentDowns();
					}
				} catch (Exception e) {}
				
			}
		}
	}
	
	/**
	 * Items stay in current, so resumeDownload restarts the same ones.
	 */
	public synchronized void stopDownload() {
		userstop=true;
		for (DownloadItem ds : current) { 
			ds.cancelDownload();
		}
		stopForeground();
	}	
	
	public synchronized void resumeDownload() {
		userstop=false;
		for (DownloadItem ds : current) {
			startForeground();
			ds.beginDownload();
		}
	}
	
	/**
	 * Both foreground helpers return early when already in the wanted state, and each mirrors it
	 * into App.isDownloading.
	 */
	public void stopForeground() {
		if (isForeground  == false) return;
			stopForeground(true);
			isForeground=false;	
			App.getInstance().isDownloading = false;
	}
	
	public void startForeground() {
		if (isForeground  == true) return;
		try {
			App.getInstance().notdownloading.setLatestEventInfo(App.getInstance(), getString(R.string.downloading), getString(R.string.downloading),App.getInstance().pi); // конфигурируем
			App.getInstance().notdownloading.icon=R.drawable.ic_stat_example; // конфигурируем
			App.getInstance().notdownloading.flags = Notification.FLAG_ONGOING_EVENT; // конфигурируем
			App.getInstance().notdownloading.when = System.currentTimeMillis(); // конфигурируем
			
			startForeground(App.NOTIFICATION_ID, App.getInstance().notdownloading); // запускаем в фог
			isForeground=true;		
			App.getInstance().isDownloading = true;
			} catch (Exception e) {}
	}
	
	
	/**
	 * Deletes every item's row through ds.delete and empties both lists. The following
	 * setCurrentDowns then finds nothing and drops the notification.
	 */
	public synchronized void clearAll() { // очищаем все загрузки
		for (DownloadItem di : downloads) { //проходим по каждолму элементу в списке
			di.setBindview(null);
			di.cancelDownload();
			App.getInstance().ds.delete(di.getId()); // удаляем эл. из DLSaver
		}
		downloads.clear(); // затирам все загрузки
		current.clear(); // отключаем загрузки
		setCurrentDowns();
		
		
	}

			
	/**
	 * Matches the argument against each item's id.
	 */
	public synchronized DownloadItem getDownloadById(String href) {
		
		for (DownloadItem d : downloads) {
			if (d.getId().equals(href))  return d;
		}		

	
		return null;
	}
	
	public synchronized void removeThis(DownloadItem di) {
		di.setBindview(null);
		di.cancelDownload();
		downloads.remove(di); // удаляем эл. из списка
		App.getInstance().ds.delete(di.getId()); // удаляем эл. из DLSaver
		// Slots are refilled only when the removed item was running.
		if (current.remove(di)) setCurrentDowns();
	}
	
	/**
	 * Queues the item, saves it, and fills slots. A length of -1 marks an unknown length, which a
	 * background thread then tries to read from the server.
	 */
	public synchronized void addToDownloads(DownloadItem di) { // добавляем эл. в стэк
		downloads.add(di); // добавляем эл. в стэк	
		
		// уточнить длину
		final String id = di.getId();
		
		Runnable r = new Runnable() { // делаем и запускаем поток
			public void run() {
				DownloadItem item = getDownloadById(id); // по id находим запись
				// The item may have been removed before the thread ran.
				if (item == null) return; // если null значит его нет
				if (item.getLength() != -1) return; // запись скорей всего уже обработана
				
				String url=item.getHref();
				// An href starting with "/" is made absolute with App.EXHOST.
				if (url.startsWith("/")) url = App.EXHOST+url;
				item.setProcces(true);
				fetchLength(url,item);
				item.setProcces(false);
			}
			
			public void fetchLength(String url,DownloadItem item) {
				HttpGet hg = new HttpGet(url);
				hg.addHeader(new BasicHeader("Connection","close"));
				HttpResponse res=null;
				try {
					res = App.getInstance().httpClient.execute(hg);
					Header hs[] = res.getAllHeaders();
					// Only the headers are needed; the unread body would keep its pooled connection.
					hg.abort();
					for (int i = 0 ; i < hs.length ; i++) {
						if (hs[i].getName().equals("Location")) { // прошли редирект
							String s = hs[i].getValue();
							String es = s.substring(s.lastIndexOf("/")+1);
							s = s.substring(0,s.lastIndexOf("/"));
							fetchLength(s+"/"+Uri.encode(es),item);
							return;
						}
					}
					
					// With no Content-Length header, index 0 throws and the catch leaves the
					// length at -1.
					long length=Long.parseLong(res.getHeaders("Content-Length")[0].getValue());										
					App.getInstance().ds.updateLength(id, length);
					item.setLength(length);
					item.setTextstatus(getString(R.string.waiting) + " " +DownloadThread.makeMB(item.getLength())); // обновляем сообщение
					item.update();			
				} catch (Exception e) {
				}
			}

		};
		// getDownloadById is synchronized, so the new thread waits until this method releases the
		// monitor.
		new Thread(r).start();
		di.setTextstatus(getString(R.string.waiting)); // обновляем сообщение
		di.update();
		
		App.getInstance().ds.add(di); // добавляем в сохранёнку		
		setCurrentDowns();
	}
	
	/**
	 * Clears userstop and restarts current, raises a zero limit to 1 and saves it, then starts di.
	 * When that goes over the limit, the oldest entry is evicted: with limit 2 and current [A, B],
	 * starting C gives [A, B, C], then A is cancelled, leaving [B, C].
	 */
	public synchronized void startForThis(DownloadItem di) { // если запускаем этот поток и он уже в стэке текущих загрузок
		if (userstop) {
			userstop=false;
			for (DownloadItem ds : current) {
				startForeground();
				ds.beginDownload();
			}
		}
		
		if (App.getInstance().MAIN.s_down != null) App.getInstance().MAIN.s_down.checkResStopButtons();
		
	
		if (numdowns < 1) {
			numdowns = 1;
			SharedPreferences.Editor ed =App.getInstance().sp.edit();
			ed.putInt("NUMDOWNS",1);			
			ed.commit();	
			if (App.getInstance().MAIN.s_down != null) App.getInstance().MAIN.s_down.spinner.setSelection(1);
		}
		
		
		if (current.contains(di)==false) { // если этого потока нет
			current.add(di); // то запускаем его
			startForeground();
			di.beginDownload();
			
		}
		
		if (current.size() > numdowns) { // .. и убираем первое зарегистрированое, если позиций больше, чем необходимо
			current.get(0).cancelDownload();
			current.remove(0);			
		}
		
		
	}
	
	/**
	 * Frees the finished item's slot and refills it from the queue.
	 */
	public synchronized void done(DownloadItem di) { // восполняем загрузку по завершению текущей (если не все загружены)
		try {
			current.remove(di);		
			setCurrentDowns();
		} catch (Exception e) {}
	}


	
}
