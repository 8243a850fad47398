/*
 * Hosts the app's screens inside one FrameLayout and routes between them through the shared App
 * singleton: App.cuv picks which screen jumpToContentView mounts, and App.prevScreens serves as a
 * back stack that back() pops before falling back to a double-press exit. onCreate applies the
 * saved theme before inflating the layout, then picks the first screen from the launching intent's
 * extras. The activity also places banner and interstitial ads, and builds the pending App message
 * dialog and several confirmation dialogs by id. It offers play, remove and delete actions for a
 * download item through a popup menu or a context menu.
 */
package com.pelrafen.videox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.io.File;

public class RM_MainActivity extends Activity{
	
	/**
	 * Menu item ids shared by the popup and context menus; onContextItemSelected switches on them
	 * to act on the chosen download.
	 */
	public static final int CM_CLEAR=8;
	public static final int CM_DELETEWITHFILE=9;
	public static final int CM_PLAY=10;
	public static final int CM_CANCEL=11;
	
	/**
	 * Each screen object is created the first time its view is shown and then reused, so its state
	 * survives switching between views.
	 */
	public  RM_MainScreen s_main;
	public  RM_ParitionsElement_Screen s_list;
	public  RM_Responses_Screen s_res;
	public  RM_History_Screen s_hstr;
	public  RM_Bokm_Screen s_bokm;
	public  RM_Downloads_Screen s_down;
	public  RM_ViewImage s_im;
	public  RM_Target_Screen s_target;  
	
	/**
	 * Container that jumpToContentView empties and refills with the current screen's content view.
	 */
	public  FrameLayout root;
	
	/**
	 * Download item the next menu choice acts on; onContextItemSelected reads it and then resets
	 * it to null, so it must be set before a choice is handled.
	 */
	public DownloadItem mCallerPos;
	
	
	/**
	 * Pending interstitial; set to null after it is shown or after too many not-ready checks, so
	 * the next showInterStitials call requests a new one.
	 */
	private InterstitialAd interstitial;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// PopupMenu exists only from Honeycomb on, so the listener is built only there; it
		// forwards popup choices to onContextItemSelected, so both menus share one handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			micl=new PopupMenu.OnMenuItemClickListener() 
			{

				public boolean onMenuItemClick(MenuItem item) 
				{
					onContextItemSelected(item);
					return false;
				}
			};
		}
		
		
		App.getInstance().isActive=true;
		
		// Starts NewFileService unless App's isAlarmed flag is set.
		if(!App.getInstance().isAlarmed)
		{
			Intent in=new Intent(App.getInstance(),NewFileService.class);
			startService(in);
		}
		
		// TK1 defaults to true, so the first run writes TK1=false and THEME=0 once; later runs
		// keep whatever THEME was stored.
		if(App.getInstance().sp.getBoolean("TK1", true))
		{
			SharedPreferences.Editor e=App.getInstance().sp.edit();
			e.putBoolean("TK1", false);
			e.putInt("THEME", 0);
			e.commit();
		} 
		
		// setTheme has to run before setContentView to affect the inflated views; a THEME value
		// outside 0..3 leaves the theme unchanged.
		switch(App.getInstance().sp.getInt("THEME", 0))
		{
			case 0:
				setTheme(R.style.EXWhite);
				break;
			case 1:
				setTheme(R.style.EXDark);
				break;
			case 2:
				setTheme(R.style.EXBlu);
				break;
			case 3:
				setTheme(R.style.EXWhiteSoft);
				break;	
		}
		setContentView(R.layout.rm_main);
		// Shares this activity's inflater through App.
		App.getInstance().lInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    root=(FrameLayout) findViewById(R.id.root);
	    
	    // Opening the activity cancels the notification posted under
	    // NewFileService.NOT_NEW_FILES_ID.
	    App.getInstance().nm.cancel(NewFileService.NOT_NEW_FILES_ID);
	    
	    boolean nf=getIntent().getBooleanExtra("newfiles", false);
	    boolean b=getIntent().getBooleanExtra("not", false);
	    
	    // When launched with either extra, an older instance recorded in prevma is finished so it
	    // does not stay behind this one.
	    if((nf || b) && App.getInstance().prevma!=null && !App.getInstance().prevma.equals(this))
	    	App.getInstance().prevma.finish();
	    
	    // newfiles shows bookmarks and pushes it; not shows downloads, pushing only if downloads
	    // isn't already current so it is not stacked twice; otherwise the saved cuv is shown
	    // without touching the stack.
	    if(nf)
	    {	
	    	App.getInstance().cuv=App.CurrentView.BOOKMARKS;
	    	jumpToContentView(true);
	    }
	    else if(b)
	    {	
	    	if(App.getInstance().cuv != App.CurrentView.DOWNLOADS)
	    	{
	    		App.getInstance().cuv=App.CurrentView.DOWNLOADS;
		    	jumpToContentView(true);
	    	} else
	    		jumpToContentView(false);
	    } else
	    	jumpToContentView(false);
	    
	};
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// MAIN is set here and cleared in onStop, so it is non-null only while this activity is
		// started; prevma keeps the last started instance even after it stops.
		App.getInstance().MAIN = this;
		App.getInstance().prevma=this;
		
		initAds();
	}
	
	/**
	 * Keeps initAds from adding a second banner when onStart runs again.
	 */
	boolean isAdInited;
	
	public void initAds()
	{
		if(isAdInited) return;
		
		// The banner is added only when App's tm reports easy ads visible and the app not
		// disabled; its unit id comes from preference EAI. A failure leaves isAdInited false, so
		// the next onStart tries again.
		if(App.getInstance().tm.isEasyAdsVisible() && !App.getInstance().tm.isAppDisabled())
		{
			try
    		{
				AdView ad = new AdView(this, AdSize.SMART_BANNER, App.getInstance().sp.getString("EAI", ""));
			
				AdRequest adRequest = new AdRequest();
				ad.loadAd(adRequest);
				
				FrameLayout frame=(FrameLayout)findViewById(R.id.framead);
				frame.addView(ad);
				
				isAdInited=true;
				
    		}catch(Exception e){}
		}
	}
	
	/**
	 * Collapses the whole ad frame; any exception is ignored.
	 */
	public void hideAd()
	{
		try
		{
			FrameLayout frame=(FrameLayout)findViewById(R.id.framead);
			frame.setVisibility(View.GONE);
		}catch(Exception e){}
	}
	
	
	
	/**
	 * Starts loading an interstitial whose unit id comes from preference IAI; showInterStitials
	 * shows it once it reports ready.
	 */
	public void initInterStitialsAds()
	{
		if(App.getInstance().tm.isInterstitialsAdsVisible())
		{
			try
    		{
				interstitial= new InterstitialAd(this, App.getInstance().sp.getString("IAI", "")); 
				AdRequest adRequest = new AdRequest();
	    		interstitial.loadAd(adRequest);
    		}catch(Exception e){}
		}
	}
	/**
	 * Counts showInterStitials calls that found the ad not ready, since the last reset.
	 */
	int nr=0;
	
	/**
	 * Each call shows the ad if it is ready and otherwise counts a miss. When nr reaches 11 (11 >
	 * 10), the ad is dropped and nr returns to 0. Both showing and giving up store the current
	 * time under IVST.
	 */
	public void showInterStitials()
	{
		try
		{
			if(interstitial==null)
			{
				initInterStitialsAds();
			}
			if(interstitial.isReady())
			{
				interstitial.show();
				// Dropping the shown ad makes the next call request a new one.
				interstitial=null;
				SharedPreferences.Editor ee=App.getInstance().sp.edit();
				ee.putLong("IVST", System.currentTimeMillis());
				ee.commit();
			}
			else nr++;
			
			if(nr>10)
			{
				nr=0;
				interstitial=null;
				SharedPreferences.Editor ee=App.getInstance().sp.edit();
				ee.putLong("IVST", System.currentTimeMillis());
				ee.commit();
			}
			
		}catch(Exception e){}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Clears MAIN only if it still points here, because a newer instance's onStart may already
		// have replaced it.
		if (this.equals(App.getInstance().MAIN))
			App.getInstance().MAIN = null;
		
		// Stops the target screen's work when the activity is no longer visible.
		if(s_target!=null)
			s_target.stopScreen();
		
	}
	
	/**
	 * Swaps root's child for the screen chosen by App.cuv, building it on first use and refreshing
	 * it (check, makeList or loadImage) each time. addtostack pushes the view onto prevScreens;
	 * back() and home() pass false because they manage the stack themselves.
	 */
	public void jumpToContentView(boolean addtostack)
	{
		root.removeAllViews();
		// Leaving the target view stops that screen, as onStop does.
		if(App.getInstance().cuv!=App.CurrentView.TARGET && s_target!=null)
			s_target.stopScreen();
		switch (App.getInstance().cuv) 
		{
			case MAIN:
				if(s_main==null)
					s_main = new RM_MainScreen(this);
				s_main.deleteMenu();
				App.getInstance().curscreen=s_main;
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.MAIN);
				root.addView(s_main.getContent());
				break;
			
			case LIST:
				if(s_list==null)
					s_list = new RM_ParitionsElement_Screen(this);
				
				App.getInstance().curscreen=s_list;
				s_list.check(true);
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.LIST);
				root.addView(s_list.getContent());
				break;
				
			case RESPONSES:
				if(s_res==null)
					s_res = new RM_Responses_Screen(this);
				App.getInstance().curscreen=s_res;
				s_res.check();
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.RESPONSES);
				root.addView(s_res.getContent());
				break;
				
			case TARGET:
				if(s_target==null)
					s_target=new RM_Target_Screen(this);
				App.getInstance().curscreen=s_target;
				s_target.check();
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.TARGET);
				root.addView(s_target.getContent());
				break;
				
			case HISTORY:
				if(s_hstr==null)
					s_hstr=new RM_History_Screen(this);
				App.getInstance().curscreen=s_hstr;
				s_hstr.makeList(true);
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.HISTORY);
				root.addView(s_hstr.getContent());
				break;
				
			case BOOKMARKS:
				if(s_bokm==null)
					s_bokm=new RM_Bokm_Screen(this);
				App.getInstance().curscreen=s_bokm;
				s_bokm.makeList(true);
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.BOOKMARKS);
				root.addView(s_bokm.getContent());
				break;
				
			case DOWNLOADS:
				if(s_down==null)
					s_down=new RM_Downloads_Screen(this);
				App.getInstance().curscreen=s_down;
				s_down.makeList(true);
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.DOWNLOADS);
				root.addView(s_down.getContent());
				break;
				
			case IMAGEVIEW:
				if(s_im==null)
					s_im=new RM_ViewImage(this);
				App.getInstance().curscreen=s_im;
				s_im.loadImage();
				if(addtostack)
					App.getInstance().prevScreens.add(App.CurrentView.IMAGEVIEW);
				root.addView(s_im.getContent());
				break;
				
				
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed when back() handles it; otherwise the key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(back()) return true;
		
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// For request code 333, an OK result calls startDownload on the target screen, if that
		// screen exists.
		if(requestCode==333 && resultCode==Activity.RESULT_OK && s_target!=null)
		{
			s_target.startDownload();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The current screen may consume back itself. Otherwise the top of prevScreens (the view being
	 * left) is popped and the new top, or MAIN when the stack is empty, is shown; e.g. [LIST,
	 * TARGET] pops TARGET and shows LIST. With an empty stack, the first press shows a toast and a
	 * second press within 1500 ms calls App.exit(false).
	 */
	public boolean back()
	{
		if(App.getInstance().curscreen!=null && App.getInstance().curscreen.backToClose())
			return true;
		else if(!App.getInstance().prevScreens.isEmpty())
		{
			App.CurrentView c=App.getInstance().prevScreens.remove(App.getInstance().prevScreens.size()-1);
			// Calls deinit on the downloads screen when downloads is the view being left.
			if(c==App.CurrentView.DOWNLOADS && s_down!=null)
			{
				s_down.deinit();
			}
			if(App.getInstance().prevScreens.isEmpty())
			App.getInstance().cuv=App.CurrentView.MAIN;
			else 
			App.getInstance().cuv=App.getInstance().prevScreens.get(App.getInstance().prevScreens.size()-1);
			
			jumpToContentView(false);
			return true;
		} 
		else 
		{
			// lastback starts at 0, so the first press in a session always takes the toast branch.
			if(System.currentTimeMillis()-lastback>1500)
			{
				App.getInstance().showToast(
						App.getInstance().getString(R.string.retryforexit));
				lastback=System.currentTimeMillis();
				return true;
			} else 
			{
				App.getInstance().exit(false);
				// Returning false lets onKeyDown pass the key on to the default handling.
				return false;
			}
		}
	}
	
	long lastback;
	
	/**
	 * Resets navigation: empties the back stack, each saved RM_ElemInfo's elements and the
	 * prevelementsinfo list, then shows MAIN.
	 */
	public void home()
	{
		App.getInstance().prevScreens.clear();
		for (RM_ElemInfo al : App.getInstance().prevelementsinfo)
		{
			al.elements.clear();
		}
		App.getInstance().prevelementsinfo.clear();
		App.getInstance().cuv=App.CurrentView.MAIN;
		jumpToContentView(false);
	}
	
	/**
	 * Assigned in onCreate only on Honeycomb and later.
	 */
	private PopupMenu.OnMenuItemClickListener micl;
	
	/**
	 * Every id without its own case shows the pending App message. Showing it counts a view, saves
	 * the time, and writes "MSGST". Message types T_DEFAULT to T_DISABLE choose the
	 * button set.
	 */
	protected Dialog onCreateDialog(int id) 
	{
		// Because dialogs come from onCreateDialog, the activity keeps each built dialog by id and
		// reuses it on later showDialog calls for that id.
		AlertDialog dialog = null;
		switch (id) 
		{
			default:
				
				Msg m=App.getInstance().message;
				
				long time = System.currentTimeMillis();
				m.incR();
				m.save(time, true);
				SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(
					App.getInstance()).edit();
				e.putLong("MSGST", time);
				e.commit();
				
				// Built on prevma, the last started instance, rather than on this.
				AlertDialog.Builder ab = new AlertDialog.Builder(
				App.getInstance().prevma);
				
				ab.setMessage(m.getText());
				
				// Each matching type adds its buttons; a type that matches none of these checks
				// gets a dialog with no buttons.
				if(m.getType()==Msg.T_UPDATE)
				setUpdateClickListener(ab, m);
				
				if(m.getType()==Msg.T_DISABLE)
					setDisableClickListener(ab, m);
				
				if(m.getType()==Msg.T_RATE)
					setRateClickListener(ab, m);
				
				if(m.getType()==Msg.T_VIEW)
					setViewClickListener(ab, m);
				
				if(m.getType()==Msg.T_DEFAULT)
					setDefaultClickListener(ab, m);
					
				dialog = ab.create();
				break;
				
			// Dialog whose single button has no listener, so it only closes the dialog.
			case 165:
				
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.textdonat);
				ad.setPositiveButton(App.getInstance().getString(R.string.yes),
						null);
				
				dialog = ad.create();
				break;
				
			// Dialogs 111, 118 and 117 confirm clearing through s_down, s_hstr and s_bokm; any
			// exception from the clear is swallowed.
			case 111:
				
				ad = new AlertDialog.Builder(this);
				ad.setTitle(" ");
				ad.setMessage(App.getInstance().getString(R.string.cleardownlist));
				ad.setCancelable(true);
				ad.setNegativeButton(App.getInstance().getString(R.string.no), null);
				ad.setPositiveButton(App.getInstance().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									s_down.clearAll();
								} catch (Exception e) {
								}
							}
						});
				
				dialog = ad.create();
				break;
				
			// Confirming calls App.exit(true), while the double-back path passes false.
			case 114:
				
				ad = new AlertDialog.Builder(this);
				ad.setTitle(" ");
				ad.setMessage(App.getInstance().getString(R.string.exit));
				ad.setCancelable(true);
				ad.setNegativeButton(App.getInstance().getString(R.string.no), null);
				ad.setPositiveButton(App.getInstance().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									App.getInstance().exit(true);
								} catch (Exception e) {
								}
							}
						});
				
				dialog = ad.create();
				break;
				
			// The positive button opens a market details link; if starting it throws, the
			// exception is swallowed.
			case 543:
				ad = new AlertDialog.Builder(this);
				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.mxp);
				ad.setCancelable(true);
				ad.setNegativeButton(App.getInstance().getString(R.string.mxok), null);
				ad.setPositiveButton(App.getInstance().getString(R.string.mxmarket),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
								} catch (Exception e) {
								}
							}
						});
				dialog = ad.create();
				break;
			
			case 118:
				ad = new AlertDialog.Builder(this);
				ad.setTitle(" ");
				ad.setMessage(App.getInstance().getString(R.string.clearallhstr));
				ad.setCancelable(true);
				ad.setNegativeButton(App.getInstance().getString(R.string.no), null);
				ad.setPositiveButton(App.getInstance().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									s_hstr.clearAll();
								} catch (Exception e) {
								}
							}
						});
				
				dialog = ad.create();
				break;
				
			case 117:
				ad = new AlertDialog.Builder(this);
				ad.setTitle(" ");
				ad.setMessage(App.getInstance().getString(R.string.clearbkmlist));
				ad.setCancelable(true);
				ad.setNegativeButton(App.getInstance().getString(R.string.no), null);
				ad.setPositiveButton(App.getInstance().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									s_bokm.clearAll();
								} catch (Exception e) {
								}
							}
						});
				
				dialog = ad.create();
				break;
		}
		return dialog;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showPopupMenu(View v) 
	{
		// Popup choices go to micl, which forwards them to onContextItemSelected, so mCallerPos
		// must be set before the popup is shown.
		PopupMenu pm=new PopupMenu(this, v);
		pm.setOnMenuItemClickListener(micl);
		createPopupMenu(pm.getMenu());
		pm.show();
	}
	
	/**
	 * Builds the menu for mCallerPos: CM_PLAY with cmplay text for a media type whose existing
	 * file exceeds 150000 bytes, CM_PLAY with cmshow text for other existing files with status
	 * DONE, then CM_CLEAR, then CM_DELETEWITHFILE if the file exists. Example: an existing
	 * 100000-byte mp4 gets only clear and delete.
	 */
	private void createPopupMenu(Menu menu) 
	{
		 
		 try
		 {
			 File f=new File(mCallerPos.getFilename());
		 
			 String type=mCallerPos.getType();
			 if(f.exists())
			 {
				 // Substring checks, so any type containing one of these words counts as media;
				 // e.g. video/mp4 matches both video and mp4.
				 if(type.contains("video") ||
					type.contains("avi") ||
					type.contains("mpeg") ||
					type.contains("mpg") ||
					type.contains("mp4") ||
					type.contains("flv") ||
					type.contains("mp3") ||
					type.contains("m2ts") ||
					type.contains("matroska") ||
					type.contains("wav") ||
					type.contains("wmv") ||
					type.contains("aac") ||
					type.contains("mov") ||
					type.contains("vob"))
				 {
					 // Media files of 150000 bytes or less get no play item and do not fall
					 // through to the show item.
					 if(f.length()>150000)
					 menu.add(Menu.NONE, CM_PLAY, Menu.NONE, App.getInstance().getString(R.string.cmplay));
				 }
				 else if(mCallerPos.getStatus()==DownloadItem.Status.DONE)
					 menu.add(Menu.NONE, CM_PLAY, Menu.NONE, App.getInstance().getString(R.string.cmshow));
			 }
		 
		 	// Order values 1 and 2 place clear before delete; play uses Menu.NONE (0), so it sorts
		 	// first.
		 	menu.add(Menu.NONE, CM_CLEAR, 1, App.getInstance().getString(R.string.cmdeletefromlist));
		 	if(f.exists())
		 		menu.add(Menu.NONE, CM_DELETEWITHFILE, 2, App.getInstance().getString(R.string.cmdeletefile));
		 
		 }catch(Exception e){}
	}
	
	
	
	/**
	 * Applies the same item rules as createPopupMenu, but reads the item from the view's tag and
	 * sets its title as the menu header.
	 */
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
	{ 
	
		try
		{
			DownloadItem di=(DownloadItem)v.getTag();
			String name=di.getTitle();
			// Example: a 55-character title shows only its first 40 characters.
			if(name.length()>40) name=name.substring(0, 40);
			menu.setHeaderTitle(name);
		
			File f=new File(di.getFilename());
		 
			String type=di.getType();
			if(f.exists())
			{
				 if(type.contains("video") ||
						 type.contains("avi") ||
						 type.contains("mpeg") ||
						 type.contains("mpg") ||
						 type.contains("mp4") ||
						 type.contains("flv") ||
						 type.contains("mp3") ||
						 type.contains("m2ts") ||
						 type.contains("matroska") ||
						 type.contains("wav") ||
						 type.contains("wmv") ||
						 type.contains("aac") ||
						 type.contains("mov") ||
							type.contains("vob"))
				 {
					 if(f.length()>150000)
					 menu.add(Menu.NONE, CM_PLAY, Menu.NONE, App.getInstance().getString(R.string.cmplay));
				 }
				 else if(di.getStatus()==DownloadItem.Status.DONE)
					 menu.add(Menu.NONE, CM_PLAY, Menu.NONE, App.getInstance().getString(R.string.cmshow));
			 }
		 
			 menu.add(Menu.NONE, CM_CLEAR, 1, App.getInstance().getString(R.string.cmdeletefromlist));
			 if(f.exists())
				 menu.add(Menu.NONE, CM_DELETEWITHFILE, 2, App.getInstance().getString(R.string.cmdeletefile));
		 
		}catch(Exception e){}
	}
	
	/**
	 * Takes and clears mCallerPos first, so each choice consumes the item. Clear and delete go to
	 * the downloads screen; play sends an ACTION_VIEW intent for the file, with the item's type as
	 * the MIME type.
	 */
	public boolean onContextItemSelected(MenuItem item) 
	{
		try
		{
			DownloadItem di=mCallerPos;
			
			mCallerPos=null;
			switch(item.getItemId())
			{
				case CM_CLEAR:
					s_down.menuclear(di);
					break;
					
				case CM_DELETEWITHFILE:
						s_down.menudelwithfile(di);
					break;

				case CM_PLAY:
					
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(di.getFilename())), di.getType());
						startActivity(intent);
					
					break;
			}
			
		}catch(Exception e){}
		// Activity's default returns false here, so the choice is reported as not consumed.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * T_VIEW: yes runs the ok listener, later postpones the message.
	 */
	private void setViewClickListener(AlertDialog.Builder ab, Msg m) {
		ab.setPositiveButton(R.string.dlg_yes, getOkListener(m));
		ab.setNegativeButton(R.string.dlg_later, getLaterListener(m));
	}

	/**
	 * T_DEFAULT has a single ok button that runs the ok listener.
	 */
	private void setDefaultClickListener(AlertDialog.Builder ab, Msg m) {
		ab.setPositiveButton(R.string.dlg_ok, getOkListener(m));
	}

	/**
	 * T_UPDATE: cancel only closes the dialog, update runs the ok listener.
	 */
	private void setUpdateClickListener(AlertDialog.Builder ab, Msg m) {
		ab.setNegativeButton(R.string.dlg_cancel, null);
		ab.setPositiveButton(R.string.dlg_update, getOkListener(m));
	}

	/**
	 * Rate has three outcomes: later re-saves with the current time, while never and rate both
	 * call save(0, false).
	 */
	private void setRateClickListener(AlertDialog.Builder ab, Msg m) {
		ab.setNeutralButton(R.string.dlg_later, getLaterListener(m));
		ab.setNegativeButton(R.string.dlg_never, getNeverListener(m));
		ab.setPositiveButton(R.string.dlg_rate, getOkListener(m));
	}

	/**
	 * T_DISABLE offers no way out but the update button.
	 */
	private void setDisableClickListener(AlertDialog.Builder ab, Msg m) {
		ab.setPositiveButton(R.string.dlg_update, getOkListener(m));
	}

	/**
	 * Confirming marks the message as done with save(0, false). Subtype ST_BROWSER opens its link;
	 * ST_FILE opens UpdateActivity with the message id. These launch through App's MAIN, so they fail
	 * silently if MAIN is null.
	 */
	private DialogInterface.OnClickListener getOkListener(final Msg m) {
		return new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				try {
					m.save(0, false);
					// Subtypes other than ST_BROWSER and ST_FILE only save.
					switch (m.getSubtype()) {
					// GO TO LINK
					case Msg.ST_BROWSER:
						App.getInstance().MAIN
							.startActivity(
									new Intent( Intent.ACTION_VIEW, Uri.parse(m.getHref())));
						break;

					case Msg.ST_FILE:

						Intent intent = new Intent(App.getInstance().MAIN,
								UpdateActivity.class);
						intent.putExtra("mid", m.getMid());
						App.getInstance().MAIN.startActivity(intent);

						break;
					}
				} catch (Exception e) {
				}
			}
		};
	}

	/**
	 * Later calls save with the current time and true, the same call onCreateDialog makes when it
	 * shows the message.
	 */
	private DialogInterface.OnClickListener getLaterListener(final Msg m) {
		return new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				try {
					m.save(System.currentTimeMillis(), true);
				} catch (Exception e) {
				}
			}
		};
	}

	/**
	 * Never stores the same state as confirming, without opening anything.
	 */
	private DialogInterface.OnClickListener getNeverListener(final Msg m) {
		return new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				try {
					m.save(0, false);
				} catch (Exception e) {
				}
			}
		};
	}
	
	
	
}
