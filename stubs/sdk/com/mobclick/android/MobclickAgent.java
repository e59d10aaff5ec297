// Stand-in for the analytics/feedback SDK's session agent. It records nothing and calls nobody.
package com.mobclick.android;

import android.content.Context;

public final class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
