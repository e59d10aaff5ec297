/*
 * Runs adapter work on the handler's thread: message 2 starts the lookup worker, 1 rebinds the
 * list with notifyDataSetChanged, and other codes are ignored.
 */
package com.lorvavik.ibohao;

import android.os.Handler;
import android.os.Message;

final class UiHandler extends Handler
{
	final CallLogAdapter adapter;

	UiHandler(CallLogAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public final void handleMessage(Message message)
	{
		switch (message.what)
		{
		default:
			break;
		case 2:
			this.adapter.startWorker();
			break;
		case 1:
			this.adapter.notifyDataSetChanged();
		}
	}
}
