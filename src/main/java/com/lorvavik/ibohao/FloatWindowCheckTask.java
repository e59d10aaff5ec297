/*
 * Periodic check whose window changes are posted to the service handler as runnables rather than
 * done on the timer thread.
 */
package com.lorvavik.ibohao;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvavik.floatwindow.FloatWindowManager;

import java.util.TimerTask;

/**
 * Timer job that matches the floating window to the preference and to isLauncherOnTop.
 */
final class FloatWindowCheckTask extends TimerTask
{
	final IbohaoService service;

	FloatWindowCheckTask(IbohaoService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences
						(service.getApplicationContext());
		// A missing preferences object or key both count as enabled.
		boolean floatWindow = spref == null ? true :
			spref.getBoolean("float_window_enable", true);
		// Show only when enabled, the launcher is on top and the window is hidden. Hide when
		// disabled, which posts on every run while off, or when the launcher is not on top and the
		// window shows. Otherwise nothing is posted.
		if (floatWindow && service.isLauncherOnTop() &&
			!FloatWindowManager.isShowing()) {
			service.handler.post(
				new EnableFloatWindowRunnable(this));
		} else if (!floatWindow || (!service.isLauncherOnTop() &&
			FloatWindowManager.isShowing())) {
			service.handler.post(
				new DisableFloatWindowRunnable(this));
		}
	}
}
