/*
 * Turns a submission status code into a long toast: 0 shows the submit-succeeded message, 1 the
 * submit-failed message and 2 the no-network message; any other code shows nothing.
 */
package com.lorvavik.ibohao;

import android.widget.Toast;

import com.bohao.zhineng.R;
import com.mobclick.android.c;

final class FeedbackResultListener implements c {
	final IbohaoActivity activity;
	FeedbackResultListener(IbohaoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void a(int statusCode) {
		// Case 2 is last, so it needs no break.
		switch (statusCode) {
            case 0:
                Toast.makeText(activity, R.string.umeng_feedback_submit_succeed, Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(activity, R.string.umeng_feedback_submit_failed, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(activity, R.string.umeng_feedback_no_network, Toast.LENGTH_LONG).show();
        }
	}
}
