/*
 * Writes each tick into the static array IbohaoActivity.quickCheckChecked at the clicked item's
 * index, so the array needs a slot for every item of the dialog.
 */
package com.lorvavik.ibohao;

import android.content.DialogInterface;

/**
 * Stores each tick of the quick-check dialog until SavePreferencesClickListener saves them.
 */
final class QuickCheckChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final IbohaoActivity activity;
	QuickCheckChoiceListener(IbohaoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		IbohaoActivity.quickCheckChecked[which] = isChecked;
	}
}
