/*
 * The header is not a child of the list: it is measured and laid out by hand and drawn after the
 * rows in dispatchDraw, so it covers them. configureHeaderView asks the adapter for a position's
 * state, lets it bind the header with an alpha, shifts the header up while it is pushed, and sets
 * headerVisible for the next draw. onLayout runs it for the first visible position, and setAdapter
 * accepts only PinnedSectionAdapter instances.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws the header of the section on top at the top of the list. The adapter says
 * per position whether there is none (0), a pinned one (1) or one pushed up by the next section
 * (2), which then fades.
 */
public class PinnedHeaderListView extends ListView {
	private PinnedSectionAdapter adapter;
	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		// The header would show through a fading top edge.
		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter of any other type fails this cast.
		this.adapter = (PinnedSectionAdapter) adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position) {
		if (headerView == null || adapter == null) {
			return;
		}
		int top = 0;
		int alpha = 255;
		switch (adapter.getPinnedHeaderState(position)) {
		case 0:
			headerVisible = false;
			return;
		case 2:
			View firstView = getChildAt(0);
			// With no rows the header stays fully in place.
			int bottom = firstView == null ? headerHeight : firstView.getBottom();
			if (bottom < headerHeight) {
				// Example: headerHeight 40 and a first row ending at 30 give top -10 and alpha 255
				// * 30 / 40 = 191.
				top = bottom - headerHeight;
				alpha = 255 * (headerHeight + top) / headerHeight;
			}
			break;
		}
		adapter.configurePinnedHeader(headerView, position, alpha);
		// The header is relaid out only when its offset has changed.
		if (headerView.getTop() != top) {
			headerView.layout(0, top, headerWidth, headerHeight + top);
		}
		headerVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
