/*
 * Two stateless helpers pass a caller's intent along: one merges its extras into another intent,
 * and the other returns it as the activity's result.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the caller's intent on: its extras to a new intent, or back as the activity's result.
 */
final class ContactIntentHelper {
	static void copyIntentExtras(Intent target, Intent source) {
		Bundle extras = source.getExtras();
		// Without extras the target is left as it is.
		if (extras != null) {
			target.putExtras(extras);
		}
	}

	/**
	 * The main screen starts the contacts screen for a result, so a call from there reports
	 * RESULT_OK with the caller's intent.
	 */
	static void handleCallerIntent(Activity activity, Intent intent) {
		activity.setResult(Activity.RESULT_OK, intent);
	}
}
