package com.quadevio.attributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 47 attributes of an element, in the column order of OBJECTSVERSIONS and WEIGHTSOBJECT.
 * Every value starts as "" and is never null.
 */
public class AttributesList {

	public static final String[] NAMES = { "ID", "NAME", "CLASS", "XPATH", "CSSSELECTOR", "POSX", "POSY", "WIDTH",
			"HEIGHT", "TAG", "TYPE", "CHILDNUMBER", "SIBLINGSNUMBER", "NUMSIBLINGR", "NUMSIBLINGL", "CONTENTEDITABLE",
			"ENABLED", "HREF", "SRC", "ALT", "TITLE", "TEXT", "TEXTLENGTH", "MAXLENGTH", "SIZE", "COLOR", "ACTION",
			"ROWS", "COLS", "REQUIRED", "READONLY", "VALUE", "ISIDUNIQUE", "TOTALIDS", "ISNAMEUNIQUE", "TOTALNAMES",
			"ISCLASSUNIQUE", "TOTALCLASSNAME", "LINKTEXT", "NUMATTRIBUTES", "TEXTSIBLINGPREV", "TEXTSIBLINGNEXT",
			"TEXTPARENT", "LEFTTEXT", "TOPTEXT", "RIGHTTEXT", "BOTTOMTEXT" };

	private final String[] values = new String[NAMES.length];

	public AttributesList() {
		Arrays.fill(values, "");
	}

	/**
	 * Sets one attribute by its column name; a null value is kept as "".
	 */
	public void set(String name, String value) {
		values[Arrays.asList(NAMES).indexOf(name)] = value == null ? "" : value;
	}

	public List<String> toListAttributes() {
		return new ArrayList<String>(Arrays.asList(values));
	}

	public int getNumberOfAttributes() {
		return NAMES.length;
	}
}
