/*
 * Shows the bookmarks list and handles taps on it. makeList inflates one row per map in the shared
 * App bookmarks list, tagging each row with its map and its delete icon with its href, so that
 * goListener and deleteListener can find the entry again. Tapping a target-type bookmark loads
 * that single target; any other type fills a fresh RM_ElemInfo and requests its elements; both
 * then jump to the content view. The overlay menu is detached at start and re-added by showMenu,
 * and while it is shown hideAll makes the next tap, touch or back press only close it.
 */
package com.pelrafen.videox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrafen.videox.App.CurrentView;

import java.util.HashMap;

public class RM_Bokm_Screen extends RM_Screen {

	View root;
	RM_MainActivity main;
	LinearLayout linl;
	Spinner spinner;
	View menu;
	boolean isMenuVisible;
	/**
	 * Values stored under each bookmark's "type" key: "target" rows open a single target when
	 * tapped, and "cat" rows get a catalog label in makeList.
	 */
	public static final String CATALOGTYPE="cat",TARGETTYPE="target";
	
	/**
	 * Linear search of the in-memory list that returns the first map whose "href" equals the
	 * argument, or null if none does. equals is called on href, so it must not be null.
	 */
	public HashMap<String,String> getBookmarkByHref(String href) {
		for(HashMap<String,String> hm:App.getInstance().bookmarks) {
			if(href.equals(hm.get("href")))return hm;
		}
		return null;
	}
	
    /**
     * Returns true only when an open menu was just closed. Callers return early on true, so the
     * input that closed the menu does nothing else.
     */
    public boolean hideAll() {
    	boolean res=false;
        if(isMenuVisible) {
        	hideMenu();
        	res=true;	
        }
        return res;
    }
	
	OnClickListener deleteAllListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideAll();
    		// Nothing is deleted here; it only opens dialog 117, and clearAll does the wiping.
    		main.showDialog(117);
		}
	};
	
	OnClickListener deleteListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// If the menu was open, the first tap only closes it.
			if(hideAll())return;
			String href=(String) v.getTag();
			HashMap<String,String> hm=getBookmarkByHref(href);
			if(hm!=null){
				// The bookmark is removed from both the in-memory list and the data store, and
				// then every row is rebuilt rather than just the tapped one.
				App.getInstance().bookmarks.remove(hm);
				App.getInstance().ds.deleteBookmark(hm.get("href"));
				linl.removeAllViews();
				makeList(false);
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	OnClickListener goListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(hideAll())return;
			HashMap<String, String> hh=(HashMap<String, String>) v.getTag();
			// The row's tag is the whole bookmark map set in makeList, so the "type", "href" and
			// "name" values are all at hand.
			if(hh.get("type").equals(TARGETTYPE)){
				App.getInstance().targethref=hh.get("href");
				App.getInstance().targettitle=hh.get("name");
				// Starts loading the target and cancels exservice.currentEG if one is set, before
				// switching the view to TARGET.
				App.getInstance().exservice.getTarget(hh.get("href"));
				if(App.getInstance().exservice.currentEG!=null)
					App.getInstance().exservice.currentEG.cancel();
				App.getInstance().cuv=CurrentView.TARGET;
				main.jumpToContentView(true);
			}
			else {
				// A new RM_ElemInfo with scroll position 0 opens the list at the top. Clearing
				// searchparams and searchanimated makes this a plain browse and not a search.
				App.getInstance().curelement=new RM_ElemInfo();
				App.getInstance().curelement.elemtitle=hh.get("name");
				App.getInstance().curelement.bookmarkabletarget=true;
				App.getInstance().curelement.elemscroolpos=0;
				App.getInstance().curelement.elemhref=hh.get("href");
				App.getInstance().exservice.getElements(hh.get("href"),false);
				App.getInstance().cuv=CurrentView.LIST;
				App.getInstance().searchanimated=false;
				App.getInstance().searchparams=null;
				main.jumpToContentView(true);
			}
		}
	};
	
	/**
	 * Uses the same rm_hstr_down_bokm layout as the downloads screen and hides its download-only
	 * controls (count spinner, resume/stop, clear-all icon); here clear-all is reached through the
	 * menu.
	 */
	public RM_Bokm_Screen(RM_MainActivity m){
		main=m;
		root=App.getInstance().lInflater.inflate(R.layout.rm_hstr_down_bokm,m.root,false);
		root.findViewById(R.id.downspcount).setVisibility(View.GONE);
		root.findViewById(R.id.downresstop).setVisibility(View.GONE);
		root.findViewById(R.id.imclearall).setVisibility(View.GONE);
		((TextView)root.findViewById(R.id.frname)).setText(R.string.bookmarks);
		root.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAll();
			}
		});
		root.findViewById(R.id.imback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(hideAll())return;
				main.back();
			}
		});
		
		root.findViewById(R.id.immenu).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(hideAll())return;
				showMenu();
			}
		});
		
		linl=(LinearLayout)root.findViewById(R.id.downloadlinlayout);
		
		root.findViewById(R.id.menuclearall).setOnClickListener(deleteAllListener);
		
		((ScrollView)root.findViewById(R.id.scrollViewdhb)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// The touch is consumed when it only closes the menu. On finger up the scroll
				// offset is saved to App.bokmscroll, which makeList restores; returning false lets
				// the scroll itself go ahead.
				if(hideAll())return true;
				if((arg1.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP)
					App.getInstance().bokmscroll=((ScrollView)root.findViewById(R.id.scrollViewdhb)).getScrollY();
				return false;
			}

		});
		
		initRefreshSpinner();
		initMenu();
	}

	
	
	/**
	 * Makes the spinner's first onItemSelected call skip hideAll; every later call closes the menu
	 * first.
	 */
	boolean firstitem;
	
	private void initRefreshSpinner() {
		
		Spinner s=(Spinner)root.findViewById(R.id.spinnerlang);
		

		// The stored index, default 1, is both the spinner position and the index into
		// App.INTERVALS.
		int nd=App.getInstance().sp.getInt("INTERVAL",1);
		
		ArrayAdapter<String> sa=new ArrayAdapter<String>(main,android.R.layout.simple_spinner_item,App.getInstance().getResources().getStringArray(R.array.refreshitems));
		s.setAdapter(sa);
		s.setSelection(nd);
        s.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                try {
                    // Recolours the selected item's text by theme; 0 and 3 give black, 1
                    // near-white, 2 pale blue.
                    switch(App.getInstance().sp.getInt("THEME",0)){
                    case 0:
                    	((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(0x00,0x00,0x00));
                    	break;
                    case 1:
                    	((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(0xF9,0xF9,0xF9));
                    	break;
                    case 2:
                    	((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(0xCC,0xDD,0xFF));
                    	break;
                    case 3:
                    	((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(0x00,0x00,0x00));
                    	break;
                    }
                }
                catch(Exception e){}
                // A failed recolour does not keep the interval from being saved and set.
                try {
                    
                	if(!firstitem)firstitem=true;
                	else hideAll();
	                SharedPreferences.Editor e=App.getInstance().sp.edit();
	                e.putInt("INTERVAL",arg2);
	                e.commit();
	                AlarmManager alarm = (AlarmManager)main.getSystemService(Context.ALARM_SERVICE);
	                // Built with the same request code and intent each time, so cancel and
	                // setRepeating act on the alarm set earlier.
	                PendingIntent pialarm=PendingIntent.getBroadcast(App.getInstance(), 0, new Intent(NewFilesAlarmReciver.ACTION_REFRESH_FILES_ALARM),0);
	                //disable alarm
	                if(arg2==0){
	                	alarm.cancel(pialarm);
	                }
	                else {
	                	//set alarm
	                	long timeToRefresh = SystemClock.elapsedRealtime() +
                				App.INTERVALS[arg2];

	                	alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh,
                            App.INTERVALS[arg2], pialarm	);
	                	
	                }
                }
                catch(Exception e){}
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                //do nothing
            }

        }); 		
	}
	
	/**
	 * The menu is found while it is still in the layout, adjusted for theme 3, then detached and
	 * kept in the field. From then on, whether findViewById finds mainmenu is what showMenu and
	 * hideMenu test.
	 */
	public void initMenu(){
		menu=root.findViewById(R.id.mainmenu);

		if(App.getInstance().sp.getInt("THEME",0)==3){
			menu.findViewById(R.id.ls).setPadding(20, 20, 20, 20);
			menu.findViewById(R.id.imageView2).setVisibility(View.GONE);
		}

		((RelativeLayout)root).removeView(menu);
	}
	
	@Override
	public View getContent() {
		return root;
	}
	
	public void showMenu(){
		// Because of the tree-presence check, a second call cannot add the menu twice.
		if(root.findViewById(R.id.mainmenu)==null){
			isMenuVisible=true;
			((RelativeLayout)root).addView(menu);
			menu.setVisibility(View.VISIBLE);
			menu.startAnimation(AnimationUtils.loadAnimation(main, R.anim.menuin));
		}
	}
	
	
	public void hideMenu(){
		if(root.findViewById(R.id.mainmenu)!=null){
			// The fade-out is started just before the view is removed.
			menu.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphaout));
			((RelativeLayout)root).removeView(menu);
			isMenuVisible=false;
		}
	}
	
	/**
	 * Wipes the data store and then the in-memory list, and rebuilds, so the empty-list message
	 * appears.
	 */
	public void clearAll(){
		App.getInstance().ds.clearBookmark();
		App.getInstance().bookmarks.clear();
		linl.removeAllViews();
		makeList(false);
	}
	
	
	@Override
	public boolean backToClose() {
		return hideAll();
	}
	
	/**
	 * Rebuilds every row, newest first by walking the list from its end. Also cancels the new-files
	 * notification because the list is now in view.
	 */
	public void makeList(boolean animate){
		App.getInstance().nm.cancel(NewFileService.NOT_NEW_FILES_ID);
		linl.removeAllViews();

		// One Animation instance is shared by every row and by the empty-list message.
		Animation ani=AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);
		
		if(!App.getInstance().bookmarks.isEmpty()){
			for(int i=App.getInstance().bookmarks.size()-1;i>=0;i--){
				HashMap<String, String> hm=App.getInstance().bookmarks.get(i);
				View v=App.getInstance().lInflater.inflate(R.layout.rm_bom_hstr_item,linl,false);

				if(App.getInstance().sp.getInt("THEME",0)==3){
					v.findViewById(R.id.bkmhstlinl).setPadding(25, 25, 25, 25);
					((LinearLayout.LayoutParams)v.getLayoutParams()).bottomMargin=-10;
					((LinearLayout.LayoutParams)v.getLayoutParams()).topMargin=-10;
					((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin=-10;
					((LinearLayout.LayoutParams)v.getLayoutParams()).rightMargin=-10;
				}
				
				// "new" holds a count as a string. "0" makes the label INVISIBLE, keeping its
				// space; for example, "3" shows the addednewfile text followed by " 3".
				String newfiles = hm.get("new");
				if (!newfiles.equals("0")) {
					v.findViewById(R.id.bkmnewfiles).setVisibility(
							View.VISIBLE);
					((TextView) v.findViewById(R.id.bkmnewfiles))
							.setText(App.getInstance().getString(
									R.string.addednewfile)
									+ " " + newfiles);
				} else {
					v.findViewById(R.id.bkmnewfiles).setVisibility(
							View.INVISIBLE);
				}

				// Catalog rows replace that label with the catalog text and always show it,
				// whatever the count.
				if(hm.get("type").equals(CATALOGTYPE)){
					((TextView) v.findViewById(R.id.bkmnewfiles))
							.setText(R.string.catalog);
					v.findViewById(R.id.bkmnewfiles).setVisibility(
							View.VISIBLE);
				}
				
				
				v.findViewById(R.id.bkmnamedeleteim).setTag(hm.get("href"));
				v.findViewById(R.id.bkmnamedeleteim).setOnClickListener(deleteListener);
				v.findViewById(R.id.bkmhstlinl).setTag(hm);
				v.findViewById(R.id.bkmhstlinl).setOnClickListener(goListener);
				((TextView)v.findViewById(R.id.bkmitemnametv)).setText(hm.get("name"));
				linl.addView(v);
				if(animate)v.startAnimation(ani);
				root.findViewById(R.id.downloadtextviewaddinfo).setVisibility(View.GONE);
			}
				
		}
		else {
			((TextView)root.findViewById(R.id.downloadtextviewaddinfo)).setText(App.getInstance().getString(R.string.nobookmarks));
			root.findViewById(R.id.downloadtextviewaddinfo).setVisibility(View.VISIBLE);
			root.findViewById(R.id.downloadtextviewaddinfo).startAnimation(ani);
		}
		
		
		
		((ScrollView)root.findViewById(R.id.scrollViewdhb)).post(new Runnable() {
			
			// Runs after the rows are laid out, so scrolling to the saved bokmscroll offset has
			// content to move over; any failure is ignored.
			@Override
			public void run() {
				try{((ScrollView)root.findViewById(R.id.scrollViewdhb)).scrollTo(0, App.getInstance().bokmscroll);}catch (Exception e) {}
			}
		});
	
	
	}
	
}
