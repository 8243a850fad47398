/*
 * Holds the process-wide state as a singleton that getInstance returns once onCreate has set it.
 * onCreate sets up notifications, preferences, the shared HTTP client, the storage folder and a
 * background Refresher, then binds EXService and DownloadService. Their binders fill exservice and
 * DS later, so DS stays null until DownloadService connects. Background work reports back by
 * posting message codes to the handler h, which passes results to the screens held by MAIN.
 * Bookmarks and history are kept in memory lists and mirrored to ds, and hrefs starting with "/"
 * get EXHOST put in front before they are compared.
 */
package com.pelrafen.videox;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class App extends Application {
	
	public static final String MYHOST = "http://www.appserver.example/ex/";
	public static final String EXHOST = "http://www.ex.ua";
	
	private  static App app;
	public EXParser exp;
	public SyncMaster tm;
	public MessageMaster mm;
	public DownloadListSaver ds;
	public String application_id;
	HttpClient httpClient;
	LayoutInflater lInflater;

	ArrayList<HashMap<String, String>> responses = new ArrayList<HashMap<String, String>>();
	String restitle = "";	

	String[] ss;
	String[] sss;
	
	EXItem target;
	ArrayList<HashMap<Integer, String>> targetfilethumbs;
	ArrayList<HashMap<String, String>> history;
	ArrayList<HashMap<String, String>> bookmarks;	
	
	int scrollforpar;	
	int bokmscroll;
	
	Msg message;
	ErrorSaver es;
	SharedPreferences sp;
	
	Refresher refresher;
	String extfolder;
	ImageMaster im;
	public RM_Screen curscreen;
	boolean searchanimated;
	
	/**
	 * LANGUAGES and LANGUAGESCODES are parallel arrays, so index 2 pairs "английский" with "en".
	 */
	public String[] LANGUAGES = {"русский", "украинский", "английский", "немецкий"};
	public String[] LANGUAGESCODES = {"ru", "uk", "en", "de"};

	
	EXService exservice;
	DownloadService DS;
	public NotificationManager nm;
	public Notification notdownloading;
	public Notification notdownloaded;
	public PendingIntent pi;
	public boolean notscroll;

	public boolean isRefresh = false;
	public boolean isDownloading = false;
	public boolean isActive = false;
	public boolean isAlarmed = false;
		
	ArrayList<EXItem> paritions;
	ArrayList<ArrayList<EXItem>> pages = new ArrayList<ArrayList<EXItem>>();	
	ArrayList<ElementsInfo> pagesinfo = new ArrayList<ElementsInfo>();	
	public ArrayList<RM_ElemInfo> prevelementsinfo = new ArrayList<RM_ElemInfo>();
	public RM_ElemInfo curelement;
	public RM_MainActivity MAIN;
	public RM_MainActivity prevma;
	
	int targetscroll;
	int downscroll;
	int historyscroll;

	AutoCompleteTextView set;	
	boolean musscrool;  	
	
	HashMap<String, String> searchparams;

	boolean badTarget;
	boolean badelements;
	boolean badparitions;
	boolean getrescomplete;
	String imagefilefortarget;
	String imageviewUrl;
	String myID;
	String targethref = "";
	String targettitle = "";
	
	public static final int MSG_IDEC = 236;
	public static final int MSGGETSHCOMPLETE = 237;
	public static final int MSGTOMARKET = 34;
	public static final int MSGUPDATESTATUS = 36;
	public static final int MSGDOWNLOADDONE = 38;
	public static final int MSGMESSAGE = 41;
	public static final int MSGNEWFILES = 42;
	public static final int MSGUPDATERESPONSES = 26;
	public static final int MSGUPDATESEARCHBUTTON = 28;
	public static final int MSGGETVIDEOPARITIONSCOMPLETE = 10;
	public static final int MSGGETTHUMBLISTCOMPLETE = 11;	
	public static final int MSGGETELEMENTSCOMPLETE = 12;
	public static final int MSGGETIMAGECOMPLETE = 14;
	public static final int MSGGETIMAGEFORVIEWCOMPLETE = 16;
	public static final int MSGGETTARGETCOMPLETE = 18;
	public static final int MSGGETIMAGEFORTARGETCOMPLETE = 20;
	public static final int MSGGETTHUMBCOMPLETE = 22;
	
	public static final int NOTIFICATION_ID = 1;

	boolean dwnLargeImages = false;	
	/**
	 * A relative id such as "/123" becomes EXHOST + "/123", so it matches bookmarks stored with
	 * absolute hrefs.
	 */
	public boolean containsSoBookmark(String id1)
	{
		if (id1.startsWith("/"))
			id1 = App.EXHOST + id1;
		for (HashMap<String, String> hm : bookmarks)
			if (hm.get("href").equals(id1))
				return true;
		return false;
	}
	
	/**
	 * Only history entries whose "name" is "isfileX" count as viewed files. Any exception, for
	 * example from a null did, makes the method return false.
	 */
	public boolean thisFileIsViewed(String did)
	{
		try
		{
			if (did.startsWith("/"))
				did =  App.EXHOST + did;
			for (HashMap<String, String> h1 : history)
			{
				if (h1.get("name").equals("isfileX"))
				{
					String h = h1.get("href");
					if (h.equals(did))
						return true;						
				}
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}
	
	/**
	 * Compares hrefs exactly as given, with no EXHOST prefixing. The break right after remove ends
	 * the for-each loop, because continuing to iterate after changing the list would throw
	 * ConcurrentModificationException.
	 */
	public void removeThisHistory(String to)
	{
		for (HashMap<String, String> d : history)
		{
			String id = d.get("href");
			if (id.equals(to))
			{
				history.remove(d);
				break;
			}
		}
	}
	
	/**
	 * Reads DS.downloads, so it needs DownloadService to be connected first.
	 */
	public boolean containsSoDownload(String id1)
	{
		if (id1.startsWith("/"))
			id1 = App.EXHOST + id1;
		for (DownloadItem hm : DS.downloads)
			if (hm.getId().equals(id1))
				return true;
		return false;
	}

	public HashMap<String, String> getBookmarkByHref(String s)
	{
		if (s.startsWith("/"))
			s = App.EXHOST + s;
		for (HashMap<String, String> hm : bookmarks)
		{
			if (hm.get("href").equals(s))
			{
				return hm;
			}
		}
		return null;
	}
	
	public void deleteBookmark(String href)
	{
		if (href.startsWith("/"))
			href = App.EXHOST + href;
		HashMap<String, String> de = null;
		for (HashMap<String, String> d : bookmarks)
		{
			String href1 = d.get("href");
			if (href1.equals(href))
			{
				de = d;
				break;
			}
		}
		if (de != null)
		{
			bookmarks.remove(de);
			ds.deleteBookmark(href);
			// The recursive call searches again with the already-prefixed href. This removes every
			// duplicate bookmark with that href from memory and from ds, and it stops once no
			// match is left.
			deleteBookmark(href);
		}
	}
	

	public void clearofthishistory(String href)
	{
		if (href.startsWith("/"))
			href = App.EXHOST + href;
		HashMap<String, String> de = null;
		for (HashMap<String, String> d : history)
		{
			String href1 = d.get("href");
			if (href1.equals(href))
			{
				de = d;
				break;
			}
		}
		if (de != null)
		{
			history.remove(de);
			ds.deleteHistory(href);
			// As in deleteBookmark, recursion keeps removing until no history entry with this href
			// remains.
			clearofthishistory(href);
		}		
	}
	
	/**
	 * Clearing first keeps at most one history entry per href, and the new entry goes to the end
	 * of the list.
	 */
	public void addHistory(HashMap<String, String> item)
	{
		clearofthishistory(item.get("href"));
		history.add(item);
		ds.addHistory(item);
	}
	
    private ServiceConnection conn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
		 	exservice = ((EXService.ServiceBinder) arg1).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			exservice = null;
			
		}
    };
    
    /**
     * If noreq is false, a download is running and MAIN exists, this shows dialog 114 and returns
     * without exiting. Otherwise it stops both services, closes ds, unbinds, shuts down the HTTP
     * client and finishes both activities.
     */
    public void exit(boolean noreq)
    {
    	if (!noreq)
    		if (isDownloading)
    			if (MAIN != null)
    			{
    				MAIN.showDialog(114);
    				return;
    			}
    	try
    	{
    		exservice.exit();
    		DS.exit();
    		ds.close();
    		unbindService(conn);
    		unbindService(dsconn);
    		shutdownHttpClient();
    		if (MAIN != null)
    			MAIN.finish();
    		if (prevma != null)
    			prevma.finish();    		
    	}
    	catch(Exception e){}
    	// Failures in the teardown above are ignored, so this kill is reached either way.
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public void showToast(String s)
    {
    	Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();    	
    }
    
    private ServiceConnection dsconn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
		 	DS = ((DownloadService.LocalBinder) arg1).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			DS = null;
			
		}
    };    
    
    /**
     * The field check is shared by all messages and is reset at the start of each elements result.
     */
    public Handler h = new Handler(){
    	boolean check = false;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case MSGGETVIDEOPARITIONSCOMPLETE:
				if (MAIN != null && MAIN.s_main != null)
					MAIN.s_main.check(false);
				break;
			case MSGGETTHUMBLISTCOMPLETE:
				if (cuv == CurrentView.LIST && MAIN != null && MAIN.s_list != null)
					MAIN.s_list.ea.notifyDataSetChanged();
				break;
			// The first batch becomes curelement.elements and sets check to true. Later batches
			// are appended, so s_list.check gets true only for the first batch. Nothing is stored
			// when badelements is set.
			case MSGGETELEMENTSCOMPLETE:
				check = false;
				if (!badelements && curelement != null)
				{
					if (curelement.elements == null)
					{
						curelement.elements = (ArrayList) msg.obj;
						check = true;
					}
					else if (msg.obj != null)
						curelement.elements.addAll((ArrayList) msg.obj);
				}
				if (MAIN != null && MAIN.s_list != null)
					MAIN.s_list.check(check);
				break;
			case MSGGETTARGETCOMPLETE:
				if (MAIN != null && MAIN.s_target != null)
					MAIN.s_target.check();
				break;
			case MSGGETIMAGEFORTARGETCOMPLETE:
				if (MAIN != null && MAIN.s_target != null)
					MAIN.s_target.updateImage();
				break;
			case MSGGETTHUMBCOMPLETE:
				if (MAIN != null && MAIN.s_target != null)
					MAIN.s_target.updateThumbs();
				break;
			case MSGUPDATERESPONSES:
				if (MAIN != null && MAIN.s_res != null)
					MAIN.s_res.check();
				break;
			case MSGUPDATESEARCHBUTTON:
				if (MAIN != null && MAIN.s_list != null)
					MAIN.s_list.updateSearch();
				break;
			case MSGUPDATESTATUS:
				DownloadItemView div = (DownloadItemView) msg.obj;
				div.updateStatus();
				break;
			case MSGDOWNLOADDONE:
				DS.done((DownloadItem) msg.obj);
				break;
			case MSGNEWFILES:
				// Replaces the in-memory bookmarks with the list reloaded from ds, and redraws
				// only while the bookmarks screen is current.
				bookmarks = ds.initBookMarks();
				if (MAIN != null && MAIN.s_bokm != null && cuv == CurrentView.BOOKMARKS)
					MAIN.s_bokm.makeList(false);
				break;
			case MSGGETSHCOMPLETE:
				try
				{
					if (msg.obj != null)
					{
						// themes 1 and 2 use the light dropdown item layout
						int t = sp.getInt("THEME", 0);
						boolean whitetext = true;
						if (t == 1 || t == 2)
							whitetext = false;
						ArrayAdapter<String> sadapter;
						if (whitetext)
							sadapter = new ArrayAdapter<String>(App.this, R.layout.dropdownitemdarktext);
						else
							sadapter = new ArrayAdapter<String>(App.this, R.layout.dropdownitem);
						// msg.obj must be a list of strings. Any failure while building the
						// adapter is ignored and leaves the old suggestions in place.
						ArrayList<String> searchhints = (ArrayList<String>) msg.obj;
						for (int i = 0; i < searchhints.size(); i++)
							sadapter.add(searchhints.get(i));
						set.setAdapter(sadapter);
						sadapter.notifyDataSetChanged();
					}
				}
				catch(Exception e){}
				break;
			default:
				break;
			}
		}
    };
    
	public void initPrefs()
	{
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		application_id = sp.getString("NAME", "---");
		 
		SharedPreferences.Editor ed = sp.edit();
		
		// The default "---" marks a first run. The id joins four random numbers, each 0 to 999999,
		// with no padding, so its length varies: 12, 345678, 9 and 100 give "123456789100".
		if (application_id.equals("---"))
		{
	    	application_id = String.valueOf((int)(Math.random() * 1000000)) + 
	    			String.valueOf((int)(Math.random() * 1000000)) +
	    			String.valueOf((int)(Math.random() * 1000000)) +
	    			String.valueOf((int)(Math.random() * 1000000));
	    	
	    	
			ed.putString("NAME", application_id);
		}
		// The ExVideo folder on external storage becomes the default folder only when no value is
		// stored yet. The commit below writes both new values at once.
		if (!sp.contains("NEWFOLDER"))
		{
			String pat = Environment.getExternalStorageDirectory().toString();
			File f = new File(pat + "/ExVideo");
			f.mkdir();						
			ed.putString("NEWFOLDER", pat + "/ExVideo");			
		}	
		ed.commit();
	}
  

    public static App getInstance(){
    	return app;
    }		   
    
    private void initNot()
    {
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);								
		Intent ii = new Intent(this, RM_MainActivity.class);
		ii.putExtra("not", true);					
		// The pending intent reopens RM_MainActivity with the extra "not" set to true.
		pi = PendingIntent.getActivity(this, NOTIFICATION_ID, ii, 0);
		notdownloading = new Notification(R.drawable.ic_stat_example, getString(R.string.downloading), System.currentTimeMillis());
    }
    
	 
    public void cash()
    {
    }
    
	@Override	
    public void onCreate() {
        super.onCreate();
        
        // app must be set first, because getInstance is used by the bindService calls below.
        app = this;
        es = new ErrorSaver(this);
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler.reportOnlyHandler(app));
        
        lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        responses = new ArrayList<HashMap<String, String>>();
        
        // Screens above 240 dpi, for example 320, turn on dwnLargeImages.
        dwnLargeImages = getResources().getDisplayMetrics().densityDpi > 240;
        
        initNot();
        initPrefs();
		initClient();
		initFS();
		initRefresher();
		mm = new MessageMaster();
		tm = new SyncMaster();
		im = new ImageMaster(this);
		ds = new DownloadListSaver();
		exp = new EXParser();
		bindService(new Intent(App.getInstance(), EXService.class), conn, Context.BIND_AUTO_CREATE);
		bindService(new Intent(App.getInstance(), DownloadService.class), dsconn, Context.BIND_AUTO_CREATE);		
    }    

    /**
     * Builds extfolder and creates its temp subfolder. If that fails, it shows a toast.
     */
    public void initFS()
    {    	
		try 
		{
			extfolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/ExVideo/";
			File temp = new File(extfolder + "temp");
	        temp.mkdirs();
		}
		catch(Exception e)
        {
			App.getInstance().showToast(getString(R.string.mcerror));
		}	
		// Deletes only plain files in temp, leaving subfolders, on a separate thread. Any
		// exception here is ignored, including the one that follows when listFiles returns null
		// for a missing folder.
		new Thread(){
			public void run(){
				try
				{
					File f = new File(extfolder + "temp");
					File[] ff = f.listFiles();
					for (File sf: ff)
					{
						if (sf.isFile())
							sf.delete();
					} 			
				}
				catch(Exception e){}
			}
		}.start(); 	
    }
	
    /**
     * Calling this again shuts down the old client's connection manager before making a new
     * client.
     */
    public void initClient()
    {    	
    	shutdownHttpClient();
    	httpClient = createHttpClient();
    	// Sets the socket read timeout to 12.5 seconds.
    	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 12500);
    }   
    private void shutdownHttpClient() {
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    
    private HttpClient createHttpClient() {
    	HttpParams params = new BasicHttpParams();
    	
    	HttpProtocolParams.setContentCharset(params, "UTF8");
    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
    	HttpProtocolParams.setUseExpectContinue(params, true);    	
    	// Redirects are not followed automatically. The thread-safe connection manager lets
    	// several threads share this one client.
    	HttpClientParams.setRedirecting(params, false);
    	
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(conMgr, params);
    }
    
    /**
     * Cancels any running Refresher before starting a new one, since the constructor starts the
     * thread.
     */
    public void initRefresher()
    {
    	if (refresher != null)
    		refresher.cancel();
    	refresher = new Refresher();
    }
   
    class Refresher extends Thread 
	{

		private volatile boolean stop = false;
		int n = 0;
		
		public Refresher() {
			start();
		}

		public void cancel() {
			stop = true;
		}

		/**
		 * Every 500 ms, when DS and MAIN both exist, posts a task to the UI thread. n counts the
		 * tasks that run, so every 120th one, about once a minute, also checks for messages and
		 * reinitialises ads. The loop ends when cancel sets stop or when the sleep is interrupted.
		 */
		public void run() {
			try
			{
				while (!stop)
				{
					if (DS != null)
						if (MAIN != null)
							MAIN.runOnUiThread(new Runnable(){
								
								@Override
								public void run() {		
									updateDownloads();
									n++;
									if (n == 120)
									{
										n = 0;
										mm.checkForMessage();
										if (MAIN != null)
										{
											MAIN.initAds();
										}
									}
								}
							});															
					Thread.sleep(500);
				}
			}
			catch(Exception e){}
			// Clears the field only if no newer Refresher has replaced this one.
			if (refresher == this)
				refresher = null;
		}
	}
    
    /**
     * Runs on the UI thread from the Refresher. It touches only items bound to a view, and it uses
     * setTextstatusOnUI plus a direct updateStatus call instead of posting MSGUPDATESTATUS through
     * the handler.
     */
    public void updateDownloads()
    {
    	Iterator<DownloadItem> i = DS.downloads.iterator();
    	DownloadItem di;
		while(i.hasNext()){
			di = i.next();
			if (!(di.getBindview() == null))
			{
				if (di.isGetting())
				{
					di.setTextstatusOnUI(getString(R.string.download) + " " + DownloadThread.makeMB(di.getBytedownloaded()) + " " + 
							App.getInstance().getString(R.string.from) + " " + DownloadThread.makeMB(di.getLength()) + di.getTimeelapsed());
				}
				di.getBindview().updateStatus();
			}
		}		
    }	
    
    public enum CurrentView
    {
    	MAIN, LIST, RESPONSES, TARGET, SEARCHES, HISTORY, BOOKMARKS, DOWNLOADS, IMAGEVIEW
    }

    
    public CurrentView cuv = CurrentView.MAIN;
    public ArrayList<CurrentView> prevScreens = new ArrayList<CurrentView>();
    
    // intervals in milliseconds, indexed by setting
    public static int[] INTERVALS;
    
    /**
     * Index 0 stays 0. Indexes 1 to 5 map to 1, 3, 6, 12 and 24 hours, so 10800000 is 3 × 3600000.
     */
    static
    {
    	int[] is = new int[6];
    	is[1] = 3600000;
    	is[2] = 10800000;
    	is[3] = 21600000;
    	is[4] = 43200000;
    	is[5] = 86400000;
    	INTERVALS = is;
    }
    
}
