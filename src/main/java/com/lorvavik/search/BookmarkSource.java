/*
 * Reads the browser's bookmarked rows into candidates of kind 3, appends them to items and indexes
 * them by URL. Each bookmark gets one bookmark-title suggestion registered under its title. Every
 * bookmark starts with the bookmark_hot preference value as its frequency.
 */
package com.lorvavik.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.Browser.BookmarkColumns;

import java.util.ArrayList;
import java.util.HashMap;

public final class BookmarkSource extends RankStore {

  public static void loadBookmarks(Context context, ArrayList items, HashMap bookmarksByUrl) {
    ResultRegistry registry = ResultRegistry.getInstance();

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    int hot = 3;
    if(pref != null){
    	// The preference is stored as a string and parsed here; 3 is used when it is absent.
    	hot = Integer.valueOf(pref.getString("bookmark_hot", Integer.toString(3)));
    }
    
    Cursor cur = context.getContentResolver().query(Browser.BOOKMARKS_URI,
    		Browser.HISTORY_PROJECTION, BookmarkColumns.BOOKMARK + " = 1", null, null);
    if(cur != null){
    	while(cur.moveToNext()){
    		Candidate bookmark = new Candidate();
    		bookmark.kind = 3; // bookmark
    		bookmark.text = cur.getString(cur.getColumnIndex(BookmarkColumns.TITLE));
    		bookmark.key = cur.getString(cur.getColumnIndex(BookmarkColumns.URL));
    		bookmark.frequency = hot;
    		Suggestion suggest = new Suggestion();
    		suggest.type = 13; // bookmark title
    		suggest.text = bookmark.text;
    		registry.register(bookmark.text, suggest);
    		bookmark.addEntry(suggest);

    		items.add(bookmark);
    		// Two bookmarks with the same URL both stay in items, but the map keeps only the later
    		// one.
    		bookmarksByUrl.put(bookmark.key, bookmark);
    	}
    	cur.close();
    }
  }
}
