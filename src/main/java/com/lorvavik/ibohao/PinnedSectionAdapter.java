/*
 * Consulted by PinnedHeaderListView for each position: getPinnedHeaderState chooses the state, and
 * configurePinnedHeader binds the header view with the alpha to draw it at.
 */
package com.lorvavik.ibohao;

import android.view.View;

/**
 * An adapter whose sections PinnedHeaderListView pins. State 0 shows no header, 1 a pinned one and
 * 2 one being pushed up by the next section.
 */
interface PinnedSectionAdapter {
	int getPinnedHeaderState(int position);

	void configurePinnedHeader(View header, int position, int alpha);
}
