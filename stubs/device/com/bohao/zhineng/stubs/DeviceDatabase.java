// Stand-in for the phone's own storage behind its contacts, call log, media and browser
// providers: one in-memory SQLite database that holds the tables of all four.
package com.bohao.zhineng.stubs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DeviceDatabase extends SQLiteOpenHelper {
    /** The database the stand-in providers use; PhoneStubs.install() makes a fresh one. */
    static DeviceDatabase current;

    DeviceDatabase(Context context) {
        // A null name makes the database in-memory, so its rows are gone once the instance is
        // dropped, unlike the phone's providers, which keep theirs on storage across restarts.
        super(context, null, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " starred INTEGER DEFAULT 0, sort_key TEXT, in_visible_group INTEGER DEFAULT 1,"
                + " times_contacted INTEGER DEFAULT 0, photo_id INTEGER, lookup TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                + " data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, is_primary INTEGER DEFAULT 0,"
                + " is_super_primary INTEGER DEFAULT 0, account_type TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
                + " new INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                + " _data TEXT)");
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                + " visits INTEGER DEFAULT 0, date INTEGER, bookmark INTEGER DEFAULT 0, title TEXT,"
                + " favicon BLOB, thumbnail BLOB, touch_icon BLOB, user_entered INTEGER, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
