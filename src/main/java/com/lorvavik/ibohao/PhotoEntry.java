/*
 * The bitmap is held softly, so the garbage collector may clear it under memory pressure, and
 * get() then returns null.
 */
package com.lorvavik.ibohao;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

/**
 * A photo cache entry: state 0 needed, 1 loading, 2 done. A done entry without a bitmap has no
 * photo.
 */
final class PhotoEntry {
	int state;
	SoftReference<Bitmap> bitmap;
}
