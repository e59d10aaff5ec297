/*
 * Turns per-section row counts into start positions and answers SectionIndexer lookups in both
 * directions. sections and counts must be equally long.
 */
package com.lorvavik.ibohao;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Sections given in list order with the number of rows each holds.
 */
final class SectionIndex implements SectionIndexer {
	private final String[] sections;
	private final int[] positions;
	private final int count;

	SectionIndex(String[] sections, int[] counts) {
		this.sections = sections;
		positions = new int[counts.length];
		int position = 0;
		// Running sum: counts {3, 2} give positions {0, 3} and count 5.
		for (int i = 0; i < counts.length; i++) {
			positions[i] = position;
			position += counts[i];
		}
		count = position;
	}

	@Override
	public final Object[] getSections() {
		return sections;
	}

	@Override
	public final int getPositionForSection(int section) {
		return section < 0 || section >= sections.length ? -1 : positions[section];
	}

	@Override
	public final int getSectionForPosition(int position) {
		if (position < 0 || position >= count) {
			return -1;
		}
		int index = Arrays.binarySearch(positions, position);
		// A miss returns -(insertion point) - 1, so -index - 2 is the section that starts before
		// the position. Position 4 in {0, 3} yields -3, and then section 1.
		return index >= 0 ? index : -index - 2;
	}
}
