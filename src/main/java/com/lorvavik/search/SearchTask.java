/*
 * Runs one loading job for SearchEngine: mode 0 loads sources, 1 loads contact details and 2
 * reloads everything. In a finally block it then flushes ResultRegistry and, if a handler is set,
 * sends a message whose what is 0, 1 or 3 respectively, even when the job throws.
 */
package com.lorvavik.search;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class SearchTask implements Runnable
{
	final SearchEngine owner;
	final int mode;
	final Context context;
	final Handler handler;

	SearchTask(final SearchEngine engine, final int taskMode, final Context ctx, final Handler h)
	{
		owner = engine;
		mode = taskMode;
		context = ctx;
		handler = h;
	}

	@Override
	public final void run()
	{
		int what = 0;
		try
		{
			switch (mode)
			{
				case 0:
					owner.loadSources(context);
					break;
				case 1:
					owner.getContacts().loadDetails(context);
					what = 1;
					break;
				case 2:
					owner.reloadAll(context);
					what = 3;
					break;
				default:
					break;
			}
		}
		finally
		{
			ResultRegistry.flush();
			if (handler != null)
			{
				final Message message = new Message();
				message.what = what;
				handler.sendMessage(message);
			}
		}
	}
}
