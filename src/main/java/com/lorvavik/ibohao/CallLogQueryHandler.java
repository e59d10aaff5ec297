package com.lorvavik.ibohao;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Runs call log queries off the UI thread and passes the cursor to the activity's adapter.
 */
final class CallLogQueryHandler extends AsyncQueryHandler {
	/**
	 * A weak reference, so a pending query does not keep a finished activity in memory.
	 */
	private final WeakReference activityRef;

    @Override
    protected final Handler createHandler(Looper looper) {
        return new SafeWorkerHandler(this, looper);
    }

    public CallLogQueryHandler(Context context) {
        super(context.getContentResolver());
        // The context must be an IbohaoActivity, or the cast throws.
        activityRef = new WeakReference<IbohaoActivity>((IbohaoActivity)context);
    }

    @Override
    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
		IbohaoActivity activity = (IbohaoActivity)activityRef.get();
		if ((activity == null) || activity.isFinishing()) {
			// The cursor is closed here because no adapter will take it.
			cursor.close();
			return;
		}
		CallLogAdapter adapter = activity.callLogAdapter;
		// Loading is cleared before the new cursor is shown.
		adapter.setLoading(false);
		adapter.updateCursor(cursor);
    }
}
