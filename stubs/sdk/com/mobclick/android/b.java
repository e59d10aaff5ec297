// Stand-in for the analytics/feedback SDK's feedback and session entry points (class "b").
// It records nothing and calls nobody.
package com.mobclick.android;

import android.content.Context;

public final class b {
	public static void a(c listener) {
	}

	public static void c(Context context) {
	}

	public static void a() {
	}

	public static void b(Context context) {
	}

	public static void a(Context context) {
	}
}
