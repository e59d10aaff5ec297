// Stand-in for what the phone's contacts, call log, media and browser providers share: each URI
// names rows of one table, which are read, inserted, updated and deleted with real SQL in
// DeviceDatabase.
package com.bohao.zhineng.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

abstract class StubProvider extends ContentProvider {

    /** The rows a URI names: those of table, read through source, that match where. */
    static final class Target {
        final String table;
        final String where;
        final String[] whereArgs;
        String source;
        String[] sourceArgs = {};

        Target(String table, String where, String... whereArgs) {
            this.table = table;
            this.source = table;
            this.where = where;
            this.whereArgs = whereArgs;
        }
    }

    abstract Target target(Uri uri);

    /** URIs told of every change besides the changed URI itself. */
    abstract Uri[] alsoNotified();

    static SQLiteDatabase db() {
        return DeviceDatabase.current.getWritableDatabase();
    }

    /** The URI's own restriction AND the caller's selection, which goes in as "(" + selection + ")". */
    static String where(Target t, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return t.where;
        }
        return (t.where == null ? "" : t.where + " AND ") + "(" + selection + ")";
    }

    static String[] args(String[]... parts) {
        ArrayList<String> all = new ArrayList<String>();
        for (String[] part : parts) {
            if (part != null) {
                all.addAll(Arrays.asList(part));
            }
        }
        return all.toArray(new String[all.size()]);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI has a null MIME type here, while the phone's contacts provider returns types
        // such as Contacts.CONTENT_TYPE for its URIs.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        String where = where(t, selection);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + t.source
                + (where == null ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor cursor = db().rawQuery(sql, args(t.sourceArgs, t.whereArgs, selectionArgs));
        // Like the phone's providers, cursors watch their whole authority.
        cursor.setNotificationUri(getContext().getContentResolver(), new Uri.Builder().scheme("content").authority(uri.getAuthority()).build());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insert(target(uri).table, null, values);
        inserted(id, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Called after a row is inserted, before anyone is told. */
    void inserted(long id, ContentValues values) {
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = db().update(t.table, values, where(t, selection), args(t.whereArgs, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = db().delete(t.table, where(t, selection), args(t.whereArgs, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    void changed(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        for (Uri other : alsoNotified()) {
            if (!other.equals(uri)) {
                resolver.notifyChange(other, null);
            }
        }
    }
}
