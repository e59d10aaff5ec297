package com.lorvavik.ibohao;

import android.content.AsyncQueryHandler;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Logs and swallows SQLite disk I/O, full-database and corruption errors so they do not escape the
 * worker's message loop. Other exceptions still propagate.
 */
public final class SafeWorkerHandler extends AsyncQueryHandler.WorkerHandler {

    public SafeWorkerHandler(QueryHandler queryHandler, Looper looper) {
        // The qualified super call ties this worker to the given query handler instance.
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
