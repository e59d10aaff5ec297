/*
 * When run, sets the activity's digits container to GONE, which also removes it from layout.
 */
package com.lorvavik.ibohao;

import android.view.View;

final class HideViewRunnable implements Runnable {
	final IbohaoActivity activity;
	HideViewRunnable(IbohaoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.digitsContainer.setVisibility(View.GONE);
	}
}
