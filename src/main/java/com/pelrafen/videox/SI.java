/*
 * Holds a bitmap together with its file name and a used flag.
 */
package com.pelrafen.videox;

import android.graphics.Bitmap;

public class SI {
	Bitmap bitmap;
	boolean	used;
	String filename;
}
