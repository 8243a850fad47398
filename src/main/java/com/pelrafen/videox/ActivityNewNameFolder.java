/*
 * Dialog-style screen that asks for a folder name. It returns the name to the caller as the "NAME"
 * extra with RESULT_OK, either from the OK button or from the keyboard's Done/Next action. The
 * cancel button returns RESULT_CANCELED. The keyboard is raised when the screen opens and hidden
 * whenever the field loses focus.
 */
package com.pelrafen.videox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityNewNameFolder extends Activity {
	/**
	 * Used both by the focus listener and at the end of onCreate; it is assigned before the field
	 * first requests focus.
	 */
	private InputMethodManager imm;
	 @Override 
     protected void onCreate(Bundle savedInstanceState) { 
		  super.onCreate(savedInstanceState); 
		  switch (App.getInstance().sp.getInt("THEME", 0)){
		  case 0:
		  setTheme(R.style.EXDLGWhite);
		  break;
		  case 1:
		  setTheme(R.style.EXDLGDark);
		  break;
		  case 2:
		  setTheme(R.style.EXDLGBlu);
		  break;
		  case 3:
		  setTheme(R.style.EXDLGSoftw);
		  break;
		  }
		  setContentView(R.layout.dlgnewnamefolder);
		  final EditText et = (EditText)findViewById(R.id.selet);
		  et.setText("");
		  Animation ani=AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);  
		  findViewById(R.id.selok).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Empty text keeps the screen open; a name made only of spaces still passes,
					// because isEmpty only checks the length.
					if(!et.getEditableText().toString().isEmpty()){
					Intent i = new Intent();
					i.putExtra("NAME", et.getEditableText().toString());
					setResult(RESULT_OK, i);
					ActivityNewNameFolder.this.finish();
					}			        			
				}
			});
		  findViewById(R.id.selno).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					setResult(RESULT_CANCELED);
					ActivityNewNameFolder.this.finish();
				}
			});
		  findViewById(R.id.selll).startAnimation(ani);
		  imm = (InputMethodManager)App.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
		  et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
			        if(v.equals(et))
			        {
			            switch (actionId) {
			            case EditorInfo.IME_ACTION_DONE:
			            case EditorInfo.IME_ACTION_NEXT:
			                // Clearing focus fires the focus listener below, which hides the
			                // keyboard before the screen finishes.
			                et.clearFocus();  
			                if(!et.getEditableText().toString().isEmpty()){
							Intent i = new Intent();
							i.putExtra("NAME", et.getEditableText().toString());
							setResult(RESULT_OK, i);
							ActivityNewNameFolder.this.finish();
							return true;
							}
			                // With empty text the method ends up returning false, so the editor's
			                // default handling of the action still runs.
			                break;
			            default:
			                break;
			            }
			        }
			        return false;
			    }});
		  et.setOnFocusChangeListener(new View.OnFocusChangeListener() {					
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					if(!arg1){
	    			     imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	     			}
				}
			});
		  // The field takes focus first, because showSoftInput acts on the view that currently has
		  // focus.
		  et.requestFocus();
		  imm.showSoftInput(et, 0); 
		  
	 }

}
