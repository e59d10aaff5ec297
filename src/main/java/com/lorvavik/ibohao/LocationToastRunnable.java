/*
 * Shows the service's toast with a freshly built view at the top of the screen, offset by a
 * preference, then schedules service.refreshTask after 2000 ms.
 */
package com.lorvavik.ibohao;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;

final class LocationToastRunnable implements Runnable
{
	final IbohaoService service;

	LocationToastRunnable(IbohaoService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences
							(service);
		// The offset is stored as text: a blank or non-numeric value gives 0, and " 120 " gives
		// 120 after trimming.
		String position = spref.getString("attr_display_location", "0").trim();
		int yOffset = 0;
		if (!TextUtils.isEmpty(position)) {
			try {
				yOffset = Integer.parseInt(position);
			} catch (NumberFormatException e) {
				yOffset = 0;
			}
		}
		service.toast.setView(service.createView());
		service.toast.setGravity(Gravity.TOP, 0, yOffset);
		service.toast.show();
		service.handler.postDelayed(service.refreshTask, 2000);
	}
}
