/*
 * Sets ContactSource.contactsChanged on every change notification; deliverSelfNotifications
 * returns true, so changes made by this app also set the flag.
 */
package com.lorvavik.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.lorvavik.search.ContactSource;

public final class ContactsObserver extends ContentObserver {

    public ContactsObserver(Handler handler) {
        super(handler);
    }

    @Override
    public final void onChange(final boolean selfChange) {
        ContactSource.contactsChanged = true;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }
}
