/*
 * Plain holder for one number's cached name, label, type and list position.
 */
package com.lorvavik.ibohao;

final class SearchEntry {
	String number;
	String cachedName;
	String numberLabel;
	int position;
	int numberType;
}
