/*
 * Posted by FloatWindowCheckTask to run on the service handler; it unlocks the floating view's
 * position and shows the floating window.
 */
package com.lorvavik.ibohao;

import com.lorvavik.floatwindow.FloatWindowManager;
import com.lorvavik.floatwindow.FloatingView;

final class EnableFloatWindowRunnable implements Runnable
{
	final FloatWindowCheckTask task;

	EnableFloatWindowRunnable(FloatWindowCheckTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		FloatingView.positionLocked = false;
		FloatWindowManager.show(task.service.getApplicationContext());
	}
}
