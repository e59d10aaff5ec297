/*
 * A thread that runs one SearchEngine.runSearch, which posts its result message to the given
 * handler.
 */
package com.lorvavik.search;

import android.os.Handler;

final class SearchThread extends Thread
{
	final SearchEngine owner;
	final Handler handler;

	SearchThread(final SearchEngine engine, final Handler h)
	{
		owner = engine;
		handler = h;
	}

	@Override
	public final void run()
	{
		owner.runSearch(handler);
	}
}
