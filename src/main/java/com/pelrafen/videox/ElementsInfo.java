/*
 * Holds a page's URL, paging, scroll position and bookmark data.
 */
package com.pelrafen.videox;

public class ElementsInfo {
	String url;
	long currentPage;
	long pages;
	boolean bookmarkable;
	int w;
	int scrollY;
	String nameforbokm;
}
