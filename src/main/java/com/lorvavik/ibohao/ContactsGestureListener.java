/*
 * Gesture listener for the contacts screen that turns horizontal flings into a switch of the
 * activity's displayMode, then refreshes the mode tabs.
 */
package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ContactsGestureListener extends GestureDetector.SimpleOnGestureListener {
	final IbohaoContactsActivity activity;
	
	ContactsGestureListener(IbohaoContactsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Only mostly horizontal flings faster than 100 px/s switch displayMode: left gives all
		// contacts, right gives favorites.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (velocityX < -100) {
				activity.displayMode = IbohaoContactsActivity.DISPLAY_ALL_CONTACTS;
				activity.updateModeTabs();
			} else if (velocityX > 100) {
				activity.displayMode = IbohaoContactsActivity.DISPLAY_FAVORITES;
				activity.updateModeTabs();
			}
		}
		// The base onFling result is returned, so the fling is not reported as consumed.
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
