/*
 * Stores downloads, bookmarks and browsing history in a local SQLite database with one table each.
 * The constructor opens the database through DBHelper and then loads bookmarks and history
 * straight into App's shared lists. Downloads load only when a caller passes a list to
 * initDownloads. Download rows are matched by their text id column, and bookmark and history rows
 * by href. The status enum is written as an integer through the two makeStatus converters, and
 * every method uses the single writable connection in db until close.
 */
package com.pelrafen.videox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadListSaver {

	private static final String DATABASE_NAME = "loaderdb.db";
	private static final int DATABASE_VERSION = 2;
	private static final String DOWNLOADS_TABLE = "downloads";
	private static final String HISTORY_TABLE = "history";
	private static final String BOOKMARKS_TABLE = "bookmarks";
	public static final String KEY_TYPE= "type";
	public static final String  KEY_ID = "_id";
	public static final String  KEY_HREF = "url";
	/**
	 * The stored column name differs from this constant's name, and readers of the downloads table
	 * pick columns by the positions fixed in DOWNLOADS_TABLE_CREATE.
	 */
	public static final String  KEY_FILENAME = "duration";
	public static final String  KEY_LENGTH = "length";
	public static final String  KEY_STATUS = "stat";
	public static final String  KEY_TITLE = "artist";
	public static final String KEYID = "id";
	public static final String KEYREINIT = "rin";
	public static final String KEYLIGHT = "light";
	public static final String  KEY_BKM_NAME = "name";
	public static final String  KEY_BKM_HREF = "href";
	public static final String  KEY_BKM_PAGES = "vh";
	public static final String  KEY_BKM_NEW = "newf";
	
	
	public static final String  KEY_BKM_TYPE = "type";
	public static final String  KEY_HSTR_NAME = "name";
	public static final String  KEY_HSTR_HREF = "href";
	public static final String  KEY_HSTR_DATE = "date";
	
	
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Both init methods reuse this cursor field and close it before returning.
	 */
	private Cursor cursor;

	
	/**
	 * Deletes every history row with this href, so duplicate entries all go at once.
	 */
	public void deleteHistory(String href) {
		db.delete(HISTORY_TABLE,"href=?",new String[] {String.valueOf(href)});
	}
	
	/**
	 * hm must be keyed by the history column names; a missing key stores null in that column.
	 */
	public void addHistory(HashMap<String,String> hm) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_HSTR_NAME, hm.get(KEY_HSTR_NAME));
		cv.put(KEY_HSTR_HREF, hm.get(KEY_HSTR_HREF));
		cv.put(KEY_HSTR_DATE, hm.get(KEY_HSTR_DATE));
		
		db.insert(HISTORY_TABLE, null, cv);
	}
	
	public void deleteBookmark(String href) {
		db.delete(BOOKMARKS_TABLE,"href=?",new String[] {String.valueOf(href)});
	}
	
	/**
	 * Only name, href and type are written; the page and new-flag columns stay unset here.
	 */
	public void addBookmark(HashMap<String,String> hm) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_BKM_NAME, hm.get(KEY_BKM_NAME));
		cv.put(KEY_BKM_HREF, hm.get(KEY_BKM_HREF));
		cv.put(KEY_BKM_TYPE, hm.get(KEY_BKM_TYPE));
		
		db.insert(BOOKMARKS_TABLE, null, cv);
	}
	
	
	/**
	 * Reads all bookmarks in _id order by column position (1 name, 2 href, 3 type, 4 pages, 5
	 * newf), so reordering BOOKMARKS_TABLE_CREATE breaks it. The two numeric columns come back
	 * under the keys "pages" and "new". An empty table gives an empty list, because moveToFirst
	 * returns false.
	 */
	public ArrayList<HashMap<String, String>> initBookMarks() {
		ArrayList<HashMap<String, String>> bookmarks=new ArrayList<HashMap<String, String>>();
		cursor= db.query(BOOKMARKS_TABLE, null,null, null, null, null, KEY_ID+" ASC");
		if (cursor.moveToFirst()) do {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put(KEY_BKM_NAME,cursor.getString(1)); // запись в лист фаворитов по одному
	        hm.put(KEY_BKM_HREF,cursor.getString(2)); // запись в лист фаворитов по одному
	        hm.put(KEY_BKM_TYPE,cursor.getString(3)); // запись в лист фаворитов по одному
	        hm.put("pages",String.valueOf(cursor.getLong(4))); // запись в лист фаворитов
	        hm.put("new",String.valueOf(cursor.getLong(5))); // запись в лист фаворитов
	        bookmarks.add(hm);
		} while (cursor.moveToNext());
		cursor.close();
		return bookmarks;
	}
	
	public void updateBookmarksNew(String href,int newval) {
		ContentValues cv = new ContentValues();
		// The value goes in as text, and SQLite's INTEGER affinity turns numeric text back into an
		// integer.
		cv.put(KEY_BKM_NEW,String.valueOf(newval));
		
		// Updates every bookmark that has this href, not only the first one.
		db.update(BOOKMARKS_TABLE, cv, "href=?",new String[] {String.valueOf(href)});
	}
	
	public void updateBookmarkName(String href,String newname) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_BKM_NAME,newname);
		
		db.update(BOOKMARKS_TABLE, cv, "href=?",new String[] {String.valueOf(href)});
	}
	
	/**
	 * Replaces App.history with a new list, dropping whatever was in memory, then refills it from
	 * the table in _id order.
	 */
	public void initHistory() {
		// инициализируем лист истории
				App.getInstance().history=new ArrayList<HashMap<String, String>>();
				cursor= db.query(HISTORY_TABLE, null,null, null, null, null, KEY_ID+" ASC");
				if (cursor.moveToFirst()) do {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put(KEY_HSTR_NAME,cursor.getString(1)); // запись в лист истории по одному
			        hm.put(KEY_HSTR_HREF,cursor.getString(2)); // запись в лист истории по одному
			        hm.put(KEY_HSTR_DATE,cursor.getString(3)); // запись в лист истории
			        App.getInstance().history.add(hm);
				} while (cursor.moveToNext());	
				cursor.close();
	}
	
	/**
	 * Codes outside 0..2 fall back to READY, so a stored 5 loads as READY.
	 */
	public DownloadItem.Status makeStatus(int status) {
		//0 - Ready
		//1 - error
		//2 - done
		
		if (status == 0) return DownloadItem.Status.READY;
		if (status == 1) return DownloadItem.Status.ERROR;
		if (status == 2) return DownloadItem.Status.DONE;
		
		return DownloadItem.Status.READY;
	}
	
	/**
	 * Any status other than ERROR or DONE, such as CURRENT or PAUSED, is stored as 0 and so
	 * reloads as READY.
	 */
	public int makeStatus(DownloadItem.Status status) {
		//0 - Ready
		//1 - error
		//2 - done
		
		int errStat = 0;
		if (status == DownloadItem.Status.READY) errStat = 0;
		if (status == DownloadItem.Status.ERROR) errStat = 1;
		if (status == DownloadItem.Status.DONE) errStat = 2;
		return errStat;
	}
	
	/**
	 * Adds one DownloadItem per row to the given list, reading by position: 1 title, 2 filename, 3
	 * href, 4 length, 5 status, 6 type, 7 id, 8 reinit URL, 9 light flag.
	 */
	public void initDownloads(ArrayList<DownloadItem> downloads) {						
		cursor= getAll();
		if (cursor.moveToFirst()) do {
			DownloadItem.Status initstatus = makeStatus(cursor.getInt(5));
			String id = cursor.getString(7);
			String filename = cursor.getString(2);
			String initHref = cursor.getString(3);
			long distance = 0;
			 // The file's size on disk becomes bytes downloaded, so a partial file is shown from
			 // its current length.
			 File temp = new File(filename);
             // A DONE record whose file has vanished is deleted and skipped. Other records with a
             // missing file stay, with 0 bytes downloaded.
             if (temp.exists() == false) {
            	 if (initstatus == DownloadItem.Status.DONE) {
            		 delete(id);
            		 // Inside a do-while, continue jumps to the moveToNext condition, so the loop
            		 // still moves on to the next row.
            		 continue;
            	 }
             } else {
            	 distance= temp.length();
             }
             
             DownloadItem unit=new DownloadItem();
     		unit.setId(id);
     		unit.setTitle(cursor.getString(1));
     		unit.setFilename(filename);
     		unit.setHref(initHref);
     		unit.setLength(cursor.getLong(4));
     		unit.setStatus(initstatus);
     		unit.setType(cursor.getString(6));
     		unit.setReinitURL(cursor.getString(8));
     		// The light flag is kept as the text "1" or "0", matching what add writes.
     		if (cursor.getString(9).equals("1")) {
     			unit.setLight(true);
     		} else {
     			unit.setLight(false);
     		}
     		unit.setBytedownloaded(distance);
     		
     		String tst;
     		
     		// The status line is the done or waiting string plus the length as makeMB formats it.
     		if (initstatus == DownloadItem.Status.DONE) {
     		 tst = App.getInstance().getString(R.string.done) + " " + DownloadThread.makeMB(unit.getLength());
     		} else {
     		 tst = App.getInstance().getString(R.string.waiting) + " " + DownloadThread.makeMB(unit.getLength());
     		}
     		
     		unit.setTextstatus(tst); // обновляем сообщение
    		downloads.add(unit);
			
		} while (cursor.moveToNext());
		cursor.close();
	}
	

	
	
	
	
	/**
	 * Creates all three tables when the database file is new, and reshapes them when
	 * DATABASE_VERSION goes up.
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		private static final String DOWNLOADS_TABLE_CREATE =
			"create table "+DOWNLOADS_TABLE +" ("+KEY_ID+" integer primary key autoincrement, "
			+KEY_TITLE +" TEXT, "
			+KEY_FILENAME +" TEXT,"
			+KEY_HREF +" TEXT, "
			+KEY_LENGTH+" INTEGER,"
			+KEY_STATUS+" INTEGER,"
			+KEY_TYPE+" TEXT,"
			+KEYID+" TEXT,"
			+KEYREINIT+" TEXT,"
			+KEYLIGHT+" TEXT)";
		

		private static final String BOOKMARKS_TABLE_CREATE =
			"create table "+BOOKMARKS_TABLE +" ("+KEY_ID+" integer primary key autoincrement, "
			+KEY_BKM_NAME +" TEXT, "
			+KEY_BKM_HREF +" TEXT, "
			+KEY_BKM_TYPE +" TEXT, "
			+KEY_BKM_PAGES+" INTEGER, "
			+KEY_BKM_NEW+" INTEGER)";
		
		private static final String HISTORY_TABLE_CREATE =
			"create table "+HISTORY_TABLE +" ("+KEY_ID+" integer primary key autoincrement, "
			+KEY_HSTR_NAME +" TEXT, "
			+KEY_HSTR_HREF +" TEXT, "
			+KEY_HSTR_DATE+" TEXT)";
		
		
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		
		
		@Override
		public void onCreate(SQLiteDatabase db) {

	        db.execSQL(DOWNLOADS_TABLE_CREATE);
	        db.execSQL(BOOKMARKS_TABLE_CREATE);
	        db.execSQL(HISTORY_TABLE_CREATE);
		} 
		


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only newVersion is checked. Moving to 2 drops and recreates downloads, losing any
			// saved rows, and adds the newf column to bookmarks, leaving their rows in place.
			if (newVersion == 2) {
				db.execSQL("DROP TABLE IF EXISTS "+DOWNLOADS_TABLE );
				db.execSQL(DOWNLOADS_TABLE_CREATE);
				db.execSQL("ALTER TABLE "+BOOKMARKS_TABLE+" ADD "+KEY_BKM_NEW+ " INTEGER");
			}
		}
		
	}

	/**
	 * All setup sits in one try, so a failure at any step skips the remaining steps without any
	 * report.
	 */
	public DownloadListSaver() {
		try {
			dbHelper = new DBHelper(App.getInstance(),DATABASE_NAME , null,DATABASE_VERSION);
			db = dbHelper.getWritableDatabase();
			App.getInstance().bookmarks=initBookMarks();
			initHistory();
		} catch (Exception x) {}
		
	}
	
	
	public void close(){
		db.close();
	}
	
	
	/**
	 * Matches on the text id column, not on _id.
	 */
	public void updateLength(String id,long updated) { // обновляем длину для видео, которых изнчально неизвестна
		ContentValues cv = new ContentValues();
		cv.put(KEY_LENGTH,updated);
		db.update(DOWNLOADS_TABLE, cv, "id=?",new String[] {String.valueOf(id)});
	}
	
	public void updateType(String id,String typevideo) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_TYPE,typevideo);
		db.update(DOWNLOADS_TABLE, cv, "id=?",new String[] {String.valueOf(id)});
	}
	
	public void updateStatus(String id, DownloadItem.Status stat) {
		// Goes through makeStatus, so CURRENT and PAUSED are written as 0.
		int st = makeStatus(stat);
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_STATUS,st);
		db.update(DOWNLOADS_TABLE, cv, "id=?",new String[] {String.valueOf(id)});
	}
	
    /**
     * Writes the whole item as a new row, with the light flag as "1" or "0" and the status as its
     * integer code.
     */
    public void add(DownloadItem thisInit ) {
    	ContentValues cv = new ContentValues();
		cv.put(KEY_TITLE,thisInit.getTitle());
		cv.put(KEY_HREF,thisInit.getHref());
		cv.put(KEY_LENGTH,thisInit.getLength());
		cv.put(KEY_FILENAME,thisInit.getFilename());
		cv.put(KEY_TYPE,thisInit.getType());
		cv.put(KEY_STATUS,makeStatus(thisInit.getStatus()));
		cv.put(KEYID,thisInit.getId());
		cv.put(KEYREINIT,thisInit.getReinitURL());
		if (thisInit.isLight()) {
			cv.put(KEYLIGHT,"1");
		} else
		{
			cv.put(KEYLIGHT,"0");
		}
		
		db.insert(DOWNLOADS_TABLE, null, cv);
	} 
    
	/**
	 * Returns true when at least one row had this id.
	 */
	public boolean delete(String id) { 
		return db.delete(DOWNLOADS_TABLE, "id=?", new String[] {String.valueOf(id)}) > 0; 
	}
	
	/**
	 * The caller owns and must close the returned cursor; its columns follow the create
	 * statement's order.
	 */
	public Cursor getAll() { 
		return db.query(DOWNLOADS_TABLE, null,null, null, null, null, null); 
	} 
	 
	
	/**
	 * The three clear methods empty their table but keep it in place.
	 */
	public void clearDownloads() {
		db.delete(DOWNLOADS_TABLE, null, null);
	}
	
	public void clearHistory() {
		db.delete(HISTORY_TABLE, null, null);
	}
	
	public void clearBookmark() {
		db.delete(BOOKMARKS_TABLE, null, null);
	}



	
}
