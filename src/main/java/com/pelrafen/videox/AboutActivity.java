/*
 * Shows the app's about screen. Before inflating the layout it applies one of four styles picked
 * by the saved "THEME" integer. It then fills in the installed version name and the app name, and
 * wires three buttons: close, donate and store page. The donate button opens dialog 333 through
 * onCreateDialog, and that dialog's Yes button starts ActivityDonat.
 */
package com.pelrafen.videox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {
	 @Override 
     protected void onCreate(Bundle savedInstanceState) { 
		  super.onCreate(savedInstanceState); 
		  // The theme is set before setContentView so the inflated views use that style; a stored
		  // value outside 0–3 keeps the activity's default theme.
		  switch (App.getInstance().sp.getInt("THEME", 0)){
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
		  setContentView(R.layout.about); 	
		  // v stays empty if the package lookup fails, so the version label then shows blank text.
		  String v="";
		  try {
			v=App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		
		}
		  TextView ver=(TextView)findViewById(R.id.aboutversion);
		  ver.setText(v);  
		  TextView name=(TextView)findViewById(R.id.aboutname);
		  name.setText(R.string.app_name);
		  findViewById(R.id.aboutbtnhide).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					AboutActivity.this.finish();					
				}
			});
		  findViewById(R.id.aboutdonat).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {					
					// The id 333 must match the case in onCreateDialog, or that method returns
					// null.
					showDialog(333);
				}
			});
		  findViewById(R.id.aboutplay).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					getPlay();				
				}
			});
	 }
	  private void  getPlay(){		  
			 String packageName="";
				try {
					packageName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).packageName;
					startActivity(new Intent(Intent.ACTION_VIEW, 
				            Uri.parse("market://details?id="+packageName)));				 
				} catch (Exception e) {
				   App.getInstance().showToast(App.getInstance().getString(R.string.error));  
				} 					 
		 }   
	  protected Dialog onCreateDialog(int id) {
			AlertDialog dialog = null;
			// Any id other than 333 falls through and returns null.
			switch (id) {
			case 333:
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(R.string.app_name);
				ad.setMessage(R.string.textdonat);
				// Yes opens the donate screen.
				ad.setPositiveButton(App.getInstance().getString(R.string.yes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						startActivity(new Intent(AboutActivity.this, ActivityDonat.class));
					}
				});
			    dialog= ad.create();
				break;
			}
			return dialog;}
	  

}
