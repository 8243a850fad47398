/*
 * Confirms the download folder. It shows the saved "NEWFOLDER" preference, defaulting to
 * "/ExDOWNLOADS", and the change button lets the user pick another one through FileSystemActivity
 * under request code 100. A returned "FOLDER" extra is written back to the preference and the
 * label is refreshed. OK returns RESULT_OK with no extras, so the caller reads the chosen folder
 * from the preference rather than from the result.
 */
package com.pelrafen.videox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class ActivitySelFolder extends Activity {
	String path;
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
		  setContentView(R.layout.dlgselfolder);
		  final TextView foldername=(TextView)findViewById(R.id.selfoldername);
		  foldername.setText(App.getInstance().sp.getString("NEWFOLDER","/ExDOWNLOADS"));
		  Animation ani=AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);  
		  findViewById(R.id.selok).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) { 
					// The result carries no data; the folder is passed on only through the
					// NEWFOLDER preference.
					Intent i = new Intent();
					setResult(RESULT_OK, i);
					ActivitySelFolder.this.finish();
				}
			});
		 findViewById(R.id.selcancel).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					 Intent i = new Intent();
					setResult(RESULT_CANCELED, i);
					ActivitySelFolder.this.finish();
				}
			});
		 findViewById(R.id.selchange).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) { 
					startActivityForResult(new Intent(App.getInstance(), FileSystemActivity.class), 100);
				}
			});
		  findViewById(R.id.selll).startAnimation(ani);	
	 }
	 @Override 
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {	    
	    // Only a successful pick with data for request 100 changes anything; backing out of the
	    // picker leaves the stored folder as it was.
	    if ((requestCode == 100) && (resultCode == RESULT_OK) && (data != null)) {
	     String folder=data.getStringExtra("FOLDER");
	     SharedPreferences.Editor e=App.getInstance().sp.edit();
	     e.putString("NEWFOLDER", folder);
	     // commit writes synchronously, so the preference already holds the new value when the
	     // label is read back below.
	     e.commit();
	     TextView foldername=(TextView)findViewById(R.id.selfoldername);
	     foldername.setText(App.getInstance().sp.getString("NEWFOLDER","/ExDOWNLOADS"));
	    }
	    super.onActivityResult(requestCode, resultCode, data); 
	    }

}
