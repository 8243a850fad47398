/*
 * Shows the donation layout and fades in the selll container with the alphain animation; the selno
 * button closes it. Unlike the other screens here, it applies no saved theme.
 */
package com.pelrafen.videox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ActivityDonat extends Activity {
	 @Override 
     protected void onCreate(Bundle savedInstanceState) { 
		  super.onCreate(savedInstanceState); 
		  setContentView(R.layout.dlgdonat);
		  Animation ani=AnimationUtils.loadAnimation(App.getInstance(), R.anim.alphain);
		  findViewById(R.id.selno).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {     
					ActivityDonat.this.finish();
				}
			});
		  findViewById(R.id.selll).startAnimation(ani);
       
	  
	 }

}
