/*
 * Dispatches messages to the activity by their what code. Code 2 shows the search results and
 * finishes the search, 1 hides progress, and 0 and 3 hide progress and refresh the hot list. Code
 * 8 posts an update notification, 9 opens the update URL and 10 shows a toast saying the version
 * is current.
 */
package com.lorvavik.ibohao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.bohao.zhineng.R;

final class UpdateMessageHandler extends Handler {
	final IbohaoActivity activity;
	UpdateMessageHandler(IbohaoActivity activity) {
		super();
		this.activity = activity;
	}
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 2:
    			// An empty search moves the activity to SEARCH mode and refreshes the screen
    			// instead of showing an empty result list.
    			if (activity.matches.size()>0) {
    				activity.refreshSearchList();
    			}
    			else {
    				activity.displayMode = IbohaoActivity.SEARCH;
    				activity.refreshSearchList();
    			}
    			// The next queued text is searched only once these results are shown, since its
    			// search refills the same list.
				activity.finishSearch();
				break;
			case 1:
				activity.hideProgress();
				break;
			case 0:
			case 3:
				activity.hideProgress();
				activity.refreshHotList();
				break;
				
			case 8: {
				String download_url = msg.getData().getString("updateurl");
				NotificationManager mNtfManager = (NotificationManager) activity
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification mNotification = new Notification(R.drawable.icon,
						activity.getString(R.string.update_version),
						System.currentTimeMillis());

				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
				PendingIntent nIntent = PendingIntent.getActivity(activity, 0,
						mIntent, 0);

				mNotification.setLatestEventInfo(
						activity,
						activity.getString(R.string.update_version),
						activity.getString(R.string.update_new_version), nIntent);
				// Auto-cancel removes the notification once the user taps it; the tap also opens
				// the download URL through the pending intent.
				mNotification.flags = mNotification.flags | Notification.FLAG_AUTO_CANCEL;

				mNotification.defaults |= Notification.DEFAULT_SOUND;
				// The notification id is always 1, so a newer update notice replaces one that is
				// still showing.
				mNtfManager.notify(1, mNotification);
			}
				break;
			case 10:
				Toast.makeText(activity, R.string.update_latest_version,
						Toast.LENGTH_LONG).show();
				break;
				
			// Failures while building or starting the view intent are caught and printed rather
			// than thrown out of the handler; one such case is having no activity that can open
			// the URL.
			case 9: {
				try {
					String download_url = msg.getData().getString("updateurl");
					Intent mIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(download_url));
					activity.startActivity(mIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
		}
		// The base Handler implementation is empty, so this call adds no behaviour after any case.
		super.handleMessage(msg);
	}
}
