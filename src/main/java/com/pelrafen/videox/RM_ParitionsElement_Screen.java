/*
 * Shows the current element list as a grid, keeping its state in the shared App instance:
 * curelement holds the shown list, its title, href and scroll position, and prevelementsinfo is
 * the stack of earlier lists. Scrolling to the end of the grid asks exservice for the next page,
 * and scrolling also drives image loading for the visible range. Opening a category, running a
 * search or pressing back pushes or pops curelement and then calls check to redraw. The search
 * menu is detached from the layout at construction and is attached or removed on demand, and
 * hideAll lets taps and back presses close it before doing anything else.
 */
package com.pelrafen.videox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public class RM_ParitionsElement_Screen extends RM_Screen {
	
	/**
	 * Grid adapter; its column count must match the grid's, because it pads the data with one row
	 * of spacer cells.
	 */
	ElementsAdapter ea = new ElementsAdapter();

	private InputMethodManager imm;
	
	View root;
	GridView lv;
	AutoCompleteTextView set;
	RM_MainActivity main;
	
	/**
	 * Height of the action bar, taken on layout and used as the height of the spacer cells.
	 */
	int mActionBarHeight;
	
	/**
	 * True while the search menu view is attached to root; hideAll reads it.
	 */
	boolean isMenuVisible;
	
	/**
	 * Search menu view, held here while it is detached so that showMenu can attach it again.
	 */
	View menu;
	
	/**
	 * tw is the width from the latest layout pass, w is the width the columns were last computed
	 * from, and nil is the loop index used by hasNotLoadedImages.
	 */
	int tw, w, nil;
	
	public RM_ParitionsElement_Screen(RM_MainActivity m) {
		main = m;
		root = App.getInstance().lInflater.inflate(R.layout.rm_s_paritionselements, m.root, false);
		lv = (GridView) root.findViewById(R.id.mainlv);
		set = (AutoCompleteTextView)root.findViewById(R.id.searchet);
		
		
		lv.setEnabled(true);
		lv.setAdapter(ea);
		// On finger lift, stores the first visible grid position in curelement so that check can
		// restore it later; returning false leaves the grid's own scrolling untouched.
		lv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					App.getInstance().curelement.elemscroolpos = lv.getFirstVisiblePosition();
				}
				return false;
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstpos, int visibleItemCount, int totalItemCount) {
				// Paging and image work only run once the current list has at least one element.
				if (App.getInstance().curelement != null && App.getInstance().curelement.elements != null && !App.getInstance().curelement.elements.isEmpty()) {
					// reached the end of the grid: request the next page
					if (firstpos + visibleItemCount == totalItemCount) {
						if (App.getInstance().curelement.elemtypeissearch) {
							App.getInstance().exservice.nextSearchElementsPage();
						} else {
							App.getInstance().exservice.nextElementsPage();
						}									
					}
					// firstpos counts the spacer row too, so the first visible element is firstpos
					// less the column count (below zero while the spacers show, clamped to 0).
					int first = Math.max(firstpos - ea.getNumColumns(), 0);
					// The image-loader branch is used only while firstpos is inside the element
					// list. Example with 3 columns, firstpos 6 and 9 visible cells: first = 3 and
					// count = 6 + 9 - 3 - 3 = 9, so elements 3 to 11 are checked. At firstpos 0
					// the same numbers give first 0 and count 6, because the 3 visible spacers are
					// excluded.
					if (firstpos < App.getInstance().curelement.elements.size() && App.getInstance().exservice.currentEG != null) {
						App.getInstance().exservice.currentEG.springTo(first);
					} else if (App.getInstance().exservice.currentEG == null) {
						// With no element loader object present, image loading starts from first,
						// but only if some visible element still lacks an image.
						if (hasNotLoadedImages(first, firstpos + visibleItemCount - ea.getNumColumns() - first)) {
							App.getInstance().exservice.getImagesForElements(first);
						}
					}
				}			

			}
		});
		
		root.findViewById(R.id.elembackim).setOnClickListener(mainlistener);
		root.findViewById(R.id.imbokm).setOnClickListener(bokmListener);
		root.findViewById(R.id.imsearch).setOnClickListener(mainlistener);
		root.findViewById(R.id.searchbtn).setOnClickListener(mainlistener);
		root.findViewById(R.id.imhome).setOnClickListener(mainlistener);
		root.findViewById(R.id.imdownload).setOnClickListener(mainlistener);
		
		imm = (InputMethodManager) App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Fires on every layout pass but acts only when the width is known and has changed. It
		// reads the action bar height before remakeColumns, so that spacer cells built after the
		// change use the new height.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
		    	tw = root.getWidth();
		    	if (tw != 0 && tw != w ) {
		    		w = tw;
		    		mActionBarHeight = root.findViewById(R.id.actionbar).getHeight();
		    		remakeColumns();
		    		
		    	}
		    }
		});
		
		
		// Done, Next and Search from the keyboard all start a search. The current list is pushed
		// onto the back stack and a fresh RM_ElemInfo is installed before the request is made.
		set.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (v.equals(set)) {
					switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
					case EditorInfo.IME_ACTION_NEXT:
					case EditorInfo.IME_ACTION_SEARCH:
						handled = true;
						App.getInstance().prevelementsinfo.add( App.getInstance().curelement);
						App.getInstance().curelement = new RM_ElemInfo();
						App.getInstance().exservice.getSearchElements(set.getEditableText().toString());
						App.getInstance().curelement.elemtitle = set.getEditableText().toString();	
						// Clearing focus also hides the keyboard through the focus listener below.
						set.clearFocus();						
						check(true);						
						break;
					default:
						break;
					}
				}
				return handled;
			}
		});
		
		// Every path that clears focus from the search field, such as hideMenu or a submitted
		// search, closes the soft keyboard here.
		set.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(set.getWindowToken(), 0);
				}
				
			}
		});
		
		// Publishes the search field on App so that code outside this screen can reach it.
		App.getInstance().set = set;
		
		set.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// Runs on every edit. It drops the old suggestion adapter first, so stale hints are
			// not shown while hints for the new text are requested.
			@Override
			public void afterTextChanged(Editable s) {
				set.setAdapter(null);
				App.getInstance().exservice.getSearchHint(s.toString());
				
			}
		});
		
		// The menu starts detached. Whether it is attached is then tested with
		// findViewById(searchmenu), which returns null while it is removed.
		menu = root.findViewById(R.id.searchmenu);
		((RelativeLayout)root).removeView(menu);
	}
	
    /**
     * Columns are the width divided by a per-density cell width using integer division, for
     * example 1080 / 480 = 2 columns on an extra-extra-high-density screen. Densities not listed
     * keep 240. A width smaller than the cell width gives 0 columns and therefore no spacer row.
     * Nothing happens until the first layout has set w.
     */
    public void remakeColumns() {
    	if (w != 0) {
    		int wc = 240;
    		switch (App.getInstance().getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				wc = 160;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				wc = 240;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				wc = 240;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				wc = 320;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				wc = 480;
				break;
			}
    		lv.setNumColumns(w / wc);
    		// The adapter must get the same value as the grid so that its spacers fill exactly one
    		// row.
    		ea.setNumColumns(w / wc);
    	}
    }
    
    /**
     * Returns true only if it closed an open menu. Callers treat true as the whole response to a
     * tap or back press.
     */
    public boolean hideAll() {
    	boolean res = false;
		if (isMenuVisible) {
			hideMenu();
			res = true;
		}
		return res;
	}
    
    /**
     * Attaches the menu only if it is not already in the layout. Theme 3 gets extra padding and
     * hides one image. The field then takes focus and the soft keyboard is shown.
     */
    public void showMenu() {
		if (root.findViewById(R.id.searchmenu) == null) {
			isMenuVisible = true;			
			((RelativeLayout)root).addView(menu);
			menu.setVisibility(View.VISIBLE);
			if (App.getInstance().sp.getInt("THEME", 0) == 3) {
				menu.findViewById(R.id.ls).setPadding(20, 20, 20, 20);
				menu.findViewById(R.id.imageView2).setVisibility(View.GONE);
			}
			menu.startAnimation(AnimationUtils.loadAnimation(main, R.anim.menuin));
			set.requestFocus();
			imm.showSoftInput(set, 0);
		}
	}
	
	/**
	 * Starts the fade-out and removes the menu right away, then clears search focus, which also
	 * closes the keyboard.
	 */
	public void hideMenu() {
		if (root.findViewById(R.id.searchmenu) != null) {
			menu.startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphaout));
			((RelativeLayout)root).removeView(menu);
			set.clearFocus();			
			isMenuVisible = false;
		}
	}
	
	/**
	 * Removes the menu without animation; check uses it when the list changes.
	 */
	public void deleteMenu() {
		if (root.findViewById(R.id.searchmenu) != null) {
			menu.setVisibility(View.GONE);
			((RelativeLayout)root).removeView(menu);
			isMenuVisible = false;
		}
	}
	
    /**
     * Returns true as soon as an element in [first, first + count) has no image. It returns false
     * for a null or empty list and when the range runs past the end; for example, size 10 with
     * first 8 and count 4 needs 12 elements, so it returns false.
     */
    public boolean hasNotLoadedImages(int first, int count) {
    	boolean result = false;
    	if (App.getInstance().curelement.elements == null) {
    		result = false;
    	} else { 
    		if (App.getInstance().curelement.elements.isEmpty()) {
    			result = false;
    		} else {
    			if (App.getInstance().curelement.elements.size() >= first + count) {
    				for (nil = first; nil < first + count; nil++) {
    					if (nil > App.getInstance().curelement.elements.size() - 1) {
    						result = false;
    						break;
    					}
    					if (App.getInstance().curelement.elements.get(nil).getImage() == null) {
    						result = true;
							break;
    					}
    				}
    			}
    		}
    	}
		return result;
    	
    	
    }
    
	/**
	 * The search icon shows while searchparams is set. The searchanimated flag makes its fade-in
	 * play only once per appearance and is reset when the icon is hidden.
	 */
	public void updateSearch() {
		if (App.getInstance().searchparams != null) {
			root.findViewById(R.id.imsearch).setVisibility(View.VISIBLE);
			if (!App.getInstance().searchanimated) {
    			root.findViewById(R.id.imsearch).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
    			App.getInstance().searchanimated = true;
    		}
		} else {
			root.findViewById(R.id.imsearch).setVisibility(View.INVISIBLE);
			App.getInstance().searchanimated = false;
		}
	}	
	
	/**
	 * Redraws the screen for curelement in one of three states: elements loaded shows the grid, no
	 * elements with badelements set shows an error, and otherwise a progress bar is shown. When
	 * sel is true, the grid fades in and its saved scroll position is restored.
	 */
	public void check(boolean sel) {
		ea.notifyDataSetChanged();
		if (App.getInstance().curelement != null) {			
			deleteMenu();
			checkBookm();
			updateSearch();
			((TextView)root.findViewById(R.id.elemabtitle)).setText(App.getInstance().curelement.elemtitle);		
			if (App.getInstance().curelement.elements != null) {
				root.findViewById(R.id.pbvidpars).setVisibility(View.GONE);
				root.findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
				root.findViewById(R.id.mainlv).setVisibility(View.VISIBLE);				
				if (sel) {
					root.findViewById(R.id.mainlv).startAnimation(AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain));
					lv.clearFocus();
					lv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					
					// Posted so that the selection is applied after the grid has laid out its new
					// data; any exception from it is ignored.
					lv.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								lv.setSelection(App.getInstance().curelement.elemscroolpos);
							} catch (Exception e) {
								
							}
						}
					});
					
					
				}
			} else {
				// The error text tells apart the app-disabled state from a failure to load
				// elements.
				if (App.getInstance().badelements) {
					root.findViewById(R.id.pbvidpars).setVisibility(View.GONE);
					if (App.getInstance().tm.isAppDisabled()) {
						((TextView)root.findViewById(R.id.tverrorvidpar)).setText(R.string.stat_disabled);
					} else {
						((TextView)root.findViewById(R.id.tverrorvidpar)).setText(R.string.errorgetvideoelem1);
					}										
					root.findViewById(R.id.tverrorvidpar).setVisibility(View.VISIBLE);
					root.findViewById(R.id.mainlv).setVisibility(View.GONE);
				} else {
					root.findViewById(R.id.pbvidpars).setVisibility(View.VISIBLE);
					root.findViewById(R.id.tverrorvidpar).setVisibility(View.GONE);
					root.findViewById(R.id.mainlv).setVisibility(View.GONE);
				}
				
			}
		}	
		
	}
	
	@Override
	public View getContent() {
		return root;
	}

	
	/**
	 * Cuts the URL at the first "&p=". For example, "/cat?id=5&p=2&x=1" becomes "/cat?id=5", so
	 * bookmark lookups ignore everything from that parameter on.
	 */
	public String wushURL(String url) {
		if (url.contains("&p=")) {
			return url.substring(0, url.indexOf("&p="));
		} else {
			return url;
		}
	}
	
	/**
	 * The bookmark icon shows only for lists marked bookmarkable and reflects whether the trimmed
	 * href is bookmarked. Themes 0 and 3 use the light icons and themes 1 and 2 the dark ones. Any
	 * other theme value leaves the icon as it was.
	 */
	public void checkBookm() {
		if (App.getInstance().curelement != null) {
			if (App.getInstance().curelement.bookmarkabletarget) {
				root.findViewById(R.id.imbokm).setVisibility(View.VISIBLE);
				switch (App.getInstance().sp.getInt("THEME", 0)) {
				case 0:
					if (App.getInstance().containsSoBookmark(wushURL(App.getInstance().curelement.elemhref))) {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmadded));
					} else {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotadded));
					}
					break;
				case 1:
					if (App.getInstance().containsSoBookmark(wushURL(App.getInstance().curelement.elemhref))) {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmaddeddark));
					} else {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotaddeddark));
					}
					break;
				case 2:
					if (App.getInstance().containsSoBookmark(wushURL(App.getInstance().curelement.elemhref))) {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmaddeddark));
					} else {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotaddeddark));
					}
					break;
				case 3:
					if (App.getInstance().containsSoBookmark(wushURL(App.getInstance().curelement.elemhref))) {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmadded));
					} else {
						((ImageView)root.findViewById(R.id.imbokm)).setImageDrawable(App.getInstance().getResources().getDrawable(R.drawable.ibokmnotadded));
					}
					break;
				}
			} else {
				root.findViewById(R.id.imbokm).setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Returns true when the back press was handled here. An open menu is closed first. Otherwise
	 * it pops the previous list, or, when the stack is empty, resets the element state and returns
	 * false so the caller can leave the screen.
	 */
	@Override
	public boolean backToClose() {
		boolean res = false;
		if (hideAll()) {
			res = true;
		} else {
			// Clears the paging-stop flags so the restored list can request more pages.
			App.getInstance().exservice.nonext = false;
			App.getInstance().exservice.nonextsearch = false;				
			if (!App.getInstance().prevelementsinfo.isEmpty()) {
				if (App.getInstance().curelement.elements != null) {
					// Empties the list that is being left before the previous one replaces it.
					App.getInstance().curelement.elements.clear();
				}
				// The last entry on the stack is the most recent one, so it becomes current and is
				// then taken off the stack.
				App.getInstance().curelement = App.getInstance().prevelementsinfo.get(App.getInstance().prevelementsinfo.size() - 1);
				App.getInstance().prevelementsinfo.remove(App.getInstance().curelement);
				if (App.getInstance().exservice.currentEG != null) {
   					App.getInstance().exservice.currentEG.cancel();
   				}
				if (App.getInstance().exservice.currentSEG != null) {
   					App.getInstance().exservice.currentSEG.cancel();
   				}
				// Loaders from the abandoned list are cancelled before images are requested for
				// the restored list, starting at element 0.
				App.getInstance().exservice.getImagesForElements(0);
				check(true);
				res = true;
	   		} else {
				if (App.getInstance().curelement != null && App.getInstance().curelement.elements != null) {
	    			App.getInstance().curelement.elements.clear();
	    		}
	    		App.getInstance().curelement = null;	   
	    		App.getInstance().badelements = false;
			}
		}
		return res;
	}
	
	/**
	 * Shows the full item name, which getView stores in the title view's tag, as a toast.
	 */
	View.OnClickListener titleListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String s = (String) v.getTag();
			Toast.makeText(App.getInstance(), s, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Handles the responses button. If the count text contains the fixed marker text, the item is
	 * opened as a nested element list pushed onto the back stack. Otherwise its responses are
	 * loaded and the view switches to the responses screen.
	 */
	View.OnClickListener buttonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!hideAll()) {
				EXItem cex = (EXItem) v.getTag();
	    		App.getInstance().cash();
	    		if (cex.getResponsesCount().toLowerCase().contains("статей")) {
	      			App.getInstance().prevelementsinfo.add( App.getInstance().curelement);
	      			App.getInstance().curelement = new RM_ElemInfo();
	    			App.getInstance().exservice.getElements(cex.getHref(), false);
	    			App.getInstance().curelement.bookmarkabletarget = true;
	    			App.getInstance().curelement.elemhref = cex.getHref();
	    			App.getInstance().curelement.elemtitle = cex.getName();
		    		App.getInstance().curelement.elemscroolpos = 0;
	    			check(true);
	      		} else {
	      			App.getInstance().getrescomplete = false;
	    			App.getInstance().responses.clear();
	    			App.getInstance().restitle = cex.getName();
	    			App.getInstance().exservice.getResponses(cex.getHrefresponses());	    			
	    			App.getInstance().cuv = App.CurrentView.RESPONSES;
	    			// Element and search loaders are cancelled because this screen is being left.
	    			if (App.getInstance().exservice.currentEG != null) {
	    				App.getInstance().exservice.currentEG.cancel();
	    			}
	    			if (App.getInstance().exservice.currentSEG != null) {
	    				App.getInstance().exservice.currentSEG.cancel();
	    			}
	    			main.jumpToContentView(true);
	      		}
			}
 	   		
		}
	};
	
	/**
	 * The search button is handled before hideAll. Its call to check runs deleteMenu, so hideAll
	 * then returns false and the second switch reaches its default case. All other buttons act
	 * only if no menu had to be closed.
	 */
	View.OnClickListener mainlistener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {	
			switch (v.getId()) {
			case R.id.searchbtn:
				App.getInstance().prevelementsinfo.add( App.getInstance().curelement);
				App.getInstance().curelement = new RM_ElemInfo();
				App.getInstance().exservice.getSearchElements(set.getEditableText().toString());
				App.getInstance().curelement.elemtitle = set.getEditableText().toString();
				App.getInstance().curelement.elemscroolpos = 0;
				set.clearFocus();						
				check(true);
			    break;
			}
			if (!hideAll()) {
				switch (v.getId()) {
				case R.id.elembackim:
					main.back();
					break;
				case R.id.imhome:
		   			if (App.getInstance().exservice.currentEG != null) {
		   				App.getInstance().exservice.currentEG.cancel();
		   			}
					if (App.getInstance().exservice.currentSEG != null) {
		   				App.getInstance().exservice.currentSEG.cancel();
		   			}
					main.home();
					break;
				case R.id.imdownload:
					App.getInstance().cuv = App.CurrentView.DOWNLOADS;
					main.jumpToContentView(true);
					break;
				case R.id.imsearch:
					showMenu();
					break;
				default:
					break;
				}
			}
			
		}
	};
	
	/**
	 * Toggles a bookmark for the current list's trimmed href. A failed delete is ignored. A new
	 * bookmark gets the EXHOST prefix when its href is relative, is added both to the in-memory
	 * list and to ds, and the icon is then refreshed.
	 */
	View.OnClickListener bokmListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!hideAll()) {
				if (App.getInstance().containsSoBookmark( wushURL(App.getInstance().curelement.elemhref)) ) {
					try {
						App.getInstance().deleteBookmark(wushURL(App.getInstance().curelement.elemhref));

						App.getInstance().showToast(App.getInstance().getString(R.string.bookmarkdeleted));
					} catch (Exception ie) {

					}
				} else {				
					HashMap<String, String> bkm = new HashMap<String, String>();
					String href = wushURL(App.getInstance().curelement.elemhref);
					if (href.startsWith("/")) {
						href = App.EXHOST + href;
					}
					bkm.put("href", href);
					bkm.put("name", App.getInstance().curelement.elemtitle);
					bkm.put("type", "cat");
					bkm.put("cexname", App.getInstance().curelement.elemtitle);
					bkm.put("new", "0");
				App.getInstance().bookmarks.add(bkm);
				App.getInstance().ds.addBookmark(bkm);
				App.getInstance().showToast(App.getInstance().getString(R.string.bookmarkadded));
				}
				checkBookm();
			}
		}
	};
	
	/**
	 * Grid positions below mNumColumns are spacer cells, and position p maps to element p -
	 * mNumColumns; with 3 columns, position 5 is element 2. The fields cex, v, c and bt are
	 * scratch values overwritten on each call.
	 */
	class ElementsAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {

		EXItem cex;
		View v;
		int c;
		Button bt;
		File f;
		ImageView iv;
		// the first row holds empty spacer cells under the action bar
		private int mNumColumns = 0;

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
		
		/**
		 * With no list loaded, only the spacer row is counted.
		 */
		@Override
		public int getCount() {
			if (App.getInstance().curelement == null) {
				return mNumColumns;
			} else {
				if (App.getInstance().curelement.elements == null) {
					return mNumColumns;
				} else {
					return App.getInstance().curelement.elements.size() + mNumColumns;
				}
			}
			
		}

		@Override
		public Object getItem(int position) {
			if (App.getInstance().curelement != null) {
				if (App.getInstance().curelement.elements != null) {
					if (position < mNumColumns) {
						return null;
					} else {
						return App.getInstance().curelement.elements.get(position - mNumColumns);
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * All spacers share id 0, and elements use their index in the list.
		 */
		@Override
		public long getItemId(int position) {
			if (position < mNumColumns) {
				return 0;
			} else {
				return position - mNumColumns;
			}
		}

		/**
		 * Two view types keep the plain spacer views from being recycled as item views, and the
		 * reverse.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < mNumColumns ? 1 : 0;
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new View(main);
				}
				// A spacer spans the cell width at the action bar's height, so the first real row
				// starts below the bar.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, mActionBarHeight));
				return convertView;

			} else {
				c = position - mNumColumns;
				
				v = convertView;
		    	if (v==null) {
		    		v = App.getInstance().lInflater.inflate(R.layout.elementitem, parent, false);
		    	}
		    	cex = App.getInstance().curelement.elements.get(c);
		    	v.setTag(cex);
		    	v.setOnClickListener(this);
		    	v.findViewById(R.id.elementitemtvname).setTag(cex.getName());
		    	v.findViewById(R.id.elementitemtvname).setOnClickListener(titleListener);
		    	((TextView)v.findViewById(R.id.elementitemtvname)).setText(cex.getName());
				((TextView)v.findViewById(R.id.elementitemtvdate)).setText(cex.getDate());
				// The responses button is hidden and loses its listener when an item has no
				// responses count.
				bt = ((Button)v.findViewById(R.id.elementsitemresponsesbutton));
				
		    	if (cex.getResponsesCount() == null) {
		      			bt.setEnabled(false);
		      			bt.setVisibility(View.INVISIBLE);
		      			bt.setOnClickListener(null);
		      	} else {
		      		bt.setEnabled(true);
		      		bt.setVisibility(View.VISIBLE);
		      		bt.setText(cex.getResponsesCount());
		      		bt.setTag(cex);
		      		bt.setOnClickListener(buttonListener);
		      	} 
		    	
		    	
		    	// With large images on, 200 is scaled by densityDpi / 240, for example 200 * 480 /
		    	// 240 = 400 at 480 dpi; otherwise the height is a fixed 200.
		    	RecyclingImageView iv = (RecyclingImageView) v.findViewById(R.id.elementitemimage);
				if (App.getInstance().dwnLargeImages) {
			    	iv.getLayoutParams().height = 200 * App.getInstance().getResources().getDisplayMetrics().densityDpi / 240;
				} else {
			    	iv.getLayoutParams().height = 200;
				}
		    	makeWithThumbs(iv, cex.getImage());
		    	
				
					return v;
			}
		}
		
		/**
		 * The image view's tag remembers which image it shows, so a recycled view reloads only
		 * when the image differs or its drawable is gone. A null image clears both the tag and the
		 * picture.
		 */
		private void makeWithThumbs(RecyclingImageView iv, String tag) {
			if (tag != null) {
				if (iv.getTag() == null) {
					App.getInstance().im.loadBitmap(tag, iv, -1, -1);
					iv.setTag(tag);
				} else {
					if (!iv.getTag().equals(tag)) {
						App.getInstance().im.loadBitmap(tag, iv, -1, -1);
						iv.setTag(tag);
					} else {
						if (iv.getDrawable() == null) {
							App.getInstance().im.loadBitmap(tag, iv, -1, -1);
						}
					}
				}
			} else {
				iv.setTag(null);
				iv.setImageDrawable(null);
			}
		}
		
		/**
		 * On touch down, closes an open menu and consumes the event when it did so.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean res = false;
			if (( event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_DOWN) {
				if (hideAll()) {
					res = true;
				}
			}
			return res;
		}
		
		/**
		 * Items carrying the fixed marker text open as a nested list, as in buttonListener. Every
		 * other item opens in the target view, after the element loaders are cancelled.
		 */
		@Override
		public void onClick(View v) {
			if (!hideAll()) {
				cex = (EXItem) v.getTag();
				if (cex.getResponsesCount() != null && 
						cex.getResponsesCount().toLowerCase().contains("статей")) {
					App.getInstance().prevelementsinfo.add( App.getInstance().curelement);
	      			App.getInstance().curelement = new RM_ElemInfo();
	    			App.getInstance().exservice.getElements(cex.getHref(), false);  
	    			App.getInstance().curelement.bookmarkabletarget = true;
	    			App.getInstance().curelement.elemhref = cex.getHref();
	    			App.getInstance().curelement.elemscroolpos = 0;		    			
	    			App.getInstance().curelement.elemtitle = cex.getName();
	    			check(true);
					
				} else {
				
					// show the hint dialog only for the first few opened items
					int mxn = App.getInstance().sp.getInt("NX", 0);
					// NX counts shown hints. The dialog appears while the incremented count is
					// below 3, so for NX 0 and 1 only; after that the count stays at 2 and the
					// dialog never shows again.
					mxn++;
		    		if (mxn < 3) {
		    			SharedPreferences.Editor e = App.getInstance().sp.edit();
		    			e.putInt("NX", mxn);
		    			e.commit();
		    			main.showDialog(543);
		    		}		    		
		    		App.getInstance().targethref = cex.getHref();
		    		App.getInstance().targetscroll = 0;
		    		App.getInstance().targettitle = cex.getName();
					App.getInstance().cuv = App.CurrentView.TARGET;
	    			if (App.getInstance().exservice.currentEG != null) {
	    				App.getInstance().exservice.currentEG.cancel();
	    			}
	    			if (App.getInstance().exservice.currentSEG != null) {
	    				App.getInstance().exservice.currentSEG.cancel();
	    			}
					App.getInstance().exservice.getTarget(cex.getHref());
					main.jumpToContentView(true);
				}
			}
		}
	}

}
