package com.pelrafen.videox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The thumbnail view of a list cell (layout elementitem); the grid recycles its cells, and
 * ImageMaster fills it.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this two-argument constructor; without it elementitem could not
	 * create this view.
	 */
	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
