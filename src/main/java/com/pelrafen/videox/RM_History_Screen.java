/*
 * Shows the app's history list on a screen inflated from a layout shared with other lists, hiding
 * the controls that this screen does not use. makeList rebuilds the rows from the shared App
 * history list, and each row carries its history map or its href as a view tag so that the click
 * listeners can find the entry again. Deleting one entry or all entries updates both the in-memory
 * list and the ds store, then rebuilds the rows. The scroll offset is saved in App.historyscroll
 * whenever a touch ends and is restored after each rebuild.
 */
package com.pelrafen.videox;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrafen.videox.App.CurrentView;

import java.util.HashMap;

public class RM_History_Screen extends RM_Screen
{
	RM_MainActivity main;
	View root;
	LinearLayout linl;
	Spinner spinner;

	public RM_History_Screen(RM_MainActivity m)
	{
		main = m;
		root = App.getInstance().lInflater.inflate(R.layout.rm_hstr_down_bokm, main.root, false);
		root.findViewById(R.id.downspcount).setVisibility(View.GONE);
		root.findViewById(R.id.downresstop).setVisibility(View.GONE);
		((TextView)root.findViewById(R.id.frname)).setText(R.string.history);

		root.findViewById(R.id.mainmenu).setVisibility(View.GONE);
		root.findViewById(R.id.immenu).setVisibility(View.GONE);
		root.findViewById(R.id.imback).setOnClickListener(new OnClickListener(){@Override public void onClick(View v) {main.back();}});

		linl = (LinearLayout)root.findViewById(R.id.downloadlinlayout);

		root.findViewById(R.id.imclearall).setOnClickListener(deleteAllListener);

		((ScrollView)root.findViewById(R.id.scrollViewdhb)).setOnTouchListener(new OnTouchListener() {@Override
							public boolean onTouch(View arg0, MotionEvent arg1) {switch (arg1.getAction() & MotionEvent.ACTION_MASK){
							// The scroll offset is only saved on ACTION_UP, and returning false
							// leaves the ScrollView to handle the touch itself, so scrolling still
							// works.
							case MotionEvent.ACTION_UP: App.getInstance().historyscroll = ((ScrollView)root.findViewById(R.id.scrollViewdhb)).getScrollY(); break;}return false;}});
	}

	@Override
	public View getContent() {return root;}

	@Override
	public boolean backToClose() {return false;}

	// Entries named "isfileX" are not shown and do not count
	public boolean historyIsEmpty()
	{
		if(!App.getInstance().history.isEmpty())	
			for(HashMap<String, String> hm : App.getInstance().history)
				if(!hm.get("name").equals("isfileX")) return false;
		return true;
	}

	public void makeList(boolean animate)
	{
		linl.removeAllViews();
		Animation ani = AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);
		if(!historyIsEmpty())
		{		
			// Walking from the last index down to zero puts the last entry in the list at the top
			// of the screen.
			for(int i= App.getInstance().history.size() - 1; i >= 0; i--)
			{
				// Hides the empty-list message once there is at least one visible entry.
				root.findViewById(R.id.downloadtextviewaddinfo).setVisibility(View.GONE);
				final HashMap<String, String> hm = App.getInstance().history.get(i);
				if(!hm.get("name").equals("isfileX")) 
				{
					final View v = App.getInstance().lInflater.inflate(R.layout.rm_bom_hstr_item, linl, false);

					// Only THEME value 3 gets the 25-pixel padding and the -10 margins; every
					// other theme keeps the layout's own spacing.
					if(App.getInstance().sp.getInt("THEME", 0) == 3) 
					{
						v.findViewById(R.id.bkmhstlinl).setPadding(25, 25, 25, 25);
						((LinearLayout.LayoutParams)v.getLayoutParams()).bottomMargin = -10;
						((LinearLayout.LayoutParams)v.getLayoutParams()).topMargin = -10;
						((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin = -10;
						((LinearLayout.LayoutParams)v.getLayoutParams()).rightMargin = -10;
					}

					// The delete button is tagged with the href, which deleteListener passes to
					// getHistoryByHref, while the row itself is tagged with the whole map for
					// goListener.
					v.findViewById(R.id.bkmnamedeleteim).setTag(hm.get("href"));
					v.findViewById(R.id.bkmnamedeleteim).setOnClickListener(deleteListener);
					v.findViewById(R.id.bkmhstlinl).setTag(hm);
					v.findViewById(R.id.bkmhstlinl).setOnClickListener(goListener);
					((TextView)v.findViewById(R.id.bkmitemnametv)).setText(hm.get("name"));
					((TextView)v.findViewById(R.id.bkmnewfiles)).setText(hm.get("date")+" ");

					linl.addView(v);
					if(animate) v.startAnimation(ani);
				}
			}
		}
		else 
		{
			((TextView)root.findViewById(R.id.downloadtextviewaddinfo)).setText(App.getInstance().getString(R.string.nohistory));
			root.findViewById(R.id.downloadtextviewaddinfo).setVisibility(View.VISIBLE);
			root.findViewById(R.id.downloadtextviewaddinfo).startAnimation(ani);
		}
		((ScrollView)root.findViewById(R.id.scrollViewdhb)).post(new Runnable() {
            public void run() {
            	try {((ScrollView)root.findViewById(R.id.scrollViewdhb)).scrollTo(0, App.getInstance().historyscroll);} catch (Exception e) {}
            }
        });
	}

	OnClickListener deleteAllListener = new OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// Only opens dialog 118 on the activity; nothing is cleared here.
			main.showDialog(118);
		}
	};

	OnClickListener deleteListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// getHistoryByHref returns the first entry with that href, or null if none matches, in
			// which case nothing happens.
			final HashMap<String, String> hm = getHistoryByHref((String)(v.getTag()));
			if(hm != null)
			{
				// Removes the entry from the in-memory list and deletes its href from the ds
				// store, so the list and the store stay in step.
				App.getInstance().history.remove(hm);
				App.getInstance().ds.deleteHistory(hm.get("href"));
				linl.removeAllViews();
				makeList(false);
			}
		}
	};

	public HashMap<String, String> getHistoryByHref(String href)
	{
		for(HashMap<String, String> hm : App.getInstance().history)
			if(href.equals(hm.get("href"))) return hm;
		return null;
	}

	OnClickListener goListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// This cast works because makeList tags each row with its history map.
			HashMap<String, String> hm = (HashMap<String, String>)v.getTag();
			App.getInstance().targethref = hm.get("href");
			App.getInstance().targettitle = hm.get("name");
			// Stores the href and name in App before switching the current view to TARGET and
			// jumping to the content view.
			App.getInstance().exservice.getTarget(hm.get("href"));
			if(App.getInstance().exservice.currentEG != null) App.getInstance().exservice.currentEG.cancel();
			App.getInstance().cuv = CurrentView.TARGET;
			main.jumpToContentView(true);
		}
	};

	public void clearAll()
	{
		// Once both the store and the list are empty, makeList shows the no-history message.
		App.getInstance().ds.clearHistory();
		App.getInstance().history.clear();
		linl.removeAllViews();
		makeList(false);
	}
}
