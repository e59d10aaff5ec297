/*
 * Dials the number a call-log row stored as its tag, after passing the activity's launch intent to
 * ContactIntentHelper; a null or empty number does nothing.
 */
package com.lorvavik.ibohao;

import android.text.TextUtils;
import android.view.View;

final class PrimaryClickListener implements View.OnClickListener
{
	final CallLogAdapter adapter;

	PrimaryClickListener(CallLogAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View view)
	{
		String number = (String)view.getTag();
		if (!TextUtils.isEmpty(number))
		{
			ContactIntentHelper.handleCallerIntent(this.adapter.activity, this.adapter.activity.getIntent());
			DialerHelper.dial(this.adapter.activity, number, false);
		}
	}
}
