/*
 * Runs content-resolver queries off the main thread and hands each finished cursor to the
 * activity's call log adapter. createHandler swaps in SafeWorkerHandler as the worker, so SQLite
 * disk I/O, full-database and corrupt-database exceptions raised during a query are logged and
 * dropped instead of propagating. The activity is held only weakly. onQueryComplete closes the
 * cursor when the activity is gone or finishing, and otherwise clears the loading flag before
 * passing the cursor on.
 */
package com.lorvavik.ibohao;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

final class CallLogQueryHandler extends AsyncQueryHandler {
	private final WeakReference activityRef;

    @Override
    protected final Handler createHandler(Looper looper) {
        return new SafeWorkerHandler(this, looper);
    }

    public CallLogQueryHandler(Context context) {
        super(context.getContentResolver());
        // The cast requires the context to be an IbohaoActivity; any other Context throws
        // ClassCastException here.
        activityRef = new WeakReference<IbohaoActivity>((IbohaoActivity)context);
    }

    @Override
    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
		IbohaoActivity activity = (IbohaoActivity)activityRef.get();
		if ((activity == null) || activity.isFinishing()) {
			cursor.close();
			return;
		}
		CallLogAdapter adapter = activity.callLogAdapter;
		adapter.setLoading(false);
		adapter.updateCursor(cursor);
    }

    public static final class SafeWorkerHandler extends AsyncQueryHandler.WorkerHandler {

        public SafeWorkerHandler(CallLogQueryHandler queryHandler, Looper looper) {
            // WorkerHandler is an inner class of AsyncQueryHandler, so it needs this qualified
            // super call to bind to its enclosing query handler.
            queryHandler.super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
            } catch (SQLiteDiskIOException exc) {
                Log.w("ibohao", "Exception on background worker thread", exc);
            } catch (SQLiteFullException exc) {
                Log.w("ibohao", "Exception on background worker thread", exc);
            } catch (SQLiteDatabaseCorruptException exc) {
                Log.w("ibohao", "Exception on background worker thread", exc);
            }
        }
    }
}
