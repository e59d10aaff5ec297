package com.lorvavik.ibohao;

/**
 * Plain data holder. Unset fields stay null or 0.
 */
final class SearchEntry {
	String name;
	String label;
	String value;
	int type;
	int count;
}
