/*
 * Holds one partial match: its word level, matched text, offsets and source suggestion.
 */
package com.lorvavik.search;

import java.util.ArrayList;

public final class SearchMatch
{
	int level = 0;
	String text = "";
	int pos = 0;
	boolean matched = false;
	Suggestion source = null;
	ArrayList offsets = new ArrayList();
}
