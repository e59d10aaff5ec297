/*
 * Batches photo reads on its own looper. processQueue posts a message, and handleMessage drains
 * every id pending in the loader, fetches them all with one query, caches a blob or null for each,
 * then wakes the loader. The thread must be started before processQueue, because the handler is
 * built on getLooper(), which has no looper to give before start.
 */
package com.lorvavik.ibohao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;

/**
 * Reads the photos that the loader waits for on its own thread, caches them and tells the loader
 * with message 2.
 */
final class ContactPhotoWorker extends HandlerThread implements Handler.Callback {
	private final ContactPhotoLoader loader;
	private final ContentResolver resolver;
	private final ArrayList<Long> ids = new ArrayList<Long>();
	private final ArrayList<String> idStrings = new ArrayList<String>();
	private Handler workerHandler;

	ContactPhotoWorker(ContactPhotoLoader loader, ContentResolver resolver) {
		super("ContactPhotoWorker");
		this.loader = loader;
		this.resolver = resolver;
	}

	final void processQueue() {
		if (workerHandler == null) {
			workerHandler = new Handler(getLooper(), this);
		}
		workerHandler.sendEmptyMessage(0);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		loader.collectPendingIds(ids, idStrings);
		if (ids.isEmpty()) {
			return true;
		}
		StringBuilder selection = new StringBuilder(Data._ID + " IN (");
		for (int i = 0; i < ids.size(); i++) {
			// One placeholder per id, so three ids give "_id IN (?,?,?)".
			selection.append(i == 0 ? "?" : ",?");
		}
		selection.append(')');
		Cursor cursor = resolver.query(Data.CONTENT_URI, loader.projection, selection.toString(),
				idStrings.toArray(ContactPhotoLoader.EMPTY_STRINGS), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Boxed to Long so that ids.remove drops this value rather than the element at
				// that index. The code reads the first column as the id and the second as the
				// blob.
				Long id = cursor.getLong(0);
				loader.cachePhoto(id, cursor.getBlob(1));
				ids.remove(id);
			}
			cursor.close();
		}
		// Ids that were not found have no photo.
		for (Long id : ids) {
			loader.cachePhoto(id, null);
		}
		loader.handler.sendEmptyMessage(2);
		return true;
	}
}
