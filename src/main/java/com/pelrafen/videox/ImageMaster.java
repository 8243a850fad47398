package com.pelrafen.videox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Puts local image files into image views. Each file is decoded once and kept as an SI entry;
 * later calls for the same file reuse that bitmap.
 */
public class ImageMaster {

	/**
	 * Entries are only ever added here, one per decoded path.
	 */
	private ArrayList<SI> images = new ArrayList<SI>();

	/** The files are read by path, so the context is not kept. */
	public ImageMaster(Context context) {
	}

	/**
	 * Shows the image file at path in iv. With a positive width and height a larger image is
	 * scaled down to that size; -1 keeps the image's own size. A file that cannot be decoded
	 * leaves the view as it was.
	 */
	public void loadBitmap(String path, ImageView iv, int width, int height) {
		SI si = getImage(path);
		if (si == null)
			return;
		si.used = true;
		Bitmap b = si.bitmap;
		// Scales only if the image is larger on either side, and to exactly width by height. For
		// example, 400x300 with 200x200 gives 200x200.
		if (width > 0 && height > 0 && (b.getWidth() > width || b.getHeight() > height))
			b = Bitmap.createScaledBitmap(b, width, height, true);
		iv.setImageBitmap(b);
	}

	/**
	 * The lookup and the add share one lock, so two threads asking for the same new path cannot
	 * both decode it and add two entries.
	 */
	private synchronized SI getImage(String path) {
		for (SI si : images)
			if (si.filename.equals(path))
				return si;
		Bitmap b = BitmapFactory.decodeFile(path);
		// A failed decode is not cached, so the next call tries the file again.
		if (b == null)
			return null;
		SI si = new SI();
		si.bitmap = b;
		si.filename = path;
		images.add(si);
		return si;
	}
}
