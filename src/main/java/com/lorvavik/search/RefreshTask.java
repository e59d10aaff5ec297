/*
 * Refreshes popularity ranks in the background. With force set, it first updates contact call
 * counts. It then reloads each enabled source's hot file into that source's result map, keeping
 * ContactSource.hotLoading true for the run. Slots 11, 12 and 13 of sourceEnabled gate apps, music
 * and bookmarks, as in loadSources.
 */
package com.lorvavik.search;

import android.content.Context;
import android.os.AsyncTask;

final class RefreshTask extends AsyncTask
{
	final SearchEngine owner;
	final boolean force;
	final Context context;

	RefreshTask(final SearchEngine engine, final boolean forceRefresh, final Context ctx)
	{
		owner = engine;
		force = forceRefresh;
		context = ctx;
	}

	@Override
	protected final Object doInBackground(final Object... params)
	{
		ContactSource.hotLoading = true;
		if (force)
		{
			owner.contacts.updateCallCounts(context);
		}
		if (SearchEngine.sourceEnabled[11])
		{
			RankStore.loadRanks(context,
					owner.appResults, "app_hot.txt");
		}
		if (SearchEngine.sourceEnabled[12])
		{
			RankStore.loadRanks(context,
					owner.musicResults, "music_hot.txt");
		}
		if (SearchEngine.sourceEnabled[13])
		{
			RankStore.loadRanks(context,
					owner.bookmarkResults, "bookmark_hot.txt");
		}
		ContactSource.hotLoading = false;
		return null;
	}
}
