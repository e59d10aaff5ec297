/*
 * Posted by FloatWindowCheckTask to run on the service handler; it locks the floating view's
 * position and hides the floating window.
 */
package com.lorvavik.ibohao;

import com.lorvavik.floatwindow.FloatWindowManager;
import com.lorvavik.floatwindow.FloatingView;

final class DisableFloatWindowRunnable implements Runnable
{
	final FloatWindowCheckTask task;

	DisableFloatWindowRunnable(FloatWindowCheckTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		FloatingView.positionLocked = true;
		FloatWindowManager.hide(task.service.getApplicationContext());
	}
}
