/*
 * Loads contact photos into ImageViews asynchronously and shows a default picture until each photo
 * is ready. load records each view's photo id in pendingViews and posts message 1 to its handler,
 * which starts a ContactPhotoWorker and asks it to process the queue. collectPendingIds marks
 * waiting entries as loading, and cachePhoto stores decoded results in photoCache. Message 2
 * rechecks every pending view against the cache and reschedules while any remain. Entries move
 * through state 0 (needs loading), 1 (loading) and 2 (finished), and pause, resume and stop gate
 * all of this through the paused flag.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.bohao.zhineng.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class ContactPhotoLoader implements Handler.Callback {

    private final int defaultImageRes;
    private final Context context;
    static final String[] EMPTY_STRINGS = new String[0];
    final String[] projection;
    /**
     * Maps a boxed photo id to its PhotoEntry. Bitmaps are held by SoftReference, so the system
     * may reclaim them, and tryShowCached then sends the id back for loading.
     */
    final ConcurrentHashMap photoCache;
    /**
     * Maps each waiting ImageView to the boxed photo id it should show; a later load for the same
     * view replaces the id.
     */
    final ConcurrentHashMap pendingViews;
    /**
     * Created without a Looper argument, so it uses the constructing thread's looper and
     * handleMessage runs on that thread.
     */
    final Handler handler;
    /**
     * Coalesces requests: while this is true, further scheduleLoad calls send no extra message 1.
     */
    private boolean loadScheduled;
    boolean paused;
    private ContactPhotoWorker workerThread;

    public ContactPhotoLoader(Context context) {
        projection = new String[]{"_id", "data15"};
        photoCache = new ConcurrentHashMap();
        pendingViews = new ConcurrentHashMap();
        handler = new Handler(this);
        defaultImageRes = R.drawable.ic_contact_list_picture;
        this.context = context;
    }

    // Stores the decoded photo for the id; a failed decode leaves the entry without a bitmap
    void cachePhoto(long photoId, byte[] bytes) {
        // Results that arrive while paused are dropped and the existing entry is left as it is;
        // tryShowCached later resets it to 0 for another attempt.
        if (!paused) {
            PhotoEntry entry = new PhotoEntry();
            entry.state = 2;
            if (bytes != null) {
                try {
                    // A null or undecodable array, or an OutOfMemoryError, leaves bitmap null.
                    // tryShowCached treats that entry as finished and shows the default picture.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                    if (bitmap != null) {
                        entry.bitmap = new SoftReference<>(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                }
            }
            photoCache.put(photoId, entry);
        }
    }

    // Marks the pending photos that are not loaded yet as loading and collects their ids
    void collectPendingIds(ArrayList<Long> ids, ArrayList<String> idStrings) {
        ids.clear();
        idStrings.clear();
        for (Long photoId : (Collection<Long>) pendingViews.values()) {
            PhotoEntry entry = (PhotoEntry) photoCache.get(photoId);
            // Only state 0 entries are claimed, and setting them to 1 keeps a second call from
            // collecting the same id again.
            if (entry != null && entry.state == 0) {
                entry.state = 1;
                ids.add(photoId);
                idStrings.add(photoId.toString());
            }
        }
    }

    public final void load(ImageView view, long photoId) {
        // Id 0 means there is no photo: the default picture is shown and any earlier pending
        // request for the view is dropped.
        if (photoId == 0) {
            view.setImageResource(defaultImageRes);
            pendingViews.remove(view);
            return;
        }
        if (tryShowCached(view, photoId)) {
            pendingViews.remove(view);
            return;
        }
        // The view is registered before scheduling so the worker's queue pass can see it; while
        // paused the request waits for resume.
        pendingViews.put(view, Long.valueOf(photoId));
        if (!paused) {
            scheduleLoad();
        }
    }

    /**
     * Shows an application's icon for a request with a resolveInfo, else the contact photo.
     */
    public final void loadPhoto(ImageView view, ContactPhotoRequest request) {
        if (request.resolveInfo != null) {
            view.setImageDrawable(request.resolveInfo.loadIcon(context.getPackageManager()));
            return;
        }
        load(view, request.photoId);
    }

    /**
     * Returns true only when the view got its final image: a decoded bitmap, or the default
     * picture for a finished entry without one. Otherwise it shows the default, creates the entry
     * if it is absent and sets state 0. A reclaimed soft reference is cleared first, so id 5 whose
     * bitmap was collected goes back to 0 and is loaded again.
     */
    private boolean tryShowCached(ImageView view, long photoId) {
        PhotoEntry entry = (PhotoEntry) photoCache.get(Long.valueOf(photoId));
        if (entry == null) {
            entry = new PhotoEntry();
            photoCache.put(Long.valueOf(photoId), entry);
        } else if (entry.state == 2) {
            if (entry.bitmap == null) {
                view.setImageResource(defaultImageRes);
                return true;
            }
            Bitmap bitmap = (Bitmap) entry.bitmap.get();
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return true;
            }
            entry.bitmap = null;
        }
        view.setImageResource(defaultImageRes);
        entry.state = 0;
        return false;
    }


    /**
     * Unlike pause, this also quits the worker and empties both maps, so a later resume has
     * nothing pending and every photo is loaded again.
     */
    public final void stop() {
        paused = true;
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }
        pendingViews.clear();
        photoCache.clear();
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        if (!pendingViews.isEmpty()) {
            scheduleLoad();
        }
    }

    private void scheduleLoad() {
        if (!loadScheduled) {
            loadScheduled = true;
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            default:
                handled = false;
                break;

            case 1:
                loadScheduled = false;
                if (!paused) {
                    if (workerThread == null) {
                        workerThread = new ContactPhotoWorker(this, context.getContentResolver());
                        workerThread.start();
                    }
                    workerThread.processQueue();
                }
                break;

            // Resolved views are removed through the iterator. tryShowCached resets unresolved
            // ones to state 0, and another message 1 is posted for them.
            case 2:
                if (!paused) {
                    for (Iterator iterator = pendingViews.keySet().iterator(); iterator.hasNext(); ) {
                        ImageView imageView = (ImageView) iterator.next();
                        if (tryShowCached(imageView, ((Long) pendingViews.get(imageView)).longValue())) {
                            iterator.remove();
                        }
                    }

                    if (!pendingViews.isEmpty()) {
                        scheduleLoad();
                    }
                }
                break;
        }
        return handled;
    }
}
