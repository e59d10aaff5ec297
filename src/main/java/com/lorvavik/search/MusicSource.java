/*
 * Reads audio rows from the media store and turns each one with a real artist and an .mp3 path
 * into a Candidate of kind 2. Each candidate carries one Suggestion of type 12, which is also
 * registered under the title, and takes the preference-based hotness as its frequency. Each
 * candidate goes into both the shared item list and the ranks map.
 */
package com.lorvavik.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds one Candidate per audio file that has a known artist and an .mp3 path. The ranks map is
 * keyed by the file path stored in key.
 */
public final class MusicSource extends RankStore
{
	public static void loadMusic(final Context context, final ArrayList items, final HashMap ranks)
	{
		final ResultRegistry registry = ResultRegistry.getInstance();
		int hotness = 3;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			final String hot = prefs.getString("music_hot", String.valueOf(3));
			// The preference is stored as a string, so a non-numeric value makes Integer.valueOf
			// throw NumberFormatException here.
			hotness = Integer.valueOf(hot).intValue();
		}
		final Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MusicSource.PROJECTION, null, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				final String singer = cursor.getString(2);
				// Columns follow PROJECTION: 2 is the artist and 3 is _data. Rows with an empty or
				// "<unknown>" artist are skipped.
				if (!TextUtils.isEmpty(singer) && !singer.equals("<unknown>") && cursor.getString(3).endsWith(".mp3"))
				{
					final Candidate item = new Candidate();
					item.kind = 2;
					item.text = cursor.getString(1);
					item.artist = singer;
					item.key = cursor.getString(3);
					item.frequency = hotness;
					final Suggestion entry = new Suggestion();
					entry.type = 12;
					entry.text = item.text;
					registry.register(item.text, entry);
					item.addEntry(entry);
					items.add(item);
					ranks.put(item.key, item);
				}
			}
			cursor.close();
		}
	}

	private static final String[] PROJECTION = new String[]
	{ "_id", "title", "artist", "_data" };
}
