/*
 * Shows the keypad on an upward fling faster than 50 pixels per second and hides it on a downward
 * fling faster than 1000, leaving slower flings alone.
 */
package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener extends GestureDetector.SimpleOnGestureListener
{
	final IbohaoActivity activity;

	FlingListener(IbohaoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (velocityY < -50.0F)
			this.activity.setKeypadVisible(true);
		else if (velocityY > 1000.0F)
			this.activity.setKeypadVisible(false);
		// The superclass returns false, so the fling is never reported as consumed.
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
