package com.lorvavik.ibohao;

import android.net.Uri;

/**
 * id starts at 0 and selected starts true, so new entries begin selected.
 */
final class CallLogEntry {
	public long id = 0;
	public long contactId;
	public int type;
	public String number;
	public String displayName;
	public String label;
	public boolean selected = true;
	public Uri photoUri;
}
