package com.lorvavik.ibohao;

import android.net.Uri;

/**
 * id starts at 0 and pending starts true, so new entries begin pending.
 */
final class CallLogEntry {
	public long id = 0;
	public long photoId;
	public int type;
	public String number;
	public String displayName;
	public String location;
	public boolean pending = true;
	public Uri photoUri;
}
