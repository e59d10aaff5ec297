/*
 * Expands or collapses the group whose more button was clicked. A view no longer in the list gives
 * position -1 and is ignored.
 */
package com.lorvavik.ibohao;

import android.view.View;

final class MoreClickListener implements View.OnClickListener
{
	final CallLogAdapter adapter;

	MoreClickListener(CallLogAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View view)
	{
		int position = this.adapter.activity.listView.getPositionForView(view);
		if (position != -1)
			this.adapter.activity.callLogAdapter.toggleGroup(position);
	}
}
