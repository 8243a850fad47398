/*
 * Keeps a deduplicated list of error strings in a file named errors inside the app's private
 * directory, so each distinct error is recorded once across restarts. The constructor loads the
 * list, and addError appends to it and rewrites the whole file with Java serialization.
 */
package com.pelrafen.videox;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ErrorSaver {
	private Context context;
	private File folder;
	private ArrayList<String> errors;
	private void loadErrors() {
		// Starts empty, so a missing or unreadable file yields an empty list; the stored list
		// replaces it only after a full read.
		errors = new ArrayList<String>(0);
		String path = folder.getAbsolutePath() + '/' + "errors";
		ObjectInputStream ois;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			ois = new ObjectInputStream (fis);
			errors = (ArrayList <String>)ois.readObject();
			ois.close();
		} catch (Exception e) {
			try { if (fis != null) fis.close(); } catch (Exception e1) {}
		}
	}
	private void saveErrors() {
		String path = folder.getAbsolutePath() + '/' + "errors";
		ObjectOutputStream oos;
		FileOutputStream fos = null;
		try {
			// Rewrites the whole file on each call; a failed write is ignored, leaving the
			// in-memory list ahead of the file.
			fos = new FileOutputStream(path);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(errors);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			try { if (fos != null) fos.close(); } catch (Exception e1) {}
		}
	}
	/**
	 * Returns null on any read or cast failure.
	 */
	private ArrayList<String> readFromFile(String path) {
		ArrayList<String> res = null;
		try {
			ObjectInputStream ois = new ObjectInputStream (new FileInputStream(path));
			res = (ArrayList <String>)ois.readObject();
			ois.close();
		} catch (Exception e) {
			res = null; 
		}
		return res;
	}
	public ErrorSaver(Context c) {
		context = c;
		// getDir with mode 0 (private) returns the app's directory for the name dir and creates it
		// if needed.
		folder = context.getDir("dir", 0);
		loadErrors();
	}
	/**
	 * Returns false for a duplicate, with no write. A new error is saved to disk at once. A null
	 * error, from a crash with no frame of this app, is kept like any other.
	 */
	public boolean addError(String error) {
		for (String err : errors) {
			// The null-aware comparison makes a second null error a duplicate too.
			if (err == null ? error == null : err.equals(error))
				return false;
		}
		errors.add(error);
		saveErrors();
		return true;
	}
}
