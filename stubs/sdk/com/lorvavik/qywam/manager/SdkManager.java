// Stand-in for the third-party SDK's manager. It records nothing and calls nobody.
package com.lorvavik.qywam.manager;

import android.content.Context;

public final class SdkManager {
	public static void init(Context context) {
	}
}
