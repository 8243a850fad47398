/*
 * Shows the responses in App.responses as rows of user and text, under the title in App.restitle.
 * check() shows a progress bar until getrescomplete is true, and then either an error text when
 * the list is empty or the list scrolled to the top. The back image calls main.back().
 */
package com.pelrafen.videox;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class RM_Responses_Screen extends RM_Screen {

	
	RM_MainActivity main;
	
	View root;
	ListView lv;
	View header;
	
	ResponseAdapter ra = new ResponseAdapter();
	
	
	public RM_Responses_Screen(RM_MainActivity activity)
	{
		super();
		main = activity;
		root = App.getInstance().lInflater.inflate(R.layout.rm_s_responses, main.root, false);
		lv = (ListView) root.findViewById(R.id.mainlv);
		// The invisible header reserves the action bar height above the first row, as on the start
		// screen.
		header = App.getInstance().lInflater.inflate(R.layout.rm_abar, lv, false);
		header.setVisibility(View.INVISIBLE);
		lv.addHeaderView(header);
		lv.setAdapter(ra);
	
	
		((TextView)root.findViewById(R.id.tverrorvidpar)).setText(R.string.errorgetvideoelem1);
		((TextView)root.findViewById(R.id.elemabtitle)).setText(R.string.responses);
		
		
		root.findViewById(R.id.elembackim).setOnClickListener(mainlistener);
		
	}

	
	View.OnClickListener mainlistener = new View.OnClickListener() {

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.elembackim:
				main.back();
				break;
			}

		}
	};


	/**
	 * Must be called again whenever App.getrescomplete or App.responses change, since the screen
	 * reflects only the state at call time.
	 */
	public void check()
	{
		((TextView)root.findViewById(R.id.elemabtitle)).setText(App.getInstance().restitle);
		if (App.getInstance().getrescomplete)
		{
			// Once getrescomplete is true, responses must be non-null for this check.
			if (App.getInstance().responses.isEmpty())
			{
				root.findViewById(R.id.tverrorvidpar).setVisibility(View.VISIBLE);
				root.findViewById(R.id.pbvidpars).setVisibility(View.GONE);
				lv.setVisibility(View.GONE);
			}
			else
			{
				root.findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
				root.findViewById(R.id.pbvidpars).setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				ra.notifyDataSetChanged();
				lv.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));

				
				lv.clearFocus();
				// Posted so the jump to the top happens after the list has processed the data
				// change.
				lv.post(new Runnable() {
				    @Override
				    public void run() {
				        lv.setSelection(0);
				       }
				    });
			}
		}
		else
		{
			root.findViewById(R.id.pbvidpars).setVisibility(View.VISIBLE);
			root.findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
		}
	}

	
	@Override
	public View getContent() {
		return root;
	}

	@Override
	public boolean backToClose() {
		// Back presses are never handled here.
		return false;
	}


	/**
	 * Each response is a map read by the keys "user" and "res".
	 */
	class ResponseAdapter extends BaseAdapter 
	{

		LinearLayout ll;
		int c;
		
		@Override
		public int getCount() {
			return App.getInstance().responses == null ? 0 : App.getInstance().responses.size();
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
			
			ll = (LinearLayout)convertView;
			if (ll == null)
			{
				 ll = (LinearLayout) App.getInstance().lInflater.inflate(R.layout.responsesitem, parent, false);
				 
			}
			
			((TextView)ll.findViewById(R.id.resuser)).setText(App.getInstance().responses.get(position).get("user"));
			((TextView)ll.findViewById(R.id.resitemtex)).setText(App.getInstance().responses.get(position).get("res"));
			// Padding is set on every bind, so recycled rows keep the theme 3 layout.
			if (App.getInstance().sp.getInt("THEME", 0) == 3)
				ll.findViewById(R.id.resitemtex).setPadding(20, 10, 20, 20);
			return ll;
		}

		

	}
}
