/*
 * Holds a row's child views, found once in initViewHolder and kept as the view's tag so that
 * binding skips the lookups.
 */
package com.lorvavik.ibohao;

import android.view.View;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;

public final class ViewHolder
{
	QuickContactBadge photo;
	TextView line1;
	TextView number;
	TextView date;
	ImageButton moreButton;
	View primaryAction;
}
