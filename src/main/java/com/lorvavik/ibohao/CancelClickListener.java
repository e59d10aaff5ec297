/*
 * Dialog button handler whose onClick does nothing, leaving any closing of the dialog to the
 * dialog itself.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final Activity activity;
	CancelClickListener(Activity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
