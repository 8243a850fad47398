/*
 * Builds the start screen from one layout: a list of partitions held in the App singleton, a
 * language spinner, a theme spinner and a menu that slides in and out. Tapping a partition fills
 * App.curelement, asks exservice for that partition's elements and jumps to the content view. Menu
 * entries and toolbar buttons instead set App.cuv and jump. check() shows a progress bar, an error
 * text or the list, depending on App.paritions and App.badparitions at the moment it is called.
 * When the menu is open, a toolbar click, a row touch or a back press first closes it through
 * hideAll(), and that input then does nothing else.
 */
package com.pelrafen.videox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class RM_MainScreen extends RM_Screen {

	
	RM_MainActivity main;
	RM_MainScreen THIS;
	
	View root;
	ListView lv;
	View header;
	Spinner spinner;
	View menu;
	
	/**
	 * Set by the first selection callback of the language spinner, which the spinner delivers on
	 * its first layout, so only later selections close the menu.
	 */
	boolean	firstitems;
	/**
	 * True from showMenu until hideMenu, deleteMenu or a menu entry click clears it; hideAll
	 * relies on it.
	 */
	boolean																		isMenuVisible;
	/**
	 * Width of root from the last layout pass; lastWidth keeps the last nonzero width that was
	 * handled.
	 */
	int viewWidth;
	int lastWidth;
	
	ParitionsAdapter pa = new ParitionsAdapter();
	
	
	
	public RM_MainScreen(RM_MainActivity activity)
	{
		super();
		main = activity;
		THIS = this;
		
		root = App.getInstance().lInflater.inflate(R.layout.rm_s_start, main.root, false);
		lv = (ListView) root.findViewById(R.id.mainlv);
		// The invisible header reserves the height of the action bar layout at the top of the
		// list. It shifts list positions by one, which is why the click handler indexes by arg3,
		// the row id, and not by arg2. Example: tapping the first partition gives arg2 = 1 and
		// arg3 = 0.
		header = App.getInstance().lInflater.inflate(R.layout.rm_abar, lv, false);
		header.setVisibility(View.INVISIBLE);
		lv.addHeaderView(header);
		lv.setAdapter(pa);
		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				App.getInstance().curelement = new RM_ElemInfo();
				
				// The second argument is true only when the partition name contains one of several
				// fixed substrings, such as "Kino" or "Movies".
				App.getInstance().exservice.getElements(App.getInstance().paritions.get((int)arg3).getHref(),
						App.getInstance().paritions.get((int)arg3).getName().contains("\u0417\u0430\u0440\u0443\u0431\u0435\u0436\u043d\u043e\u0435") ||
						App.getInstance().paritions.get((int)arg3).getName().contains("\u041d\u0430\u0448\u0435") ||
						App.getInstance().paritions.get((int)arg3).getName().contains("Kino") ||
						App.getInstance().paritions.get((int)arg3).getName().contains("Movies") ||
							App.getInstance().paritions.get((int)arg3).getName().contains("\u041d\u0430\u0448\u0435 \u043a\u0456\u043d\u043e")||
						App.getInstance().paritions.get((int)arg3).getName().contains("\u0417\u0430\u043a\u043e\u0440\u0434\u043e\u043d\u043d\u0435 \u043a\u0456\u043d\u043e"));
				App.getInstance().cuv = App.CurrentView.LIST;
				
				App.getInstance().curelement.elemtitle = App.getInstance().paritions.get((int)arg3).getName(); 
				App.getInstance().curelement.elemhref = App.getInstance().paritions.get((int)arg3).getHref();
				App.getInstance().curelement.elemtypeissearch = false;
				App.getInstance().curelement.elemscroolpos =0;
				App.getInstance().curelement.bookmarkabletarget = false;
				
				// Clears any earlier search so it does not carry over into this plain partition
				// listing.
				App.getInstance().searchparams = null;
				App.getInstance().searchanimated = false;
				
				main.jumpToContentView(true);
			}	
		});
		
		
		// On finger lift, saves the first visible position so check(true) can restore it.
		// Returning false leaves scrolling and item clicks to the ListView.
		lv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_UP:
					App.getInstance().scrollforpar = lv.getFirstVisiblePosition();
					break;
				}
				return false;
			}
		});
		
		// Global layout fires on every layout pass. Zero width is skipped, and check(true) runs
		// again only when the width changes. Since lastWidth starts at 0, the first nonzero width
		// counts as a change.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                viewWidth = root.getWidth();
                if (viewWidth == 0) return;
                if (viewWidth != lastWidth) {
                    lastWidth = viewWidth;
                    check(true);
                }
            }
        });
		
		spinner = (Spinner) root.findViewById(R.id.spinnerlang);
		
		ArrayList<String> ip = new ArrayList<String>();
		// LANG is stored as an index, and the spinner entries are LANGUAGES in the same order, so
		// the stored value selects the matching entry directly.
		int nd = App.getInstance().sp.getInt("LANG", 0);
		for(int i = 0; i<App.getInstance().LANGUAGES.length; i++)
		{
			ip.add(App.getInstance().LANGUAGES[i]);			
		}
		ArrayAdapter<String> sa = new ArrayAdapter<String>(main, android.R.layout.simple_spinner_item, ip);
		spinner.setAdapter(sa);
		spinner.setSelection(nd);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					if (!firstitems) {
						firstitems = true;
					} else{ hideAll();}
				// getChildAt(0) is the view showing the current choice; its text colour follows
				// THEME. Any exception from recolouring, such as a missing child, is caught so the
				// language check below still runs.
				switch(App.getInstance().sp.getInt("THEME", 0))
				{
				case 0:
					((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(0, 0, 0));
					break;
				case 1:
					((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(255, 255, 255));
					break;
				case 2:
					((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(204, 221, 255));
					break;
				case 3:
					((TextView)arg0.getChildAt(0)).setTextColor(Color.rgb(0, 0, 0));
					break;
				}
				} catch (Exception ex)
				{
					
				}
				
				// Acts only when the choice differs from the stored index. It saves the index,
				// drops the loaded partitions and asks for them again. With paritions null and
				// badparitions false, check(true) then shows the progress bar.
				if (arg2!= App.getInstance().sp.getInt("LANG", 0))
				{
					SharedPreferences.Editor e = App.getInstance().sp.edit();
					e.putInt("LANG", arg2);
					e.commit();
					
					if (App.getInstance().paritions != null ) 
						App.getInstance().paritions.clear();
					App.getInstance().paritions = null;
							 
					App.getInstance().badparitions = false; 
					App.getInstance().exservice.getParitions(false);
					App.getInstance().scrollforpar = 0;
					
					root.findViewById(R.id.lvll).setVisibility(View.GONE);
					check(true);	
				} 

			}


			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}

			
		});
		
		Spinner tsp = (Spinner) root.findViewById(R.id.spinnertheme);
		// ct is the theme in use when this screen was built; a later selection that differs from
		// it restarts the activity.
		int ct = App.getInstance().sp.getInt("THEME", 0);
		tsp.setSelection(ct);
		tsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			private boolean firstthem;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
					try {
					// THEME is written on every selection, including the initial callback, which
					// writes back the same value.
					SharedPreferences.Editor e = App.getInstance().sp.edit();
					e.putInt("THEME", position);
					e.commit();
					if (!firstthem) {
						firstthem = true;
					} else{ hideAll();}
					switch(App.getInstance().sp.getInt("THEME", 0))
					{
					case 0:
						((TextView)parent.getChildAt(0)).setTextColor(Color.rgb(0, 0, 0));
						break;
					case 1:
						((TextView)parent.getChildAt(0)).setTextColor(Color.rgb(249, 249, 249));
						break;
					case 2:
						((TextView)parent.getChildAt(0)).setTextColor(Color.rgb(204, 221, 255));
						break;
					case 3:
						((TextView)parent.getChildAt(0)).setTextColor(Color.rgb(0, 0, 0));
						break;
					}
					// Finishes this activity if it is App.prevma and starts a fresh
					// RM_MainActivity, whose screens read THEME again while they are built.
					if (position != ct) 		
					{ 
						if (App.getInstance().prevma != null) if (App.getInstance().prevma.equals(main)) App.getInstance().prevma.finish();
						main.startActivity(new Intent(App.getInstance(), RM_MainActivity.class));
						}
					} catch (Exception e)
					{
						
					}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
		// initMenu detaches the menu from root, so it is attached only while showMenu has it
		// shown.
		initClicks();
		initMenu();
	}

	/**
	 * All these views share mainlistener, which dispatches on view id. actionbar, ivin and mmmrl
	 * match no case, so tapping them only closes an open menu.
	 */
	public void initClicks()
	{
		root.findViewById(R.id.actionbar).setOnClickListener(mainlistener);
		root.findViewById(R.id.ivin).setOnClickListener(mainlistener);
		
		root.findViewById(R.id.imdownload).setOnClickListener(mainlistener);
		root.findViewById(R.id.imbokm).setOnClickListener(mainlistener);
		root.findViewById(R.id.imhstr).setOnClickListener(mainlistener);
		root.findViewById(R.id.menudwnlds).setOnClickListener(mainlistener);
		root.findViewById(R.id.menubkms).setOnClickListener(mainlistener);
		root.findViewById(R.id.menuhstr).setOnClickListener(mainlistener);
		root.findViewById(R.id.menuexit).setOnClickListener(mainlistener);
		root.findViewById(R.id.menuabout).setOnClickListener(mainlistener);
		root.findViewById(R.id.mmmrl).setOnClickListener(mainlistener);
		root.findViewById(R.id.immenu).setOnClickListener(mainlistener);
		
		root.findViewById(R.id.retrybtn).setOnClickListener(mainlistener);
		
	}
	
	/**
	 * The first switch handles menu entries whatever hideAll returns. The second switch runs only
	 * when no open menu was closed by this click, so a tap that closes the menu does nothing else.
	 */
	View.OnClickListener mainlistener = new View.OnClickListener() {
	
		public void onClick(View view) {
			
			switch(view.getId())
			{
			case R.id.menudwnlds:
				menu.setVisibility(View.GONE);
				
				isMenuVisible = false;
				App.getInstance().cuv = App.CurrentView.DOWNLOADS;
				
				main.jumpToContentView(true);
			    
				break;
			case R.id.menubkms:
				menu.setVisibility(View.GONE);
				isMenuVisible = false;
				   
				App.getInstance().cuv = App.CurrentView.BOOKMARKS;
				
				main.jumpToContentView(true);

				break;
			case R.id.menuhstr:
				menu.setVisibility(View.GONE);
				isMenuVisible = false;
				   
				App.getInstance().cuv = App.CurrentView.HISTORY;
				
				main.jumpToContentView(true);
				break;
			case R.id.menuabout:
				Intent intent = new Intent(main, AboutActivity.class);
				main.startActivity(intent);
				break;
			
			case R.id.menuexit:
				App.getInstance().exit(false);
				break;
			}
			
			if (!hideAll())
				switch (view.getId())
				{
				case R.id.immenu:
					showMenu();	
					break;
				case R.id.imdownload:
					App.getInstance().cuv = App.CurrentView.DOWNLOADS;
					main.jumpToContentView(true);
					break;
				case R.id.imbokm:
					App.getInstance().cuv = App.CurrentView.BOOKMARKS;
					main.jumpToContentView(true);
					break;
				case R.id.imhstr:
					App.getInstance().cuv = App.CurrentView.HISTORY;
					main.jumpToContentView(true);
					break;
				// Same reset as a language change: drop the partitions, request them again, reset
				// the scroll position and show the loading state.
				case R.id.retrybtn:
					if (App.getInstance().paritions != null ) 
						App.getInstance().paritions.clear();
					App.getInstance().paritions = null;
					
					App.getInstance().badparitions = false; 
					App.getInstance().exservice.getParitions(false);
					App.getInstance().scrollforpar = 0;
					
					
					root.findViewById(R.id.lvll).setVisibility(View.GONE);
					
					check(true);
					
					
					break;
				
				
				}
		}
	};
	
	/**
	 * Returns true only when the menu was open and has been closed; callers use this to consume
	 * the input.
	 */
	public boolean hideAll()
	{
		boolean res = false;
		
		if (isMenuVisible)
		{
			hideMenu();
			res = true;
		}
		return res;
	}
	
	/**
	 * Checking for the menu's id inside root keeps the same view from being added twice while it
	 * is already attached.
	 */
	public void showMenu()
	{
		if (root.findViewById(R.id.mainmenu) == null)
		{
			isMenuVisible = true;
			((RelativeLayout)root).addView(menu);
			menu.setVisibility(View.VISIBLE);
			menu.startAnimation(AnimationUtils.loadAnimation(main, R.anim.menuin));
		}
	}
	
	public void hideMenu()
	{
		if (root.findViewById(R.id.mainmenu) != null)
		{
			
			menu.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphaout));
			((RelativeLayout)root).removeView(menu);
			isMenuVisible = false;	
		}
	}
	
	/**
	 * Same as hideMenu but with no animation.
	 */
	public void deleteMenu()
	{
		if (root.findViewById(R.id.mainmenu) != null)
		{
			menu.setVisibility(View.GONE);
			((RelativeLayout)root).removeView(menu);
			isMenuVisible = false;	
		}
	}
	
	/**
	 * Keeps a reference to the menu before removing it from root, so later show and hide calls can
	 * re-add it. Theme 3 gets its own padding and hides imageView2.
	 */
	public void initMenu()
	{
		menu = root.findViewById(R.id.mainmenu);
		if (App.getInstance().sp.getInt("THEME", 0) == 3)
		{
			menu.findViewById(R.id.ls).setPadding(10, 10, 10, 10);
			menu.findViewById(R.id.imageView2).setVisibility(View.GONE);
		}
		((RelativeLayout)root).removeView(menu);
	}


	/**
	 * Loaded partitions win over the error state, and the error state wins over loading. With init
	 * set, the saved scroll position is restored after the list has handled the data change,
	 * because the selection is posted.
	 */
	public  void check(boolean  init)
	{
		if (App.getInstance().paritions != null)
		{
			root.findViewById(R.id.pbvidpars).setVisibility(View.GONE);
			root.findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
			root.findViewById(R.id.retrybtn).setVisibility(View.GONE);
			lv.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
			root.findViewById(R.id.lvll).setVisibility(View.VISIBLE);
			
			pa.notifyDataSetChanged();
			if( init)
			{
			lv.clearFocus();
			lv.post(new Runnable() {
			    @Override
			    public void run() {
			        // scrollforpar comes from getFirstVisiblePosition, and both calls count the
			        // header as position 0, so the same row comes back into view.
			        lv.setSelection(App.getInstance().scrollforpar);
			       }
			    });
			}
		}else if (App.getInstance().badparitions)
		{
		
			root.findViewById(R.id.pbvidpars).setVisibility(View.GONE);
			root.findViewById(R.id.tverrorvidpar).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
			root.findViewById(R.id.tverrorvidpar).setVisibility(View.VISIBLE);
			root.findViewById(R.id.retrybtn).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
			// When EXParser.noaccess is set, the badip message is shown without a retry button;
			// otherwise the generic error is shown with retry.
			if (!EXParser.noaccess)
			{
			//error
			((TextView)root.findViewById(R.id.tverrorvidpar)).setText(R.string.errorgetvideoparitions1);
			root.findViewById(R.id.retrybtn).setVisibility(View.VISIBLE);
			}
			else
			{
				((TextView)root.findViewById(R.id.tverrorvidpar)).setText(R.string.badip);
				root.findViewById(R.id.retrybtn).setVisibility(View.GONE);
			}	
			root.findViewById(R.id.lvll).setVisibility(View.GONE);
		}
		else
		{ 	root.findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
			root.findViewById(R.id.retrybtn).setVisibility(View.GONE);
			root.findViewById(R.id.pbvidpars).setVisibility(View.VISIBLE);
			root.findViewById(R.id.lvll).setVisibility(View.GONE);
		}
	}
	
	@Override
	public View getContent() {
		return root;
	}

	/**
	 * Returns true only when the back press closed the open menu.
	 */
	@Override
	public boolean backToClose() {
		return hideAll();
	}

	
	/**
	 * Rows come straight from App.paritions, and each row id is its index, which the item click
	 * handler uses.
	 */
	private class ParitionsAdapter extends BaseAdapter implements View.OnTouchListener{

	
	LinearLayout ll;
	
		@Override
		public int getCount() {
			return App.getInstance().paritions == null ? 0 : App.getInstance().paritions.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (App.getInstance().paritions == null) return null;
			// Reuses the recycled row when there is one; only new rows are inflated and given the
			// touch listener.
			ll = (LinearLayout)convertView;
			if (ll == null)
			{
				 ll = (LinearLayout) App.getInstance().lInflater.inflate(R.layout.paritionitem, parent, false);
				 
				 ll.setOnTouchListener(this);
			}
			((TextView)ll.findViewById(R.id.paritemtvname)).setText(App.getInstance().paritions.get(position).getName());
			
			
			return ll;
		}

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			switch (arg1.getAction() & MotionEvent.ACTION_MASK)
			{
			// A touch on a row while the menu is open closes the menu and consumes the gesture, so
			// the partition is not opened.
			case MotionEvent.ACTION_DOWN: 
				if (hideAll()) return true;
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
			return false;
		}

	}
	

}
