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
		// Only mostly horizontal flings faster than 100 px/s switch displayMode: left gives
		// 142606340, right gives 134217748.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (velocityX < -100) {
				activity.displayMode = 142606340;
				activity.updateModeTabs();
			} else if (velocityX > 100) {
				activity.displayMode = 134217748;
				activity.updateModeTabs();
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
