/*
 * Watches the call log and, while the activity shows it, restarts the call-log query on the
 * activity's handler. Changes that arrive in other display modes are dropped.
 */
package com.lorvavik.ibohao;

import android.database.ContentObserver;
import android.provider.CallLog.Calls;

/**
 * Restarts the call log query when the call log changes while the call log shows.
 */
final class CallLogObserver extends ContentObserver {
	final IbohaoActivity activity;
	CallLogObserver(IbohaoActivity activity) {
		super(activity.handler);
		this.activity = activity;
	}
	final void register() {
		// Registered on every resume, so an earlier registration is dropped first.
		unregister();
		// true also reports changes to URIs below Calls.CONTENT_URI, such as single calls.
		activity.getContentResolver().registerContentObserver(Calls.CONTENT_URI, true, this);
	}
	final void unregister() {
		activity.getContentResolver().unregisterContentObserver(this);
	}
	@Override
	public final void onChange(boolean selfChange) {
		if (activity.displayMode == IbohaoActivity.CALL_LOG) {
			activity.startCallLogQuery();
		}
	}
}
