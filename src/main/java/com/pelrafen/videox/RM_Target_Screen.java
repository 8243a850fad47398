package com.pelrafen.videox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RM_Target_Screen extends RM_Screen
{
RM_MainActivity main;
View root;
ArrayList<View> checkViews = new ArrayList<View>();
ScrollView scrollbar;
ArrayList<String> filelist = new ArrayList<String>();
ArrayList<ThumbHolder> ivs = new ArrayList<ThumbHolder>();
/**
 * Inflates the layout without attaching it to main.root and wires the toolbar buttons; the content
 * itself is filled later by check() once a width is known.
 */
public RM_Target_Screen(RM_MainActivity m)
{
main=m;
root=App.getInstance().lInflater.inflate(R.layout.rm_target_screen, main.root, false);
root.getViewTreeObserver().addOnGlobalLayoutListener(
		   		new ViewTreeObserver.OnGlobalLayoutListener() 
		   		{
				    @Override
				    public void onGlobalLayout() 
				    {
				    rootWidth = root.getWidth();
				    // A global layout callback fires on every layout pass, so the screen is
				    // rebuilt only when the width is non-zero and differs from the last one used,
				    // such as after a rotation; this keeps the rebuild from looping on its own
				    // layout changes.
				    if (rootWidth!=0&&rootWidth!=viewWidth) 
				    	{
				    	viewWidth=rootWidth;
				    	check();
				    	}
				    }
		        });
root.findViewById(R.id.imback).setOnClickListener(new View.OnClickListener()
	{
	@Override
	public void onClick(View arg0) 
		{
		// Cancels any running task in exservice.currentTG before leaving, the same as the home
		// button and backToClose() do.
		if (App.getInstance().exservice.currentTG!=null) App.getInstance().exservice.currentTG.cancel();
		main.back();
		}
	});
root.findViewById(R.id.imdown).setOnClickListener(new View.OnClickListener()
	{
	@Override
	public void onClick(View arg0) 
		{
		// Selects the downloads view in the App state before asking the activity to switch to it.
		App.getInstance().cuv=App.CurrentView.DOWNLOADS;
		main.jumpToContentView(true);
		}
	});
root.findViewById(R.id.imhome).setOnClickListener(new View.OnClickListener()
	{
	@Override
	public void onClick(View arg0) 
		{
		if (App.getInstance().exservice.currentTG!=null) App.getInstance().exservice.currentTG.cancel();
		main.home();
		}
	});
scrollbar = (ScrollView) root.findViewById(R.id.scrollViewtarget);
root.findViewById(R.id.imbokm).setOnClickListener(bokmListener);
}
/**
 * Stores the scroll offset and sets musscrool so the next updateTarget() scrolls back to it, and
 * drops the cached description layout so the text split is measured again on return.
 */
public void stopScreen() {
	App.getInstance().musscrool=true;
	App.getInstance().targetscroll=scrollbar.getScrollY();
	this.textLayout = null;
	this.textViewHeight = 0;
}
@Override
public View getContent() {
return root;
}
/**
 * Cancels the running exservice task and returns false in every case.
 */
@Override
public boolean backToClose()
{
if (App.getInstance().exservice.currentTG!=null) App.getInstance().exservice.currentTG.cancel();
return false;
}
/**
 * Width last used to build the screen; the layout callback compares each new width against it.
 */
int viewWidth;
/**
 * Width measured by the most recent layout pass.
 */
int rootWidth;
/**
 * Ratio between the shown image width and the item's own width, set only when the item reports
 * both sizes.
 */
float scale;
/**
 * Refreshes the bookmark icon and title, then shows exactly one of three states: the content when
 * App.target is set, the error text when badTarget is set, otherwise the progress bar.
 */
public void check()
{
checkBookm();
TextView tv0 = (TextView) root.findViewById(R.id.imabname);
tv0.setText(App.getInstance().targettitle);
if (App.getInstance().target!=null)
	{
	root.findViewById(R.id.scrollViewtarget).setVisibility(View.VISIBLE);
	root.findViewById(R.id.scrollViewtarget).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
	root.findViewById(R.id.tverrortarget1).setVisibility(View.GONE);
	root.findViewById(R.id.pbtarget).setVisibility(View.GONE);
	updateTarget();
	updateImage();
	}
else
	{
	if (App.getInstance().badTarget)
		{
		root.findViewById(R.id.tverrortarget1).setVisibility(View.VISIBLE);
		root.findViewById(R.id.tverrortarget1).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
		root.findViewById(R.id.pbtarget).setVisibility(View.GONE);
		root.findViewById(R.id.scrollViewtarget).setVisibility(View.GONE);
		}
	else
		{
		root.findViewById(R.id.tverrortarget1).setVisibility(View.GONE);
		root.findViewById(R.id.pbtarget).setVisibility(View.VISIBLE);
		root.findViewById(R.id.scrollViewtarget).setVisibility(View.GONE);
		}
	}
}
/**
 * Rebuilds the header and one row per file from App.target; any exception inside is sent to
 * ExceptionHandler, and a bookmarked item also gets its file list saved at the end.
 */
public void updateTarget()
{
	try
	{
	String href = App.getInstance().targethref;
	// Opening a bookmarked item clears its "new" mark both in memory and in ds, and only writes
	// when the mark is not already "0".
	if (App.getInstance().containsSoBookmark(href))
		{
		if (href.startsWith("/")) href=App.EXHOST+href;
		HashMap<String,String> bkm=App.getInstance().getBookmarkByHref(href);
		if (!bkm.get("new").equals("0"))
			{
			bkm.put("new", "0");
			App.getInstance().ds.updateBookmarksNew(href, 0);
			}
		}
	root.findViewById(R.id.pbtarget).setVisibility(View.GONE);
	EXItem ex = App.getInstance().target;
	ArrayList<HashMap<String,String>> files=ex.getFiles();
	LinearLayout ll = (LinearLayout) root.findViewById(R.id.targetlinlayoutfiles);
	LinearLayout tl = (LinearLayout) root.findViewById(R.id.titleLL);
	ImageView iv = (ImageView) root.findViewById(R.id.targetimage);
	int ww=viewWidth;
	
	// The image takes a third of the screen width. With viewWidth 900, ww is 300 and the
	// description is split beside the image; with viewWidth 540, ww is 180, below 200, so the
	// split is skipped.
	ww=ww/3;
	boolean twotv = true;
	if (ww<200) twotv=false;
	// The image is never scaled up: a 600x400 item with ww 300 gives scale 0.5 and height 200,
	// while a 200x300 item caps ww at 200, giving scale 1.0 and height 300. The title block takes
	// the image height only when the split is used.
	if (ex.getW()>0&&ex.getH()>0)
		{
		if (ww>ex.getW()) ww=ex.getW();
		scale = (float)ww/ex.getW();
		iv.getLayoutParams().width=ww;
		int h=(int) (ex.getH()*scale);
		iv.getLayoutParams().height=h;
		if (twotv) tl.getLayoutParams().height = h;
		}
	else
		{
		// Without known item sizes a square box of ww by ww is used.
		iv.getLayoutParams().width=ww;
		iv.getLayoutParams().height=ww;
		}
	// Kept invisible until updateImage() loads a bitmap into it.
	iv.setVisibility(View.INVISIBLE);
	
	
	TextView t1 = (TextView) root.findViewById(R.id.targettvname);
	t1.setText(ex.getName());
	TextView t2 = (TextView) root.findViewById(R.id.targettvdate);
	t2.setText(ex.getDate());
	TextView t3 = (TextView) root.findViewById(R.id.targettvdesc);
	t3.setText(ex.getDescription());
	TextView t30 = (TextView) root.findViewById(R.id.targettvdesc0);
	t30.setText("");
	// The responses button appears only when the item reports a count, labelled with that count;
	// otherwise it is hidden and its listener removed.
	if (App.getInstance().target.getResponsesCount()!=null)
		{
		root.findViewById(R.id.targetresbtn).setVisibility(View.VISIBLE);
		((Button)root.findViewById(R.id.targetresbtn)).setText("Отзывов: "+App.getInstance().target.getResponsesCount());
		root.findViewById(R.id.targetresbtn).setOnClickListener(buttonResClickListener);
		}
	else {root.findViewById(R.id.targetresbtn).setVisibility(View.INVISIBLE);root.findViewById(R.id.targetresbtn).setOnClickListener(null);}
	// All four collections are cleared together so that checkViews, filelist and ivs match the
	// rows about to be added to ll.
	checkViews.clear();
	filelist.clear();
	ivs.clear();
	ll.removeAllViews();
	for (int i=0;i<files.size();i++)
		{
		HashMap<String,String> hm = files.get(i);
		View v = App.getInstance().lInflater.inflate(R.layout.targetfile, ll, false);
		// Theme 3 draws each row with padding 20 and margins of -10 on all sides.
		if (App.getInstance().sp.getInt("THEME", 0)==3)
			{
			v.setPadding(20, 20, 20, 20);
			((LinearLayout.LayoutParams)v.getLayoutParams()).bottomMargin=-10;
			((LinearLayout.LayoutParams)v.getLayoutParams()).topMargin=-10;
			((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin=-10;
			((LinearLayout.LayoutParams)v.getLayoutParams()).rightMargin=-10;
			}
		// The same file map instance becomes the tag of the row's check, play and download views;
		// updateFileViewed() finds the row by comparing tags by identity.
		v.findViewById(R.id.checkforview).setTag(hm);
		v.findViewById(R.id.checkforview).setOnClickListener(checkFileListener);
		checkViews.add(v.findViewById(R.id.checkforview));
		if (App.getInstance().thisFileIsViewed(hm.get("hrefload")))
			{
			((ImageView)v.findViewById(R.id.checkforview)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.checkon));
			}
		else ((ImageView)v.findViewById(R.id.checkforview)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.checkoff));
		// filelist keeps each row's title in row order; writeNewFiles() saves it.
		filelist.add(hm.get("title"));
		TextView tv1 = (TextView) v.findViewById(R.id.targetfiletitle);
		tv1.setText(hm.get("title"));
		TextView tv2 = (TextView) v.findViewById(R.id.targetfiletvlength);
		tv2.setText(hm.get("length"));
		TextView tv4 = (TextView) v.findViewById(R.id.targetfiletvtype);
		tv4.setText(hm.get("type"));
		// Rows whose map has a "play" key get the light play and download buttons, which use that
		// value as an index into the target playlist; other rows hide and disable those buttons
		// and hide the light label.
		if (hm.containsKey("play")){
		v.findViewById(R.id.targetfileplaylight).setTag(hm);
		v.findViewById(R.id.targetfileplaylight).setOnClickListener(playListener);
		v.findViewById(R.id.targetfiledownlightbtn).setTag(hm);
		v.findViewById(R.id.targetfiledownlightbtn).setOnClickListener(downloadListener);}
		else
			{
			v.findViewById(R.id.targetfileplaylight).setVisibility(View.GONE);
			v.findViewById(R.id.targetfileplaylight).setClickable(false);
			v.findViewById(R.id.targetfiledownlightbtn).setVisibility(View.GONE);
			v.findViewById(R.id.targetfiledownlightbtn).setClickable(false);
			v.findViewById(R.id.targetfiletvlight).setVisibility(View.GONE);
			}
		// The play button stays hidden unless the type, or the title when no type is given, names
		// a known video or image format.
		v.findViewById(R.id.targetfileplaybtn).setVisibility(View.GONE);
		String q = hm.get("type");
		// fall back to the title when no type is given
		if (q==null||q.equals(""))
		{
		q=hm.get("title");
		}
		if (q!=null)
			{
			// Matching is done on the lowercased text, so "MKV" and "mkv" both count as video.
			q=q.toLowerCase();
			if ((q.contains("video")||q.contains("avi")||q.contains("mp4")||q.contains("mpeg")||q.contains("mpg")||q.contains("mkv")||q.contains("matroska")||q.contains("flv")||q.contains("m2ts")||q.contains("mov")||q.contains("vob")))
				{
				v.findViewById(R.id.targetfileplaybtn).setVisibility(View.VISIBLE);
				v.findViewById(R.id.targetfileplaybtn).setTag(hm);
				v.findViewById(R.id.targetfileplaybtn).setOnClickListener(playListener);
				}
			if ((q.contains("jpeg")||q.contains("jpg")||q.contains("png")||q.contains("gif")||q.contains("bmp")))
				{
				// Image rows show a view icon: themes 0 and 3 use the light icon, themes 1 and 2
				// the dark one, and any other theme keeps the layout's icon.
				switch (App.getInstance().sp.getInt("THEME", 0))
				{
				case 0: 	((ImageView)v.findViewById(R.id.targetfileplaybtn)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iview1));
							break;
				case 1: 	((ImageView)v.findViewById(R.id.targetfileplaybtn)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iviewdark1));
							break;
				case 2: 	((ImageView)v.findViewById(R.id.targetfileplaybtn)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iviewdark1));
							break;
				case 3: 	((ImageView)v.findViewById(R.id.targetfileplaybtn)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iview1));
							break;
				}
				v.findViewById(R.id.targetfileplaybtn).setVisibility(View.VISIBLE);
				v.findViewById(R.id.targetfileplaybtn).setTag(hm);
				v.findViewById(R.id.targetfileplaybtn).setOnClickListener(playListener);
				}
			}
		// The thumbnail stays gone unless the file has an "image" entry; then it keeps its space
		// invisibly until updateThumbs() loads it.
		ImageView iv1 = (ImageView)v.findViewById(R.id.targetfilethumbs);
		iv1.setVisibility(View.GONE);
		if (hm.get("image")!=null) 
			{
			iv1.setTag(hm.get("image"));
			iv1.setVisibility(View.INVISIBLE);
			if (hm.get("width")!=null)
				{
				// With dwnLargeImages the size is scaled by 2/1.5 and truncated: a width of 120
				// becomes 240/1.5 = 160.
				iv1.getLayoutParams().width=(App.getInstance().dwnLargeImages)?((int)((Integer.parseInt(hm.get("width")))*2/1.5)):Integer.parseInt(hm.get("width"));
				}
			if (hm.get("height")!=null)
				{
				iv1.getLayoutParams().height=(App.getInstance().dwnLargeImages)?((int)((Integer.parseInt(hm.get("height")))*2/1.5)):Integer.parseInt(hm.get("height"));
				}
			// Only rows with an image get a ThumbHolder, so ivs indices count image rows only, in
			// row order.
			newIVC(iv1);
			}
		// The regular download button uses "hrefload" from this map; downloadListener tells it
		// apart from the light button by view id.
		v.findViewById(R.id.targetfiledownbtn).setTag(hm);
		v.findViewById(R.id.targetfiledownbtn).setOnClickListener(downloadListener);
		ll.addView(v);
		}
	ll.setVisibility(View.VISIBLE);
	root.findViewById(R.id.ll).setVisibility(View.VISIBLE);
	root.findViewById(R.id.ll).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
	// checkBookm() and updateImage() run again here because check() also reaches this method by
	// other paths.
	checkBookm();
	updateThumbs();
	updateImage();
	if (twotv)
		{
		final TextView tv = (TextView) root.findViewById(R.id.targettvdesc0);
		tv.setText(ex.getDescription());
		// The split needs the measured layout and height of the text beside the image; until both
		// are known, a one-shot listener waits for them and the rest of this pass is skipped.
		if (textLayout == null || textViewHeight == 0)
			{
			// wait for the text to be laid out, then rebuild the screen
		    tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		    	{
		        public void onGlobalLayout()
		        	{
		            textLayout = tv.getLayout();
		            textViewHeight = tv.getHeight();
		            // The listener stays registered until a non-null layout and non-zero height
		            // arrive, then calls check(), which reaches the else branch below with the
		            // cached values.
		            if (textLayout != null && textViewHeight != 0) 
		            	{
		            	check();
		            	tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            	}
		        	}
		    	});
		    // Returning here also skips the scroll restore and the bookmark file save; both happen
		    // on the rebuild that the listener starts.
		    return;
			}
		else
			{
			// Lines that fit are the height minus twice the bottom padding, divided by the line
			// height: height 200, padding 10 and line height 30 give 180/30 = 6 lines.
			int z=textViewHeight-tv.getPaddingBottom()*2;
			int lc = (z)/tv.getLineHeight();
			tv.setMaxLines(lc);
			// the rest of the description that does not fit beside the image
			int index = textLayout.getLineEnd(lc-1);
			String s = "";
			// When the whole description fits beside the image, the lower text view is left empty.
			if (index < ex.getDescription().length()) 
				{
		        s = ex.getDescription().substring(index);
		    	}
			TextView tvt1 = (TextView)root.findViewById(R.id.targettvdesc);
			tvt1.setText(s);
			}
		}
	// The offset saved by stopScreen() is applied once; posting the scroll lets the rebuilt
	// content be laid out first, and any error from it is ignored.
	if (App.getInstance().musscrool)
		{
		App.getInstance().musscrool=false;
        scrollbar.post(new Runnable() {
            public void run() {
                try
                	{
                	scrollbar.scrollTo(0, App.getInstance().targetscroll);
                	}catch(Exception e){}
            }
        });
		}
	}
catch(Exception e)
{
	// Errors from building the screen are reported here rather than thrown to the caller.
	ExceptionHandler.handleCatchedError(e);
}
// The saved file list is refreshed on every full build of a bookmarked item.
if (App.getInstance().containsSoBookmark(App.getInstance().targethref)) writeNewFiles();
}
/**
 * Layout of the description beside the image, cached between passes; stopScreen() resets it to
 * null.
 */
Layout textLayout;
/**
 * Measured height of that description view; zero means not measured yet.
 */
int textViewHeight=0;
/**
 * Resets the shared responses state, requests the responses for the current target and switches to
 * the responses view.
 */
View.OnClickListener buttonResClickListener = new View.OnClickListener()
	{
	@Override
	public void onClick(View v) 
		{
		App.getInstance().getrescomplete=false;
		App.getInstance().responses.clear();
		App.getInstance().restitle=App.getInstance().targettitle;
		App.getInstance().exservice.getResponses(App.getInstance().target.getHrefresponses());
		App.getInstance().cuv=App.CurrentView.RESPONSES;
		main.jumpToContentView(true);
		}
	};
/**
 * Builds a download from the file's "torrent" entry, made absolute, and follows the same duplicate
 * check and folder picking as downloadListener.
 */
View.OnClickListener torrentListener = new View.OnClickListener()
	{
	@Override
	public void onClick(View v) 
		{
		HashMap<String,String> hm = (HashMap<String, String>) v.getTag();
		DownloadItem di = new DownloadItem();
		di.setTitle(hm.get("title"));
		String durl=hm.get("torrent");
		if (durl.startsWith("/")) durl=App.EXHOST+durl;
		di.setHref(durl);
		if (App.getInstance().containsSoDownload(di.getId()))
			{
			App.getInstance().showToast(App.getInstance().getString(R.string.hasfile));
			}
		else
			{
			di.setType(hm.get("type"));
			toDownload=di;
			main.startActivityForResult(new Intent(App.getInstance(), ActivitySelFolder.class), 333);
			}
		}
	};
/**
 * Toggles the bookmark for the current item and then refreshes the icon.
 */
View.OnClickListener bokmListener = new View.OnClickListener()
	{
	@Override
	public void onClick(View v)
		{
		String r=App.getInstance().getDir("files", Context.MODE_PRIVATE).getAbsolutePath();
		// Errors while deleting are ignored, so the toast may appear even when the file removal
		// fails.
		if (App.getInstance().containsSoBookmark(App.getInstance().targethref))
			{
			try
			{
			App.getInstance().deleteBookmark(App.getInstance().targethref);
			App.getInstance().showToast(App.getInstance().getString(R.string.bookmarkdeleted));
			// Removing a bookmark also deletes its saved file list, which is named from its full href.
			File f = new File(r+"/"+EXParser.wushFilename((App.getInstance().targethref.startsWith("/")?App.EXHOST:"")+App.getInstance().targethref));
			if (f.exists()) f.delete();
			}
			catch(Exception e)
			{
			}
			}
		else
			{
			// New bookmarks always store an absolute href, with pages and new set to "0".
			HashMap<String,String> bkm = new HashMap<String,String>();
			String href=App.getInstance().targethref;
			if (href.startsWith("/")) href=App.EXHOST+href;
			bkm.put("href", href);
			bkm.put("name", App.getInstance().targettitle);
			bkm.put("type", "target");
			bkm.put("pages", "0");
			bkm.put("new", "0");
			// The map goes into the in-memory list before writeNewFiles(), which looks the
			// bookmark up to name its file list.
			App.getInstance().bookmarks.add(bkm);
			writeNewFiles();
			App.getInstance().ds.addBookmark(bkm);
			App.getInstance().showToast(App.getInstance().getString(R.string.bookmarkadded));
			}
		checkBookm();
		}
	};
/**
 * Download waiting for a folder choice; set by the download listeners and cleared by
 * startDownload().
 */
DownloadItem toDownload;

/**
 * The light button downloads the playlist URL indexed by "play", the regular one downloads
 * "hrefload".
 */
View.OnClickListener downloadListener = new View.OnClickListener()
	{
	@Override
	public void onClick(View v) 
		{
		String durl;
		HashMap<String,String> hm = (HashMap<String, String>) v.getTag();
		DownloadItem di = new DownloadItem();
		di.setTitle(hm.get("title"));
		if (v.getId()==R.id.targetfiledownlightbtn)
			{
			HashMap<String,String> hm1=App.getInstance().target.getPlaylist().get(Integer.parseInt(hm.get("play")));
			durl = hm1.get("url");
			di.setLight(true);
			}
		else
			{
			durl=hm.get("hrefload");
			di.setLight(false);
			}
		// The absolute URL is used as both href and id, so the duplicate check matches the same
		// file from any page; the current target href is kept for reinitialising the download.
		if (durl.startsWith("/")) durl=App.EXHOST+durl;
		di.setHref(durl);
		di.setId(durl);
		di.setReinitURL(App.getInstance().targethref);
		// An already queued file only shows a toast and starts no folder picker.
		if (App.getInstance().containsSoDownload(di.getId()))
			{
			App.getInstance().showToast(App.getInstance().getString(R.string.hasfile));
			}
		else
			{
			di.setType(hm.get("type"));
			// The folder picker is started with request code 333; startDownload() finishes the
			// download once a folder is known.
			toDownload=di;
			main.startActivityForResult(new Intent(App.getInstance(), ActivitySelFolder.class), 333);
			}
		
		}
	};
/**
 * Does nothing unless a download is pending, and clears it after queueing so repeated calls queue
 * it only once.
 */
public void startDownload()
	{
	if (toDownload!=null)
		{
		String folder=App.getInstance().sp.getString("NEWFOLDER", "");
		// Folder "/sdcard/Movies" and title "a/b.avi" give "/sdcard/Movies/a_b.avi"; with no saved
		// folder the path begins with "/".
		toDownload.setFilename(folder+"/"+leafFileName(toDownload.getTitle()));
		App.getInstance().DS.addToDownloads(toDownload);
		toDownload=null;
		}
	}
/**
 * Replaces both slash kinds so the title cannot add directory levels to the path; null stays null.
 */
private static String leafFileName(String title)
	{
	if (title==null) return null;
	return title.replace('/', '_').replace('\\', '_');
	}
/**
 * Serialises filelist, the current rows' titles, into the app's private "files" directory under a
 * name derived from the bookmark's href.
 */
public void writeNewFiles()
{
String r=App.getInstance().getDir("files", Context.MODE_PRIVATE).getAbsolutePath();
String name="";
try
	{
	// The cache file is named from the bookmark's stored href, as NewFileService reads it. If that
	// lookup fails, the name stays empty and the file is still written under the name derived from
	// the empty string.
	name=App.getInstance().getBookmarkByHref(App.getInstance().targethref).get("href");
	File f = new File(r+"/"+EXParser.wushFilename(name));
	if (f.exists()) f.delete();
	}
catch(Exception e){}
// Failures while writing are ignored after the stream is closed, leaving no saved list or a
// partial one.
FileOutputStream fos=null;
try
{
fos=new FileOutputStream(r+"/"+EXParser.wushFilename(name));
ObjectOutputStream oos = new ObjectOutputStream(fos);
oos.writeObject(filelist);
oos.flush();
oos.close();
}
catch(Exception e)
{
try { if (fos!=null) fos.close(); } catch(Exception e1) {}
}
}
/**
 * Opens the tapped file: media goes to an external player through ACTION_VIEW, images to the
 * in-app image view.
 */
View.OnClickListener playListener = new View.OnClickListener()
{
@Override
public void onClick(View arg0)
	{
	HashMap<String,String> hm = (HashMap<String, String>) arg0.getTag();
	boolean addtohistory=false;
	// Light play takes the playlist URL indexed by "play"; it is sent as video/mp4 unless the type
	// or title contains mp3, aac or wav, matched without lowercasing.
	if (arg0.getId()==R.id.targetfileplaylight)
		{
		try
		{
		String u=App.getInstance().target.getPlaylist().get(Integer.parseInt(hm.get("play"))).get("url");
		if (u.startsWith("/")) u=App.EXHOST+u;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(u), "video/mp4");
		String q=hm.get("type");
		if (q==null||q.equals(""))
		{
		q=hm.get("title");
		}
		if (q!=null&&(q.contains("mp3")||q.contains("aac")||q.contains("wav"))) intent.setDataAndType(Uri.parse(u), "audio/mpeg");
		addtohistory=true;
		// The file is marked viewed before the player starts; any exception, such as no app
		// handling the intent, only clears addtohistory.
		addFileToViewed(hm);
		main.startActivity(intent);
		}
		catch(Exception e)
		{
		addtohistory=false;
		}
		}
	// The regular play button uses "hrefload" and the lowercased type, or title, to choose
	// video/mp4, audio/mpeg or the image view.
	if (arg0.getId()==R.id.targetfileplaybtn)
		{
		String q = hm.get("type");
		if (q==null||q.equals(""))
		{
		q=hm.get("title");
		}
		if (q!=null)
			{
			q=q.toLowerCase();
			if ((q.contains("video")||q.contains("avi")||q.contains("mpeg")||q.contains("mpg")||q.contains("mp4")||q.contains("flv")||q.contains("matroska")||q.contains("mkv")||q.contains("m2ts")||q.contains("mov")||q.contains("vob")))
				{
				try
				{
				String u=hm.get("hrefload");
				if (u.startsWith("/")) u=App.EXHOST+u;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(u), "video/mp4");
				addtohistory=true;
				addFileToViewed(hm);
				main.startActivity(intent);
				}
				catch(Exception e)
				{
				addtohistory=false;
				}
				}
			if ((q.contains("audio")||q.contains("mp3")||q.contains("wav")||q.contains("aac")))
				{
				try
				{
				String u=hm.get("hrefload");
				if (u.startsWith("/")) u=App.EXHOST+u;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(u), "audio/mpeg");
				addtohistory=true;
				addFileToViewed(hm);
				main.startActivity(intent);
				}
				catch(Exception e)
				{
				addtohistory=false;
				}
				}
			// Images are marked viewed but do not add the target page to history.
			if ((q.contains("jpeg")||q.contains("jpg")||q.contains("png")||q.contains("gif")||q.contains("bmp")))
				{
				String url=hm.get("hrefload");
				if (url.startsWith("/")) url=App.EXHOST+url;
				addtohistory=false;
				addFileToViewed(hm);
				App.getInstance().imageviewUrl=url;
				App.getInstance().cuv=App.CurrentView.IMAGEVIEW;
				main.jumpToContentView(true);
				}
			}
		}
	// After a player was launched, the target page is added to history with its absolute href and
	// the current date and time.
	if (addtohistory)
		{
		if (App.getInstance().target!=null)
			{
			HashMap<String,String> him = new HashMap<String,String>();
			him.put("name", App.getInstance().target.getName());
			String href=App.getInstance().targethref;
			if (href.startsWith("/")) href=App.EXHOST+href;
			him.put("href", href);
			him.put("date", DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(System.currentTimeMillis()));
			App.getInstance().addHistory(him);
			}
		}
	}
};
/**
 * Records the file's absolute href in history under the name "isfileX" and ticks its check icon.
 */
public void addFileToViewed(HashMap<String,String> hm)
	{
		HashMap<String,String> fh = new HashMap<String,String>();
		fh.put("name", "isfileX");
		String href=hm.get("hrefload");
		if (href.startsWith("/")) href=App.EXHOST+href;
		fh.put("href", href);
		fh.put("date", DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(System.currentTimeMillis()));
		App.getInstance().addHistory(fh);
	updateFileViewed(hm);
	}
/**
 * Only the check view whose tag is this very map instance changes; an equal map from another build
 * would not match.
 */
public void updateFileViewed(HashMap<String,String> hm)
	{
	for (View v:checkViews)
		{
		if (v.getTag()==hm) ((ImageView)v).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.checkon));
		}
	}
/**
 * Toggles the viewed mark: a viewed file is removed from ds and the in-memory history with its
 * href made absolute, otherwise it is added.
 */
View.OnClickListener checkFileListener = new View.OnClickListener()
{
@Override
public void onClick(View v)
	{
	HashMap<String,String> hm = (HashMap<String, String>) v.getTag();
	String href=hm.get("hrefload");
	if (App.getInstance().thisFileIsViewed(href))
		{
		if (href.startsWith("/")) href=App.EXHOST+href;
		App.getInstance().ds.deleteHistory(href);
		App.getInstance().removeThisHistory(href);
		((ImageView)v.findViewById(R.id.checkforview)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.checkoff));
		}
	else addFileToViewed(hm);
	}
};
/**
 * Themes 0 and 3 use the light bookmark icons and themes 1 and 2 the dark ones; any other theme
 * keeps the current icon.
 */
public void checkBookm()
{
root.findViewById(R.id.imbokm).setVisibility(View.VISIBLE);
switch (App.getInstance().sp.getInt("THEME", 0))
{
case 0: if (App.getInstance().containsSoBookmark(App.getInstance().targethref)) ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmadded));
		else ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotadded));
		break;
case 1: if (App.getInstance().containsSoBookmark(App.getInstance().targethref)) ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmaddeddark));
		else ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotaddeddark));
		break;
case 2: if (App.getInstance().containsSoBookmark(App.getInstance().targethref)) ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmaddeddark));
		else ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotaddeddark));
		break;
case 3: if (App.getInstance().containsSoBookmark(App.getInstance().targethref)) ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmadded));
		else ((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotadded));
		break;
}
}
/**
 * Thumbnail view of one image row, with a flag recording whether its bitmap was already requested.
 */
class ThumbHolder
{
ImageView imageView;
/**
 * Set once the bitmap load starts, so later calls of updateThumbs() skip this row.
 */
boolean visible;
public ThumbHolder(ImageView iv)
	{
	imageView=iv;
	}
}
/**
 * Appends in row order; updateThumbs() relies on this order.
 */
public void newIVC(ImageView iv)
{
ivs.add(new ThumbHolder(iv));
}

/**
 * Reads the i-th map of targetfilethumbs at key i and loads that URL into the i-th ThumbHolder;
 * any exception, such as an index past ivs, ends the whole pass silently.
 */
public void updateThumbs()
{
try
	{
	if (App.getInstance().targetfilethumbs!=null)
		for (int i=0;i<App.getInstance().targetfilethumbs.size();i++)
			{
			HashMap<Integer,String> hm = App.getInstance().targetfilethumbs.get(i);
			if (hm.get(i)!=null)
				{
				if (!ivs.get(i).visible)
					{
					App.getInstance().im.loadBitmap(hm.get(i), ivs.get(i).imageView, -1, -1);
					ivs.get(i).imageView.setVisibility(View.VISIBLE);
					ivs.get(i).visible=true;
					}
				}
			}
	}
catch(Exception e){}
}
/**
 * Loads the item's image at the size updateTarget() set in the layout params; with no image file
 * the view stays invisible.
 */
public void updateImage()
{
if (App.getInstance().imagefilefortarget!=null)
	{
	ImageView iv = (ImageView) root.findViewById(R.id.targetimage);
	App.getInstance().im.loadBitmap(App.getInstance().imagefilefortarget, iv, iv.getLayoutParams().width, iv.getLayoutParams().height);
	iv.setVisibility(View.VISIBLE);
	}
}
}
