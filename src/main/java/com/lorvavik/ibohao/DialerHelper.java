/*
 * Builds the intents for calling, for dialing with the number open to edit, and for texting, each
 * with FLAG_ACTIVITY_NEW_TASK. A direct call also records the plain number and the time in static
 * fields read elsewhere, and getRawContactId looks up a contact's raw contact.
 */
package com.lorvavik.ibohao;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.lorvavik.util.DialPrefixHelper;

/**
 * Places calls and texts. A call placed here is remembered for IbohaoService's auto-redial.
 */
public final class DialerHelper {
	/**
	 * Empty until the first direct call, then the number as passed to dial, without the prefix
	 * that the intent carries.
	 */
	static String pendingNumber = "";
	static long lastDialTime;
	static long callStartTime;

	/**
	 * With edit the dialer opens with the number to change before calling; otherwise the number is
	 * called at once, with the IP-dial prefix when that applies.
	 */
	static void dial(Context context, String number, boolean edit) {
		Intent intent;
		if (edit) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
		} else {
			intent = new Intent(Intent.ACTION_CALL,
					Uri.fromParts("tel", DialPrefixHelper.applyIpDialPrefix(context, number), null));
			pendingNumber = number;
			lastDialTime = System.currentTimeMillis();
		}
		// The service redials too, and it has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static void sendSms(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		// NEW_TASK lets a context that is not an activity start it, as in dial.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The first raw contact of the contact, or 0 when it has none.
	 */
	static long getRawContactId(ContentResolver resolver, long contactId) {
		long rawContactId = 0;
		// No sort order is given, so the first raw contact is whichever one the provider returns
		// first.
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rawContactId = cursor.getLong(0);
			}
			cursor.close();
		}
		return rawContactId;
	}
}
