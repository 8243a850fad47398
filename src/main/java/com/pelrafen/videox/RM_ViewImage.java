/*
 * Shows a single image in a WebView by wrapping App.imageviewUrl in a minimal HTML page. The
 * view's background follows the THEME setting, and zoom controls are turned on.
 */
package com.pelrafen.videox;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

public class RM_ViewImage extends RM_Screen {

	
	RM_MainActivity main;
	
	View root;

	public RM_ViewImage(RM_MainActivity activity)
	{
		super();
		main = activity;
		root = App.getInstance().lInflater.inflate(R.layout.fragmentviewimage, main.root, false);
		root.findViewById(R.id.imback).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	main.back();
		    }
		  });
		webView = (WebView) root.findViewById(R.id.webViewimage);
		// Theme 2 uses a dark blue background; themes 0 and 3 use white.
		switch (App.getInstance().sp.getInt("THEME", 0))
		{
		case 0:
			webView.setBackgroundColor(Color.WHITE);
			break;
		case 1:
			webView.setBackgroundColor(Color.BLACK);
			break;
		case 2:
			webView.setBackgroundColor(Color.argb(255, 20, 50, 90));
			break;
		case 3:
			webView.setBackgroundColor(Color.WHITE);
			break;
		} 

	}

	WebView webView;
	 
	@Override
	public View getContent() {
		return root;
	}

	@Override
	public boolean backToClose() {
		return false;
	}
	
	/**
	 * Clears the old page first; with a null URL the view stays blank. A path starting with "/" is
	 * written back into App.imageviewUrl as EXHOST plus that path, for example "/img/a.jpg"
	 * becomes EXHOST + "/img/a.jpg".
	 */
	public void loadImage()
	{
		webView.clearView();
		if (App.getInstance().imageviewUrl != null) 
		{
			if (App.getInstance().imageviewUrl.startsWith("/")) App.getInstance().imageviewUrl = App.EXHOST + App.getInstance().imageviewUrl;
			webView.getSettings().setBuiltInZoomControls(true);
		  String imgSrcHtml = "<html><img src='" + App.getInstance().imageviewUrl + "' /></html>";
		  webView.loadData(imgSrcHtml, "text/html", "UTF-8");
		}
	}

}
