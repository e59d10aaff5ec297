/*
 * Holds one listed number with its matched span and its location name; entries sort by code in
 * ascending order.
 */
package com.lorvavik.search;

public final class ListEntry implements Comparable
{
	public long id;
	public String title;
	/**
	 * A start of -1 with length 0 means no match; runSearch resets both when the query is not in
	 * the title.
	 */
	public int matchStart = -1;
	public int matchLength = 0;
	public boolean primary;
	public String location = "";
	public int code = 0;

	@Override
	public final int compareTo(final Object param)
	{
		final ListEntry entry = (ListEntry) param;
		return code - entry.code;
	}
}
