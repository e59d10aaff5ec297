// Stand-in for the analytics/feedback SDK's feedback result listener (interface "c").
package com.mobclick.android;

public interface c {
	void a(int statusCode);
}
