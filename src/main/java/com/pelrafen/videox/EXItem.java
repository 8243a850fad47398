/*
 * Holds the values read for one entry in private fields, reached through setters and getters that
 * store and return them unchanged with no checks. Until set, every string and list is null, and w
 * and h are 0. The files and the playlist are each held as a list of string-to-string maps.
 */
package com.pelrafen.videox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One entry that EXParser reads from a page: a section, a list item or a whole item with its
 * files. image is the local thumbnail file, set once the thumbnail loader has fetched it.
 */
public class EXItem {
	private String name;
	private String href;
	private String hrefresponses;
	private String responsesCount;
	private String imagehref;
	private int w;
	private int h;
	private String description;
	private String date;
	private String count;
	private String image;
	private ArrayList<HashMap<String, String>> files;
	private ArrayList<HashMap<String, String>> playlist;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public String getHrefresponses() {
		return hrefresponses;
	}
	public void setHrefresponses(String hrefresponses) {
		this.hrefresponses = hrefresponses;
	}
	public String getResponsesCount() {
		return responsesCount;
	}
	public void setResponsesCount(String responsesCount) {
		this.responsesCount = responsesCount;
	}
	public String getImagehref() {
		return imagehref;
	}
	public void setImagehref(String imagehref) {
		this.imagehref = imagehref;
	}
	public int getW() {
		return w;
	}
	public void setW(int w) {
		this.w = w;
	}
	public int getH() {
		return h;
	}
	public void setH(int h) {
		this.h = h;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	/**
	 * The stored list itself is returned, so a change made through it changes this item's files.
	 */
	public ArrayList<HashMap<String, String>> getFiles() {
		return files;
	}
	/**
	 * The caller's list is kept as given, not copied; null is accepted and later returned as it
	 * is.
	 */
	public void setFiles(ArrayList<HashMap<String, String>> files) {
		this.files = files;
	}
	public ArrayList<HashMap<String, String>> getPlaylist() {
		return playlist;
	}
	/**
	 * As with setFiles, the list is stored by reference.
	 */
	public void setPlaylist(ArrayList<HashMap<String, String>> playlist) {
		this.playlist = playlist;
	}
}
