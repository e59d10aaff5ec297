/*
 * A mutable holder with no behaviour; callers fill its fields and the photo loader reads them.
 */
package com.lorvavik.ibohao;

import android.content.pm.ResolveInfo;

/**
 * What ContactPhotoLoader.loadPhoto shows: an application's icon when resolveInfo is set, else the
 * contact photo of photoId.
 */
final class ContactPhotoRequest {
	long photoId;
	String cacheKey;
	ResolveInfo resolveInfo;
}
