/*
 * Hides the keyboard on every touch, then passes the event to a GestureDetector driven by
 * ContactsGestureListener with long-press detection turned off; the detector's result decides
 * whether the touch is consumed.
 */
package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class ContactsTouchListener implements View.OnTouchListener
{
	final IbohaoContactsActivity activity;
	GestureDetector detector;

	ContactsTouchListener(IbohaoContactsActivity activity)
	{
		this.activity = activity;
		this.detector = new GestureDetector(new ContactsGestureListener(activity));
		this.detector.setIsLongpressEnabled(false);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		this.activity.hideKeyboard();
		return this.detector.onTouchEvent(event);
	}
}
