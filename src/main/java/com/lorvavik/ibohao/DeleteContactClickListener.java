/*
 * When its dialog button is pressed, deletes one contact, chosen by its id, from the system
 * contacts provider. It then drops that contact from the activity's in-memory contact source and
 * reloads the contact list.
 */
package com.lorvavik.ibohao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;

final class DeleteContactClickListener implements DialogInterface.OnClickListener {
	final IbohaoActivity activity;
	final long contactId;
	DeleteContactClickListener(IbohaoActivity activity, long contactId) {
		this.activity = activity;
		this.contactId = contactId;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Delete the selected row from the contacts database
    	Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    	ContentResolver resolver = activity.getApplicationContext().getContentResolver();
    	// Null selection and arguments make the delete match only the row named by the id-appended
    	// URI.
    	resolver.delete(contactUri, null, null);
    	// Remove the contact from the query results
    	activity.contactSource.removeContact(Long.valueOf(contactId));
    	activity.reloadContacts();
	}
}
