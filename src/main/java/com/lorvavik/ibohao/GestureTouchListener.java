/*
 * Feeds every touch event on the view to a gesture detector built around a FlingListener, with
 * long press turned off, and returns the detector's result as whether the event was consumed.
 */
package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class GestureTouchListener implements View.OnTouchListener {
	final IbohaoActivity activity;
	GestureDetector gestureDetector;

	GestureTouchListener(IbohaoActivity activity) {
		this.activity = activity;
		gestureDetector = new GestureDetector(new FlingListener(activity));
		gestureDetector.setIsLongpressEnabled(false);
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	 
}
