/*
 * Marks ContactSource's phone numbers as changed whenever the observed content changes, including
 * changes this app makes itself, since self notifications are accepted.
 */
package com.lorvavik.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.lorvavik.search.ContactSource;

/**
 * 电话记录观察者
 */
public final class CallLogObserver extends ContentObserver {

    public CallLogObserver(final Handler handler) {
        super(handler);
    }

    @Override
    public final void onChange(final boolean selfChange) {
        ContactSource.phoneNumbersChanged = true;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }
}
