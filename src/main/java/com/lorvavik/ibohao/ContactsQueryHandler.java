/*
 * Receives asynchronous contact query results, hands the cursor to the activity's adapter, then
 * restores any saved list state once.
 */
package com.lorvavik.ibohao;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;

import java.lang.ref.WeakReference;

final class ContactsQueryHandler extends AsyncQueryHandler {
	/**
	 * Held weakly so a pending query does not keep the activity alive.
	 */
	protected final WeakReference activityRef;

	public ContactsQueryHandler(Context context)
	{
		super(context.getContentResolver());
		activityRef = new WeakReference((IbohaoContactsActivity)context);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor c)
	{
		final IbohaoContactsActivity activity = 
			(IbohaoContactsActivity)activityRef.get();
		// With no live activity nothing will own the cursor, so it is closed here.
		if (activity == null || activity.isFinishing()) {
			if (c != null) {
				c.close();
			}
			return ;
		}
		activity.adapter.changeCursor(c);

		final Parcelable savedListState = activity.savedListState;
		// Cleared after use, so later reloads keep the current scroll position.
		if (savedListState != null) {
			activity.listView.onRestoreInstanceState(savedListState);
			activity.savedListState = null;
		}
	}
}
