/*
 * Holds one search row's child views, the Candidate bound to that row and the contact URI;
 * SearchAdapter stores it as both the row's tag and the more button's tag.
 */
package com.lorvavik.ibohao;

import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import com.lorvavik.search.Candidate;

final class ItemViewHolder {
	public TextView headerView;
	public TextView nameView;
	public TextView callTimeView;
	public TextView numberView;
	public QuickContactBadge photoBadge;
	public ImageView iconView;
	public ImageButton moreButton;
	public Candidate item;
	public Uri contactUri;
}
