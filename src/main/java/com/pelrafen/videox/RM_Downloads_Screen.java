/*
 * Shows the download list and its controls, all driven by App.DS. makeList first unbinds old rows
 * with deinit, then builds the rows newest first; each row is bound to its DownloadItem through a
 * DownloadItemView and gets a more button whose tag carries the item. Clear, remove and
 * delete-with-file each run deinit, change DS, and rebuild the list. A spinner stores NUMDOWNS
 * from 0 to 10, and the resume/stop button toggles DS and swaps its icon by theme.
 */
package com.pelrafen.videox;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class RM_Downloads_Screen extends RM_Screen {

	View root;
	RM_MainActivity main;
	LinearLayout linl;
	Spinner spinner;
	View menu;
	boolean isMenuVisible;
	boolean firstitem;
	ImageView bresstop;
	
	
	/**
	 * Stores the tapped item in MAIN.mCallerPos so the menu handlers know their target. Below
	 * Honeycomb the registered context menu is shown, otherwise a popup; nothing happens when MAIN
	 * is null.
	 */
	OnClickListener moreListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(App.getInstance().MAIN!=null){
				App.getInstance().MAIN.mCallerPos=(DownloadItem)v.getTag();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					v.showContextMenu();
				} else {
					App.getInstance().MAIN.showPopupMenu(v);
				}
			}
		}
	};
	
	OnClickListener clearAllListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
    		// Only opens dialog 111; clearAll does the actual clearing.
    		main.showDialog(111);
		}
	};
	
	/**
	 * Shares the bookmarks layout; the overlay menu and its button are hidden here.
	 */
	public RM_Downloads_Screen(RM_MainActivity m){
		main=m;
		root=App.getInstance().lInflater.inflate(R.layout.rm_hstr_down_bokm,m.root,false);
		root.findViewById(R.id.mainmenu).setVisibility(View.GONE);
		root.findViewById(R.id.immenu).setVisibility(View.GONE);
		
		((TextView)root.findViewById(R.id.frname)).setText(R.string.downloads);
		
		bresstop=(ImageView) root.findViewById(R.id.downresstop);
		bresstop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When userstop is set the tap resumes, otherwise it stops; the icon is refreshed
				// afterwards.
				if(App.getInstance().DS.userstop){
					App.getInstance().DS.resumeDownload();
				}
				else App.getInstance().DS.stopDownload();
				checkResStopButtons();
			}
		});
		
		
		root.findViewById(R.id.imback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				main.back();
			}
		});
		spinner=(Spinner)root.findViewById(R.id.downspcount);
		((ScrollView)root.findViewById(R.id.scrollViewdhb)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// On finger up the scroll offset is saved to App.downscroll for makeList to
				// restore; returning false leaves scrolling unaffected.
				if((arg1.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP)
					App.getInstance().downscroll=((ScrollView)root.findViewById(R.id.scrollViewdhb)).getScrollY();
				return false;
			}
		});
		
		// Items are "0" to "10". selp starts at 2 and takes the stored value only if it lies in
		// that range; for example, a stored 15 shows 2.
		ArrayList<String> ip=new ArrayList<String>();
		int selp=2;
		int nd=App.getInstance().sp.getInt("NUMDOWNS", 2);
		for(int i=0;i<11;i++){
			if(nd==i)selp=i;
			ip.add(String.valueOf(i));
		}
		ArrayAdapter<String> sa=new ArrayAdapter<String>(main,android.R.layout.simple_spinner_item,ip);
		
		spinner.setAdapter(sa);
		spinner.setSelection(selp);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                try {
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
                // Each item's text equals its position, so the number parsed back is the selected
                // count.
                int i=Integer.parseInt(ip.get(arg2));
                SharedPreferences.Editor e=App.getInstance().sp.edit();
                e.putInt("NUMDOWNS",i);
                e.commit();	                
                // The new value is committed before DS.fillNumDownloads is called.
                App.getInstance().DS.fillNumDownloads();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                //do nothing
            }

        });        
		
		linl=(LinearLayout)root.findViewById(R.id.downloadlinlayout);
		
		root.findViewById(R.id.imclearall).setOnClickListener(clearAllListener);
	}
	
	public void clearAll(){
		// Any exception ends the sequence and is ignored, so a failure in DS.clearAll leaves the
		// rows as they were.
		try {
			App.getInstance().DS.clearAll();
			deinit();
			makeList(false);
		}
		catch(Exception e){}
	}
	
	public void menuclear(DownloadItem di){
		deinit();
		App.getInstance().DS.removeThis(di);
		makeList(false);
	}
	
	/**
	 * The row view is removed first, then the file is deleted if it exists, before the item is
	 * dropped from DS and the list is rebuilt.
	 */
	public void menudelwithfile(DownloadItem di){
		linl.removeView(di.getBindview().bindView);
		File f=new File(di.getFilename());
		if(f.exists())f.delete();
		deinit();
		App.getInstance().DS.removeThis(di);
		makeList(false);
	}
	
	/**
	 * Shows the play icon while the user has stopped downloads and pause otherwise; themes 1 and 2
	 * use the dark variants, and 0 and 3 the plain ones.
	 */
	public void checkResStopButtons(){
        switch(App.getInstance().sp.getInt("THEME",0)){
        case 0:
		    if(App.getInstance().DS.userstop)bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iplay));
		    else bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ipause));
		    break;
        case 1:
		    if(App.getInstance().DS.userstop)bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iplaydark));
		    else bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ipausedark));
		    break;
        case 2:
		    if(App.getInstance().DS.userstop)bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iplaydark));
		    else bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ipausedark));
		    break;
        case 3:
		    if(App.getInstance().DS.userstop)bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.iplay));
		    else bresstop.setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ipause));
		    break;
        }
	}
	
	/**
	 * Clears every item's row binding before the rows are removed, so no item keeps a view that is
	 * no longer shown. It also replaces a null list with an empty one.
	 */
	public void deinit() {
		if(App.getInstance().DS!=null){
			if(App.getInstance().DS.downloads==null) App.getInstance().DS.downloads=new ArrayList<DownloadItem>();
			for(DownloadItem item: App.getInstance().DS.downloads){item.setBindview(null);}
			linl.removeAllViews();
		}
	}
	
	public void makeList(boolean animated){
		deinit();
		
		if(App.getInstance().DS.downloads==null) App.getInstance().DS.downloads=new ArrayList<DownloadItem>();
		
		Animation ani=AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);
		
		root.findViewById(R.id.downloadtextviewaddinfo).setVisibility(View.GONE);
			// Walks from the end so the newest item is on top.
			for(int i=App.getInstance().DS.downloads.size()-1;i>=0;i--){
				DownloadItem di=App.getInstance().DS.downloads.get(i);
				View v=App.getInstance().lInflater.inflate(R.layout.downloaditem,linl,false);

				if(App.getInstance().sp.getInt("THEME",0)==3){
					v.setPadding(25, 25, 25, 25);
			    	((LinearLayout.LayoutParams)v.getLayoutParams()).bottomMargin=-5;
			    	((LinearLayout.LayoutParams)v.getLayoutParams()).topMargin=-5;
			    	((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin=-5;
			    	((LinearLayout.LayoutParams)v.getLayoutParams()).rightMargin=-5;
				}
				v.findViewById(R.id.downmore).setTag(di);
				v.findViewById(R.id.downmore).setOnClickListener(moreListener);
				// Registering is needed for showContextMenu in moreListener on older versions.
				main.registerForContextMenu(v.findViewById(R.id.downmore));
				
				if(animated)
				v.startAnimation(ani);

				
				linl.addView(v);
				// Binds the item to its row; the created object is not kept here.
				new DownloadItemView(di, v);
			}
		if(App.getInstance().DS.downloads.isEmpty()){
			root.findViewById(R.id.downloadtextviewaddinfo).setVisibility(View.VISIBLE);
			((TextView)root.findViewById(R.id.downloadtextviewaddinfo)).setText(App.getInstance().getString(R.string.nodownloads));
			root.findViewById(R.id.downloadtextviewaddinfo).startAnimation(ani);
		}
		((ScrollView)root.findViewById(R.id.scrollViewdhb)).post(new Runnable() {
			
			@Override
			public void run() {
				// Deferred until after layout, so scrolling to the saved downscroll offset has
				// content to move over; any failure is ignored.
				try{((ScrollView)root.findViewById(R.id.scrollViewdhb)).scrollTo(0, App.getInstance().downscroll);}catch (Exception e) {}
			}
		});		
	}

	@Override
	public View getContent() {
		return root;
	}

	@Override
	public boolean backToClose() {
		return false;
	}
	
	
}
