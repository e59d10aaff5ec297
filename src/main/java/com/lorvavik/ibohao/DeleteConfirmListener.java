/*
 * On a dialog click, deletes the contact URI through the content resolver and then removes the
 * same contact from ContactSource, using the URI's last path segment as its id.
 */
package com.lorvavik.ibohao;

import android.content.DialogInterface;
import android.net.Uri;

import com.lorvavik.search.ContactSource;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final IbohaoContactsActivity activity;
	final Uri uri;
	final ContactSource contactSource;

	DeleteConfirmListener(IbohaoContactsActivity activity, Uri uri, ContactSource contactSource)
	{
		this.activity = activity;
		this.uri = uri;
		this.contactSource = contactSource;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.activity.getApplicationContext().getContentResolver().delete(this.uri, null, null);
		String lastSegment = this.uri.getLastPathSegment();
		// Long.valueOf throws NumberFormatException if the last segment is not a number, and by
		// then the delete has already run.
		this.contactSource.removeContact(Long.valueOf(lastSegment));
	}
}
