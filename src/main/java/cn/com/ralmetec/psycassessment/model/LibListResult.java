/*
 * Library listing split into activated and other libraries, with an integer grouping value.
 */
package cn.com.ralmetec.psycassessment.model;

import java.util.ArrayList;

public class LibListResult extends BaseModel {
	public int grouping;

	/**
	 * Unlike Factor's list, these have no initialiser and stay null until assigned.
	 */
	public ArrayList<Library> activatedLibs;
	public ArrayList<Library> otherLibs;
}
