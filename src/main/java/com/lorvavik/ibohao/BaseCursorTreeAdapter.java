/*
 * Folds runs of consecutive cursor rows into groups and maps list positions onto cursor rows.
 * updateCursor swaps the cursor, clears the groups and calls processGroups, which reports each run
 * through markGroup. locate then walks those runs to turn a position into a row, a kind and a
 * group, and every positional method reads that result straight after calling it. getView picks
 * one of three new/bind pairs by that kind, and any change to the cursor's content calls refresh.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Arrays;

/**
 * A cursor adapter that shows runs of consecutive rows as groups. processGroups marks each run
 * with markGroup(start, size). A collapsed group is one row, its head; an expanded group is its
 * head followed by each of its rows as a child.
 */
abstract class BaseCursorTreeAdapter extends BaseAdapter {
	/**
	 * The kinds double as view types, so they must stay within 0 to getViewTypeCount() - 1.
	 */
	private static final int ROW = 0;
	private static final int GROUP_HEAD = 1;
	private static final int CHILD = 2;

	private final Context context;
	private Cursor cursor;
	private final ContentObserver changeObserver;
	/**
	 * Parallel arrays indexed by group; only the first groupCount entries are valid, and all three
	 * always grow together.
	 */
	private int[] groupStarts = new int[16];
	private int[] groupSizes = new int[16];
	private boolean[] expanded = new boolean[16];
	private int groupCount;
	// Filled by locate: the cursor row of a list position, its kind and its group.
	private int row;
	private int rowKind;
	private int rowGroup;

	BaseCursorTreeAdapter(Context context) {
		this.context = context;
		// The handler binds to the looper of the constructing thread, so onChange, and with it
		// refresh, runs on that thread.
		changeObserver = new ChangeObserver(new Handler());
	}

	protected abstract void refresh();

	/**
	 * locate assumes the runs are reported in ascending start order and do not overlap.
	 */
	protected abstract void processGroups(Cursor cursor);

	protected abstract View newView(Context context, ViewGroup parent);

	protected abstract void bindView(View view, Cursor cursor);

	protected abstract View newGroupView(Context context, ViewGroup parent);

	protected abstract void bindViewWithIndent(View view, Cursor cursor, int count);

	protected abstract View newChildView(Context context, ViewGroup parent);

	protected abstract void bindChildView(View view, Cursor cursor);

	/**
	 * Takes a new cursor, closing the old one, and groups its rows afresh; groups start collapsed.
	 */
	final void updateCursor(Cursor newCursor) {
		if (cursor != null) {
			cursor.unregisterContentObserver(changeObserver);
			// Passing the same cursor again keeps it open and only regroups it.
			if (cursor != newCursor) {
				cursor.close();
			}
		}
		cursor = newCursor;
		groupCount = 0;
		if (cursor != null) {
			cursor.registerContentObserver(changeObserver);
			processGroups(cursor);
		}
		notifyDataSetChanged();
	}

	protected final void markGroup(int start, int size) {
		if (groupCount == groupStarts.length) {
			int length = groupCount * 2;
			groupStarts = Arrays.copyOf(groupStarts, length);
			groupSizes = Arrays.copyOf(groupSizes, length);
			expanded = Arrays.copyOf(expanded, length);
		}
		groupStarts[groupCount] = start;
		groupSizes[groupCount] = size;
		// Set explicitly because slots reused after updateCursor may still hold true from the
		// previous cursor.
		expanded[groupCount] = false;
		groupCount++;
	}

	private void locate(int position) {
		// listPosition is the list position at which cursor row cursorPosition would show, and
		// both move past each group in turn. Example: groups at rows 1 and 3, two rows each, the
		// first expanded; position 3 passes row 0, passes head 1 to reach list position 2, and
		// falls among the children, giving row 1 + 3 - 2 = 2.
		int listPosition = 0;
		int cursorPosition = 0;
		for (int g = 0; g < groupCount; g++) {
			int start = groupStarts[g];
			// The position lies among plain rows before this group's head, so the loop stops and
			// the tail computes it.
			if (position < listPosition + start - cursorPosition) {
				break;
			}
			listPosition += start - cursorPosition;
			rowGroup = g;
			if (position == listPosition) {
				row = start;
				rowKind = GROUP_HEAD;
				return;
			}
			listPosition++;
			if (expanded[g]) {
				if (position < listPosition + groupSizes[g]) {
					row = start + position - listPosition;
					rowKind = CHILD;
					return;
				}
				listPosition += groupSizes[g];
			}
			cursorPosition = start + groupSizes[g];
		}
		// A plain row, before a later group or after the last one; rowGroup keeps its earlier
		// value.
		row = cursorPosition + position - listPosition;
		rowKind = ROW;
	}

	/**
	 * Expands a collapsed group or collapses an expanded one, given the position of its head.
	 */
	final void toggleGroup(int position) {
		locate(position);
		if (rowKind == GROUP_HEAD) {
			expanded[rowGroup] = !expanded[rowGroup];
			notifyDataSetChanged();
		}
	}

	final boolean isGroupHead(int position) {
		locate(position);
		return rowKind == GROUP_HEAD;
	}

	final int groupSize(int position) {
		locate(position);
		return rowKind == GROUP_HEAD ? groupSizes[rowGroup] : 1;
	}

	@Override
	public int getCount() {
		if (cursor == null || cursor.isClosed()) {
			return 0;
		}
		int count = cursor.getCount();
		for (int g = 0; g < groupCount; g++) {
			// A collapsed group swaps its rows for one head, and an expanded one adds a head above
			// them. Six rows with two groups of two give 4 collapsed, and 6 with one group
			// expanded.
			count += expanded[g] ? 1 : 1 - groupSizes[g];
		}
		return count;
	}

	/**
	 * The cursor, moved to the row of the position.
	 */
	@Override
	public Object getItem(int position) {
		if (cursor == null) {
			return null;
		}
		locate(position);
		// The shared cursor itself is returned, so the next positional call moves it. The result
		// is null when the row is out of range.
		return cursor.moveToPosition(row) ? cursor : null;
	}

	@Override
	public long getItemId(int position) {
		Cursor item = (Cursor) getItem(position);
		return item == null ? 0 : item.getLong(item.getColumnIndex("_id"));
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		locate(position);
		return rowKind;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		locate(position);
		// Copied at once because the next positional call overwrites the fields that locate fills.
		int kind = rowKind;
		int size = groupSizes[rowGroup];
		cursor.moveToPosition(row);
		View view = convertView;
		if (kind == GROUP_HEAD) {
			if (view == null) {
				view = newGroupView(context, parent);
			}
			bindViewWithIndent(view, cursor, size);
		} else if (kind == CHILD) {
			if (view == null) {
				view = newChildView(context, parent);
			}
			bindChildView(view, cursor);
		} else {
			if (view == null) {
				view = newView(context, parent);
			}
			bindView(view, cursor);
		}
		return view;
	}

	private final class ChangeObserver extends ContentObserver {
		ChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	}
}
