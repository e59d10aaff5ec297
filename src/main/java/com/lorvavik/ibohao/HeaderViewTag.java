/*
 * Cache for a pinned header's text view, its original text colors and its background.
 */
package com.lorvavik.ibohao;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

final class HeaderViewTag {
	public TextView headerText;
	public ColorStateList textColors;
	public Drawable background;
}
