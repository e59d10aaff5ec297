package com.lorvavik.ibohao;

import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * Closes the activity's popup when a touch lands outside its grid.
 */
final class DismissOnTouchListener implements View.OnTouchListener {
	final IbohaoActivity activity;
	DismissOnTouchListener(IbohaoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// Dismiss the popup unless the touch is on the grid itself
		if (!(view instanceof GridView)) {
			activity.settingsPopup.dismiss();
		}
		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
	}
}
