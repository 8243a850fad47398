/*
 * Plain state for one opened list of elements; title and href start empty and page starts at 0.
 */
package com.pelrafen.videox;

import java.util.ArrayList;

public class RM_ElemInfo {
	String elemtitle;
	String elemhref;
	int page;
	boolean elemtypeissearch;
	int elemscroolpos;
	boolean bookmarkabletarget;
	boolean parclear;
	ArrayList<EXItem> elements;
	String cururl;
	
	public RM_ElemInfo(){
		elemtitle="";
		elemhref="";
		page=0;
	}
}
