/*
 * Closes the settings popup, then passes the clicked item's row id, narrowed to int, to the
 * activity's settings menu handler.
 */
package com.lorvavik.ibohao;

import android.view.View;
import android.widget.AdapterView;

final class PopupItemClickListener implements AdapterView.OnItemClickListener {
	final IbohaoActivity activity;
	PopupItemClickListener(IbohaoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		activity.settingsPopup.dismiss();
		activity.onSettingsMenuItemClick((int)id);
	}
	
}
