/*
 * A background service that loads catalogue data for the UI, each load on its own worker thread:
 * partitions, search hints, one item with its thumbnails and main image, responses, pages of
 * elements and pages of search results. Each get method cancels the previous worker of the same
 * kind and resets the shared state kept on App. It then builds a new getter, whose constructor
 * calls start(). Workers fetch through App's exp object, write results into App fields such as
 * target, paritions and curelement, and notify the UI through the handler h. Cancelling only
 * raises a stop flag that workers check between steps, so a cancelled worker still finishes its
 * current network call but drops the result. On creation the service also refreshes the
 * server-provided EAI and IAI preference values when the PIDTIME stamp is more than seven days
 * off.
 */
package com.pelrafen.videox;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Bound service; clients reach it through ServiceBinder.getService(). Each getter below runs on its
 * own thread and reports back by sending numbered messages to App's handler h.
 */
public class EXService extends Service {
	/**
	 * A single binder instance is returned for every bind; its getService hands clients this
	 * service object, so they call its methods directly on their own thread.
	 */
	private final IBinder binder = new ServiceBinder();

	public class ServiceBinder extends Binder {
		public EXService getService() {
			return EXService.this;
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Partitions are requested at once; the getter itself waits 1250 ms before fetching.
		getParitions(true);
		long t = System.currentTimeMillis();
		// Reloads when the stored PIDTIME differs from now by more than 604800000 ms (seven days),
		// in either direction because of Math.abs; a missing stamp reads as 0 and so always
		// triggers a load.
		if (Math.abs(t-App.getInstance().sp.getLong("PIDTIME", 0))>604800000) {
			loadNewPid();
		}
		
	}
	/**
	 * Asks the app's server for the ad unit ids (lines EAI=... and IAI=...) and stamps PIDTIME
	 * once they are stored; a failed request leaves the old ids and is tried on the next start.
	 */
	public void loadNewPid() {
		new Thread(){
			@Override
			public void run() {
				try {
					HttpGet hg = new HttpGet(App.getInstance().tm.getServer() + "p.php");
					hg.addHeader("Connection", "close");
					HttpResponse r = App.getInstance().httpClient.execute(hg);
					if (r.getStatusLine().getStatusCode() != 200)
						return;
					BufferedReader br = new BufferedReader(new InputStreamReader(r.getEntity().getContent(), "UTF-8"));
					SharedPreferences.Editor e = App.getInstance().sp.edit();
					String line;
					while ((line = br.readLine()) != null) {
						// Only EAI= and IAI= lines are kept, stored under the three-letter prefix
						// with the rest trimmed; for example "EAI=abc " is saved as key EAI with
						// value abc, and other lines are ignored.
						if (line.startsWith("EAI=") || line.startsWith("IAI="))
							e.putString(line.substring(0, 3), line.substring(4).trim());
					}
					br.close();
					// The stamp goes into the same commit as the values and is reached only after
					// the whole body was read.
					e.putLong("PIDTIME", System.currentTimeMillis());
					e.commit();
				} catch (Exception e) {
				}
			}
		}.start();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	public void exit() {
		EXService.this.stopSelf();
	}
	
	/**
	 * Posts an error form with the app id, error text, version name, the ERRORCOUNT preference and
	 * the handled flag on a new thread; any exception, including a failed package lookup, ends the
	 * attempt silently.
	 */
	public void sendError(final String error, final String handled) {
		final String name = App.getInstance().application_id;
		new Thread() {
			public void run() {
				try {
					HttpPost httppost = new HttpPost(
							"http://www.reports.example/ex/err.php");
					List<NameValuePair> entity = new ArrayList<NameValuePair>();
					entity.add(new BasicNameValuePair("i", name));
					entity.add(new BasicNameValuePair("te", error));
					entity.add(new BasicNameValuePair("ver",
							App.getInstance()
									.getPackageManager().getPackageInfo(
											App.getInstance()
													.getPackageName(), 0).versionName));
					entity.add(new BasicNameValuePair("num", String
							.valueOf(App.getInstance().sp.getInt(
									"ERRORCOUNT", 0))));
					entity.add(new BasicNameValuePair("handled", handled));
					httppost.setEntity(new UrlEncodedFormEntity(entity));
					App.getInstance().httpClient.execute(httppost);
				} catch (Exception e) {
				}
			}
		}.start();
	}
	
	
	/*****************************************************************************************************************
	 * GETTERS
	 ******************************************************************************************************************/

	ParitionGetter currentPG;
	/**
	 * Each slot holds the latest worker of its kind; only TargetGetter and ElementsGetter clear
	 * their own slot on cancel, the others stay referenced until replaced.
	 */
	HintGetter currentHG;
	TargetGetter currentTG;
	ResponsesGetter currentRG;
	ElementsGetter currentEG;
	SearchElementsGetter currentSEG;
	/**
	 * Set when a page request returns an empty list; next-page calls then do nothing until
	 * getElements or getSearchElements resets the flag.
	 */
	boolean nonext;
	boolean nonextsearch;
	public void getParitions(boolean withdelay) {
		if (currentPG != null)
			currentPG.cancel();
		currentPG = new ParitionGetter(withdelay);
	}
	public void getSearchHint(String hint) {
		if (currentHG != null)
			currentHG.cancel();
		currentHG = new HintGetter(hint);
	}
	public void getTarget(String url) {
		if (currentTG != null)
			currentTG.cancel();
		// The previous item, scroll state and thumbnails are cleared before the new worker starts,
		// so the UI sees no stale target while loading.
		App.getInstance().badTarget = false;
		App.getInstance().targetscroll = 0;
		App.getInstance().musscrool = true;
		App.getInstance().imagefilefortarget = null;
		if (App.getInstance().targetfilethumbs != null)
			App.getInstance().targetfilethumbs.clear();
		App.getInstance().targetfilethumbs = null;
		App.getInstance().target = null;
		currentTG = new TargetGetter(url);
	}
	public void getResponses(String url) {
		if (currentRG != null)
			currentRG.cancel();
		currentRG = new ResponsesGetter(url);
	}
	
	private String wushFilename(String fn)
	{
		String good = "";
		for (int i = 0; i<fn.length(); i++)
		{
			String ch = String.valueOf(fn.charAt(i));
			if (!("?\";"+'/'+'\\'+"|:<>^*").contains(ch))
				good+=ch;
		}
		return good;
	}
	
	public void getElements(String url, boolean clearfile) {
		if (currentEG != null) {
			currentEG.cancel();
		}
		// A new list restarts at page 0 and re-enables paging; relative URLs get App.EXHOST in
		// front.
		App.getInstance().curelement.page = 0;
		if (url.startsWith("/"))
			App.getInstance().curelement.cururl = App.EXHOST+url;
		else
			App.getInstance().curelement.cururl = url;
		App.getInstance().curelement.parclear = clearfile;
		App.getInstance().badelements = false;
		nonext = false;
		App.getInstance().notscroll = false;
		currentEG = new ElementsGetter(App.getInstance().curelement.cururl, false);
	}
	public void nextElementsPage() {
		if (nonext)
			return;
		// While the current fetch is still running (busy) the call is ignored, so only one page
		// request is in flight; an idle worker, which may still be loading thumbnails, is
		// cancelled.
		if (currentEG != null)
			if (currentEG.busy)//но он работал
				return;
			else
				currentEG.cancel();
		// Asks for the page after the last loaded one: getElements leaves page at 0, a successful
		// first fetch makes it 1, so the next call requests cururl&p=2, and so on.
		String url = App.getInstance().curelement.cururl+"&p="+String.valueOf(App.getInstance().curelement.page+1);
		App.getInstance().notscroll = true;
		currentEG = new ElementsGetter(url, false);
	}
	public void getImagesForElements(int index) {
		if (currentEG != null)
			currentEG.cancel();
		// Thumbnail-only worker: the empty URL is never fetched because refreshImages skips the
		// page request.
		currentEG = new ElementsGetter("", true);
		currentEG.springTo(index);
	}
	
	public void getSearchElements(String text) {
		if (currentSEG != null) {
			currentSEG.cancel();
		}
		App.getInstance().curelement.page = 0;
		// Built from searchparams: action, then original_id and the encoded text; for example
		// action /find, id 7 and text "a b" give /find?original_id=7&s=a%20b before the host
		// prefix.
		App.getInstance().curelement.cururl = App.getInstance().searchparams.get("action")+"?original_id="+App.getInstance().searchparams.get("id")+"&s="+Uri.encode(text);
		if (App.getInstance().curelement.cururl.startsWith("/"))
			App.getInstance().curelement.cururl = App.EXHOST + App.getInstance().curelement.cururl;
		// Old items are cleared on fetch only when the clear parameter is exactly "1".
		App.getInstance().curelement.parclear = App.getInstance().searchparams.get("clear").equals("1");
		App.getInstance().curelement.elemtypeissearch = true;
		App.getInstance().badelements = false;
		nonextsearch = false;
		App.getInstance().notscroll = true;
		currentSEG = new SearchElementsGetter(App.getInstance().curelement.cururl);
	}
	public void nextSearchElementsPage() {
		if (nonextsearch)
			return;
		// Same guard as nextElementsPage: a running search fetch makes the call a no-op.
		if (currentSEG != null)
			if (currentSEG.busy)//но он работал
				return;
			else {
				App.getInstance().notscroll = true;
				currentSEG.cancel();
			}
		String url = App.getInstance().curelement.cururl+"&p="+String.valueOf(App.getInstance().curelement.page+1);
		currentSEG = new SearchElementsGetter(url);
	}
	
	
	/**
	 * Starts itself from the constructor. Posts MSGGETTARGETCOMPLETE when the item is parsed,
	 * MSGGETTHUMBCOMPLETE for each thumbnail and MSGGETIMAGEFORTARGETCOMPLETE for the main image.
	 */
	class TargetGetter extends Thread {
		private String url;
		private boolean stop;
		/**
		 * Relative URLs get App.EXHOST in front; the URL is set before start() because the thread
		 * runs as soon as it is started.
		 */
		public TargetGetter(String url) {
			if (url.startsWith("/"))
				this.url = App.EXHOST + url;
			else
				this.url = url;
			start();
		}
		/**
		 * Clearing currentTG drops the service's reference at once; the thread itself stops only
		 * at its next stop check.
		 */
		public void cancel() {
			stop = true;
			currentTG = null;
		}
		public void run()
		{
			// generateItem runs to the end even if cancel arrives meanwhile; its result is
			// published only when not stopped.
			EXItem item = App.getInstance().exp.generateItem(url);
				if (!stop)
				{
					App.getInstance().target = item;
					// A null item sets badTarget, and MSGGETTARGETCOMPLETE is sent in both cases
					// so the UI reads either target or badTarget.
					if (App.getInstance().target == null)
						App.getInstance().badTarget = true;
					App.getInstance().h.sendEmptyMessage(App.MSGGETTARGETCOMPLETE);
					if (App.getInstance().target != null) {
					try
					{
						if (!stop) {
							getThumbs();
							if (!stop) {
								getImageForTarget();
								// The slot is cleared only when the item, thumbnails and main
								// image all finished without cancellation.
								if (!stop)
									currentTG = null;
							}
						}
					} catch (Exception e)
					{
						
					}
					}
				}
		}
		/**
		 * Downloads the image of each file entry that has one into extfolder/temp/ under its
		 * cleaned name, replacing an older copy, and posts MSGGETTHUMBCOMPLETE after each. Each
		 * list entry is a one-element map whose key counts only files with an image, so files
		 * [image, none, image] give keys 0 and 1.
		 */
		private void getThumbs() {
			if (stop) return;
			App.getInstance().targetfilethumbs = new ArrayList<HashMap<Integer,String>>();
			int thumbindex = 0;
			for (int i = 0; i<App.getInstance().target.getFiles().size(); i++)
			{
				String url = App.getInstance().target.getFiles().get(i).get("image");
				if (url == null)
					continue;
				String filename = App.getInstance().extfolder+"temp/"+wushFilename(url);
				HashMap<Integer, String> hk = new HashMap<Integer, String>();
				HttpGet httpget = null;
				BufferedOutputStream bos = null;
				try
				{
					if (stop) return;
					File f = new File(filename);
					if (f.exists())
						f.delete();
					// The host prefix is added after the file name was built, so the name comes
					// from the URL as stored in the item.
					if (url.startsWith("/"))
						url = App.EXHOST + url;
					httpget = new HttpGet(url);
					HttpResponse response = App.getInstance().httpClient.execute(httpget);
					bos = new BufferedOutputStream(new FileOutputStream(f));
					BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
					int s;
					// Copies byte by byte; a stop breaks the loop and leaves a partial file, and
					// the check after closing returns before that file is listed.
					while ((s = bis.read()) != -1)
					{
						if (stop) break;
						bos.write(s);
					}
					bos.flush();
					bos.close();
					bis.close();
					if (stop) return;
				} catch (Exception e)
				{
					// Aborts the request and closes the partly written file; execution then
					// continues with the listing steps below.
					if (httpget != null) httpget.abort();
					try { if (bos != null) bos.close(); } catch (Exception e1) {}
				}
				catch (OutOfMemoryError e) 
				{
					
				}
				hk.put(thumbindex, filename);
				thumbindex++;
				if (stop) return;
				App.getInstance().targetfilethumbs.add(hk);
				if (stop) return;
				App.getInstance().h.sendEmptyMessage(App.MSGGETTHUMBCOMPLETE);
			}
		}
		/**
		 * Same download as a thumbnail but for the item's main image href, which is used without
		 * the EXHOST prefix; imagefilefortarget is set and MSGGETIMAGEFORTARGETCOMPLETE sent only
		 * when the copy finished uncancelled.
		 */
		private void getImageForTarget() {
			HttpGet httpget = null;
			BufferedOutputStream bos = null;
			try
			{
				String filename = App.getInstance().extfolder+"temp/"+wushFilename(App.getInstance().target.getImagehref());
				File f = new File(filename);
				if (f.exists())
					f.delete();
				httpget = new HttpGet(App.getInstance().target.getImagehref());
				HttpResponse response = App.getInstance().httpClient.execute(httpget);
				bos = new BufferedOutputStream(new FileOutputStream(f));
				BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
				int s;
				while ((s = bis.read()) != -1)
				{
					if (stop) break;
					bos.write(s);
				}
				bos.flush();
				bos.close();
				bis.close();
				if (stop) return;
				App.getInstance().imagefilefortarget = filename;
				App.getInstance().h.sendEmptyMessage(App.MSGGETIMAGEFORTARGETCOMPLETE);
			} catch (Exception e)
			{
				if (httpget != null) httpget.abort();
				try { if (bos != null) bos.close(); } catch (Exception e1) {}
			}
			catch (OutOfMemoryError o)
			{
				
			}
		}
	}
	class ResponsesGetter extends Thread {
		private String url;
		private boolean stop;
		public ResponsesGetter(String url) {
			this.url = url;
			start();
		}
		/**
		 * Leaves currentRG pointing at this thread; getResponses overwrites it right after.
		 */
		public void cancel() {
			stop = true;
		}
		public void run() {
				// getrescomplete is false while makeResponses runs; a cancelled getter leaves it to
				// the newer one.
				App.getInstance().getrescomplete = false;
				App.getInstance().exp.makeResponses(url);
				if (stop) return;
				App.getInstance().getrescomplete = true;
				App.getInstance().h.sendEmptyMessage(App.MSGUPDATERESPONSES);
		}
	}
	class ElementsGetter extends Thread {
		private String url;
		private boolean stop;
		/**
		 * index is where getThumbs starts and how far it has got; spring is set by springTo.
		 */
		int index;
		boolean spring;
		/**
		 * True only while the page request runs; nextElementsPage reads it to avoid stacking
		 * requests.
		 */
		public boolean busy;
		/**
		 * When true, run skips the page fetch and only loads missing thumbnails.
		 */
		private boolean refreshImages;
		public ElementsGetter(String url, boolean refreshImages) {
			this.url = url;
			this.refreshImages = refreshImages;
			start();
		}
		/**
		 * Negative indexes are raised to 0.
		 */
		public void springTo(int index) {
			this.index = (index < 0) ? 0 : index;
			spring = true;
		}
		public void cancel() {
			stop = true;
			currentEG = null;
		}
		public void run() {
			try {
				if (!refreshImages) {
					busy = true;
					// The result is dropped when the app is disabled, which then counts as a
					// failed fetch.
					ArrayList<EXItem> res = App.getInstance().exp.getParitionItems(url, App.getInstance().curelement.parclear);
					if (App.getInstance().tm.isAppDisabled())
						res = null;
					busy = false;
					if (stop) return;
					// Success moves page forward; a failure sets badelements only when no elements
					// exist yet, so a failed later page leaves the shown list as it is.
					if (res != null)
						App.getInstance().curelement.page++;
					else {
						if (App.getInstance().curelement.elements == null)
							App.getInstance().badelements = true;
					}
					// An empty page means the end, and nonext then blocks further nextElementsPage
					// calls; the message carries res, which may be null.
					if (res != null && res.isEmpty() && !stop)
						nonext = true;
					App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGGETELEMENTSCOMPLETE, res));
					try {
						// Short pause, presumably so the UI can handle that message and update
						// curelement.elements before thumbnails are read.
						sleep(500);
					} catch (Exception e) {}
				}
				// Thumbnails load after a fetch and in refresh mode alike, but only while elements
				// exist and the worker is not stopped.
				if (App.getInstance().curelement.elements != null && !stop) {
					getThumbs();
				}
			} catch (Exception e) {}
			// A cancelled worker leaves currentEG to its successor.
			if (!stop)
				currentEG = null;
		}
		/**
		 * Walks elements from index and, for each item without an image, either reuses a file
		 * already in temp/ or downloads the href. Downloads go to one scratch file (extfolder +
		 * "tempcdwn") and are renamed into temp/ only when complete, so a stopped download never
		 * sits under the final name.
		 */
		public void getThumbs() {
			if ((App.getInstance().curelement.elements == null) || (App.getInstance().curelement.elements.isEmpty()))
				return;
			new File(App.getInstance().extfolder+"temp/").mkdirs();
			int cms = 0;
			if (stop) return;
			for (; index < App.getInstance().curelement.elements.size(); index++) {
				if (stop) return;
				EXItem curitem = App.getInstance().curelement.elements.get(index);
				if (curitem.getImage() == null) {
					File temp = new File(App.getInstance().extfolder+"temp/"+wushFilename(curitem.getImagehref()));
					if (!temp.exists()) {
						HttpGet httpget = null;
						BufferedOutputStream bos = null;
						try {
							httpget = new HttpGet(curitem.getImagehref());
							HttpResponse response = App.getInstance().httpClient.execute(httpget);
							File ftemp = new File(App.getInstance().extfolder+"temp"+"cdwn");
							if (ftemp.exists())
								ftemp.delete();
							bos = new BufferedOutputStream (new FileOutputStream(ftemp));
							BufferedInputStream bis = new BufferedInputStream (response.getEntity().getContent());
							int b;
							while ((b = bis.read()) != -1)
							{
								if (stop) break;
								bos.write(b);
							}
							bos.flush();
							bos.close();
							bis.close();
							if (!stop) {
								ftemp.renameTo(new File(App.getInstance().extfolder+"temp/"+wushFilename(curitem.getImagehref())));
								curitem.setImage(App.getInstance().extfolder+"temp/"+wushFilename(curitem.getImagehref()));
								App.getInstance().h.sendEmptyMessage(App.MSGGETTHUMBLISTCOMPLETE);//перерисовать указанный айтем
								// spring is cleared after the first downloaded thumbnail; both
								// branches go on to the next item.
								if (spring)
									spring = false;
								else
									continue;
							}
						} catch (Exception e)
						{
							if (httpget != null) httpget.abort();
							try { if (bos != null) bos.close(); } catch (Exception e1) {}
							// A failed download is retried by stepping index back: failures 1 and
							// 2 retry, the third resets cms and moves on, so an item gets at most
							// three tries; cms is shared across items and reset only when it
							// passes 2.
							cms++;
							if (cms>2) {
								cms = 0;
								continue;
							}
							else
								index--;
						}
						
						
					}
					else {
						// A file left by an earlier run is reused without any request.
						curitem.setImage(App.getInstance().extfolder+"temp/"+wushFilename(curitem.getImagehref()));
					}
				}
			}
		}
	}
	
	class SearchElementsGetter extends Thread {
		private boolean stop;
		public boolean busy;
		private String url;
		public SearchElementsGetter(String url) {
			this.url = url;
			start();
		}
		/**
		 * Does not clear currentSEG.
		 */
		public void cancel() {
			stop = true;
		}
		public void run() {
			try {
				// as is the element count before this page; thumbnail loading later starts there,
				// so with 20 items already shown it begins at index 20.
				int as = 0;
				if (App.getInstance().curelement.elements != null) {
					as = App.getInstance().curelement.elements.size();
				}
				busy = true;
				ArrayList<EXItem> res = App.getInstance().exp.getSearchItems(url, App.getInstance().curelement.parclear);
				if (App.getInstance().tm.isAppDisabled())
					res = null;
				busy = false;
				if (!stop) {
					if (res != null)
						App.getInstance().curelement.page++;
					else {
						if (App.getInstance().curelement.elements == null)
							App.getInstance().badelements = true;
					}
					if (res != null && res.isEmpty() && !stop)
						nonextsearch = true;
					// The same outcome rules as ElementsGetter apply: page advances on success,
					// badelements only with no list yet, and an empty page sets nonextsearch.
					App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGGETELEMENTSCOMPLETE, res));
					try {
						sleep(500);
					} catch (Exception e) {}
					// Thumbnails go through a fresh ElementsGetter that replaces currentEG,
					// started at the first new item; this runs even when res is null.
					getImagesForElements(as);
				}
			} catch (Exception e) {}
		}
		
	}
	class ParitionGetter extends Thread {
		private boolean stop;
		private boolean delay;
		public ParitionGetter(boolean withdelay) {
			delay = withdelay;
			start();
		}
		public void cancel() {
			stop = true;
		}
		public void run() {
			// withdelay adds a 1250 ms pause; an interrupt only ends the pause early.
			if (delay)
				try {
					sleep(1250);
				} catch (InterruptedException e) {
				}
			// Old partitions and the failure flag are cleared before the fetch, even when this
			// worker is cancelled later.
			App.getInstance().paritions = null;
			App.getInstance().badparitions = false;
			ArrayList<EXItem> al = App.getInstance().exp.getVideoParitions();
			if (!stop) {
				App.getInstance().paritions = al;
				if (al == null)
					App.getInstance().badparitions = true;
				// Sent on both success and failure; badparitions tells them apart.
				App.getInstance().h.sendEmptyMessage(App.MSGGETVIDEOPARITIONSCOMPLETE);
			}
		}
	}
	class HintGetter extends Thread {
			private boolean stop;
			private String s;
			
			public HintGetter(String s) {
				this.s = s;
				start();
			}
			public void cancel() {
				stop = true;
			}
			public void run() {
				ArrayList<String> hints = App.getInstance().exp.getSearchHints(s);
				// The stop flag and the identity check both drop results from a replaced worker; a
				// null result posts nothing.
				if (!stop && hints != null && this == currentHG) {
					App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGGETSHCOMPLETE, hints));
				}
			}
	}
}
