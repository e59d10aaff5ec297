/*
 * On confirm, copies each quick-check flag into the search engine's enabled-source table and
 * stores it under the matching preference key, then commits all of the keys together. If
 * ContactSource reports that details are needed, it shows progress and starts search task 1 with
 * the activity's handler.
 */
package com.lorvavik.ibohao;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.lorvavik.search.ContactSource;
import com.lorvavik.search.SearchEngine;

final class SavePreferencesClickListener implements DialogInterface.OnClickListener {
	final IbohaoActivity activity;
	SavePreferencesClickListener(IbohaoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
    	int size = IbohaoActivity.SEARCH_PREF_KEYS.length;
    	// quickCheckChecked and SearchEngine.sourceEnabled must be at least as long as SEARCH_PREF_KEYS, and
    	// each index must mean the same source in all three.
    	for (int i = 0; i < size; i++) {
    		boolean state = IbohaoActivity.quickCheckChecked[i];
    		SearchEngine.sourceEnabled[i] = state;
    		editor.putBoolean(IbohaoActivity.SEARCH_PREF_KEYS[i], state);
    	}
		// commit writes synchronously and runs before the task starts, so the new flags are saved
		// before any search work begins.
		editor.commit();
		if (ContactSource.needsDetails()) {
			activity.showProgress();
			activity.searchEngine.startTask(activity, activity.handler, 1);
		}
	}
}
