/*
 * Shows the call log as an expandable list in which consecutive calls with the same number
 * collapse into groups. Each number's contact name, photo and location are resolved on a
 * low-priority worker thread. Binding a row reads contactCache, and a number with no entry, or
 * with a stale entry, is queued in pendingLookups. run drains that queue through resolveRequest
 * into the cache. When a batch drains, message 1 to UiHandler calls notifyDataSetChanged so that
 * rows rebind with the results. The worker starts lazily: the first bind registers a pre-draw
 * listener whose next onPreDraw posts message 2 a second later, and stopWorker ends it through the
 * stopped flag and an interrupt.
 */
package com.lorvavik.ibohao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import com.bohao.zhineng.R;
import com.lorvavik.search.Candidate;
import com.lorvavik.search.ListEntry;
import com.lorvavik.search.PhoneLocation;

final class CallLogAdapter extends BaseCursorTreeAdapter implements ViewTreeObserver.OnPreDrawListener, AbsListView.OnScrollListener, Runnable
{
	final IbohaoActivity activity;
	/**
	 * While true, isEmpty reports false whatever the cursor holds; setLoading clears it.
	 */
	private boolean loading = true;
	/**
	 * Map from contact id to Candidate, fetched once in the constructor; resolveRequest reads a
	 * matched number's location from it.
	 */
	HashMap contactsById;
	/**
	 * Two reusable buffers that hold the previous and current row's number; processGroups swaps
	 * the references instead of copying text.
	 */
	private CharArrayBuffer firstBuffer = new CharArrayBuffer(128);
	private CharArrayBuffer secondBuffer = new CharArrayBuffer(128);
	private final View.OnClickListener primaryClickListener = new PrimaryClickListener(this);
	private final View.OnClickListener moreClickListener = new MoreClickListener(this);
	/**
	 * Delivers worker messages on the thread that created the adapter: 1 rebinds rows and 2 starts
	 * the worker.
	 */
	private Handler handler = new UiHandler(this);
	// Written by the worker and by bindRow on the UI thread, so every access is synchronized.
	Map contactCache = Collections.synchronizedMap(new HashMap());
	/**
	 * Queue of SearchEntry requests guarded by its own monitor. bindRow appends and notifies, and
	 * run removes from the front, so lookups run in bind order.
	 */
	private final LinkedList pendingLookups = new LinkedList();
	/**
	 * Set when bindRow registers the pre-draw listener and consumed by the next onPreDraw, so the
	 * worker start is posted once.
	 */
	private boolean needsRefresh;
	/**
	 * Volatile because the worker loop reads it without a lock.
	 */
	private volatile boolean stopped;
	private Thread worker;
	/**
	 * Non-null once bindRow has registered this adapter as a pre-draw listener; bindRow registers
	 * it only while this is null.
	 */
	ViewTreeObserver.OnPreDrawListener preDrawListener = null;

	public CallLogAdapter(IbohaoActivity activity)
	{
		super(activity);
		this.activity = activity;
		this.contactsById = activity.contactSource.getContactsById();
	}

	/**
	 * After that first bind, posts message 2 so that UiHandler starts the worker one second later.
	 * Clearing needsRefresh stops later frames from posting again, and returning true lets every
	 * draw go ahead.
	 */
	@Override
	public final boolean onPreDraw()
	{
		if (this.needsRefresh)
		{
			this.handler.sendEmptyMessageDelayed(2, 1000L);
			this.needsRefresh = false;
		}
		return true;
	}

	/**
	 * Re-runs the call-log query through the activity instead of requerying here.
	 */
	@Override
	protected final void refresh()
	{
		this.activity.startCallLogQuery();
	}

	final void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	@Override
	public final boolean isEmpty()
	{
		return this.loading ? false : super.isEmpty();
	}

	/**
	 * Returns null for a number never bound or cleared by clearCache. A returned entry may still
	 * be a placeholder from bindRow that resolveRequest has not filled yet.
	 */
	public final CallLogEntry getCacheEntry(String number)
	{
		return (CallLogEntry)this.contactCache.get(number);
	}

	/**
	 * stopped is reset before the thread starts so that its loop does not exit at once after an
	 * earlier stopWorker.
	 */
	public final void startWorker()
	{
		this.stopped = false;
		this.worker = new Thread(this);
		this.worker.setPriority(Thread.MIN_PRIORITY);
		this.worker.start();
	}

	/**
	 * The interrupt wakes a worker blocked in pendingLookups.wait so that it sees stopped without
	 * waiting out the timeout; the loop then exits at its next check.
	 */
	public final void stopWorker()
	{
		this.stopped = true;
		if (this.worker != null)
			this.worker.interrupt();
	}

	/**
	 * After clearing, every number's next bind finds no entry and queues a fresh lookup.
	 */
	public final void clearCache()
	{
		synchronized (this.contactCache)
		{
			this.contactCache.clear();
		}
	}

	/**
	 * A lookup runs only when there is no cache entry or the entry is still marked pending. A
	 * match always clears pending, so the location path below runs only when no contact row
	 * matched.
	 */
	private boolean resolveRequest(SearchEntry entry)
	{
		CallLogEntry contact = (CallLogEntry) this.contactCache.get(entry.number);

		// Null or empty numbers get no lookup and no cache entry, and a cached entry that is no
		// longer pending is left as it is.
		if ((contact == null || contact.pending) && entry.number != null && !TextUtils.isEmpty(entry.number)) {
			contact = new CallLogEntry();
			// Only the first PhoneLookup match is used. CONTACT_COLUMNS is read by index below (0
			// id, 1 name, 2 type, 4 number, 5 photo id), so reordering that array breaks these
			// reads.
			Cursor cursor = this.activity.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(entry.number)), IbohaoActivity.CONTACT_COLUMNS, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contact.id = cursor.getLong(0);
					contact.displayName = cursor.getString(1);
					contact.type = cursor.getInt(2);
					contact.number = cursor.getString(4);
					contact.photoId = cursor.getLong(5);
					contact.pending = false;
					contact.photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
					// When the contact's name or type differs from what the call-log row cached,
					// both are written to every call-log row with this number, so after a requery
					// bindRow finds them equal. Storage errors are only logged, and the lookup
					// still completes.
					if ((!TextUtils.equals(entry.cachedName, contact.displayName)) || (entry.numberType != contact.type)) {
						ContentValues values = new ContentValues(2);
						values.put("name", contact.displayName);
						values.put("numbertype", Integer.valueOf(contact.type));
						try {
							this.activity.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, "number=?", new String[] { entry.number });
						} catch (SQLiteDiskIOException e) {
							Log.w("ibohao", "Exception while updating call info", e);
						} catch (SQLiteFullException e) {
							Log.w("ibohao", "Exception while updating call info", e);
						} catch (SQLiteDatabaseCorruptException e) {
							Log.w("ibohao", "Exception while updating call info", e);
						}
					}
				}
				cursor.close();
			}
			// pending is cleared here as well, so an unmatched number is not looked up again while
			// its entry stays cached.
			if (contact.pending) {
				contact.location = PhoneLocation.lookup(this.activity, entry.number);
				contact.pending = false;
			} else {
				// contact.id is boxed to Long for the get, so a hit needs Long keys. The location
				// comes from the Candidate item whose title equals the matched number exactly;
				// otherwise it stays unset.
				Candidate candidate = (Candidate) this.contactsById.get(contact.id);
				if (candidate != null) {
					Iterator iterator = candidate.items.iterator();
					while (iterator.hasNext()) {
						ListEntry item = (ListEntry) iterator.next();
						if (item.title.equals(contact.number)) {
							contact.location = item.location;
							break;
						}
					}
				}
			}

			// This replaces bindRow's placeholder; rows show the result only after message 1
			// rebinds them. The method returns true in every case, and run ignores the result.
			this.contactCache.put(entry.number, contact);
		}
		return true;
	}

	@Override
	public final void run() {// 多线程加载信息
		// resolved marks that at least one entry was handled since the last message 1, so the UI
		// refreshes once per drained batch instead of once per number.
		boolean resolved = false;
		while (!this.stopped) {
			SearchEntry entry = null;
			synchronized (this.pendingLookups) {
				if (!this.pendingLookups.isEmpty()) {
					entry = (SearchEntry) this.pendingLookups.removeFirst();
				} else {
					if (resolved) {
						this.handler.sendEmptyMessage(1);
						resolved = false;
					}
					try {
						// The one-second timeout rechecks stopped even without a notify. An
						// interrupt is swallowed here, and the loop condition decides whether to
						// go on.
						this.pendingLookups.wait(1000L);
					} catch (InterruptedException e) {
					}
				}
			}
			if (entry != null) {
				// The lookup runs outside the queue lock so that bindRow can keep appending in the
				// meantime.
				resolveRequest(entry);
				resolved = true;
			}
		}
	}

	/**
	 * Consecutive rows whose numbers match under PhoneNumberUtils.compare become one group through
	 * markGroup(start, size). A group whose first row is a missed call never grows. The next
	 * same-number row then starts a group regardless of its own type. Example: A missed, A
	 * incoming, A outgoing gives row 0 alone and markGroup(1, 2). An empty cursor marks nothing.
	 */
	@Override
	protected final void processGroups(Cursor cursor) {// 合并同一号码的连续通话记录
		int total = cursor.getCount();
		if (total != 0) {
			CharArrayBuffer previous = this.firstBuffer;
			CharArrayBuffer current = this.secondBuffer;
			cursor.moveToFirst();
			cursor.copyStringToBuffer(1, previous);
			// callType holds the type of the current group's first row; only a missed first row
			// blocks growth.
			int callType = cursor.getInt(4);
			int groupSize = 1;
			for (int position = 1; position < total; position++) {
				cursor.moveToNext();
				cursor.copyStringToBuffer(1, current);
				// Each row is compared with the row just before it, not with the group's first
				// row.
				boolean sameNumber = PhoneNumberUtils.compare(new String(current.data, 0, current.sizeCopied), new String(previous.data, 0, previous.sizeCopied));
				if ((sameNumber) && (callType != CallLog.Calls.MISSED_TYPE)) {
					groupSize++;
				} else {
					if (groupSize > 1) {
						// The finished group covers rows position - groupSize through position -
						// 1.
						markGroup(position - groupSize, groupSize);
					}
					groupSize = 1;
					// Both branches swap buffers so that the row just read becomes previous. Only
					// the new-number branch reads the new group's type from the cursor.
					if (sameNumber && callType == CallLog.Calls.MISSED_TYPE) {
						callType = 0;
						CharArrayBuffer swap = previous;
						previous = current;
						current = swap;
					} else {
						callType = cursor.getInt(4);
						CharArrayBuffer swap = previous;
						previous = current;
						current = swap;
					}
				}
			}
			// Closes a group still open at the last row; for 5 rows ending in a group of 3, this
			// calls markGroup(2, 3).
			if (groupSize > 1)
				markGroup(total - groupSize, groupSize);
		}
	}

	/**
	 * Plain rows keep the date visible and hide the more button.
	 */
	@Override
	protected final View newView(Context context, ViewGroup parent)
	{
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recent_calls_list_item, parent, false);

		initViewHolder(view, false);
		return view;
	}

	/**
	 * Rows bound here get the call-type icon and no count.
	 */
	@Override
	protected final void bindView(View view, Cursor cursor)
	{
		bindRow(view, cursor, true, 0);
	}

	/**
	 * Child rows use their own layout and, like plain rows, show the date.
	 */
	@Override
	protected final View newChildView(Context context, ViewGroup parent)
	{
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recent_calls_list_child_item, parent, false);

		initViewHolder(view, false);
		return view;
	}

	/**
	 * Child rows get neither the call-type icon nor a count.
	 */
	@Override
	protected final void bindChildView(View view, Cursor cursor)
	{
		bindRow(view, cursor, false, 0);
	}

	/**
	 * Group headers reuse the plain row layout but show the more button in place of the date.
	 */
	@Override
	protected final View newGroupView(Context context, ViewGroup parent)
	{
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recent_calls_list_item, parent, false);

		initViewHolder(view, true);
		return view;
	}

	/**
	 * Group headers show their count but no call-type icon.
	 */
	@Override
	protected final void bindViewWithIndent(View view, Cursor cursor, int count)
	{
		bindRow(view, cursor, false, count);
	}

	/**
	 * Stores the looked-up child views as the view's tag, which bindRow reads back. Every layout
	 * needs primary_action_view, because its click listener is set unconditionally. Date
	 * visibility is set only when the layout has a more button.
	 */
	private void initViewHolder(View view, boolean isGroup)
	{
		ViewHolder holder = new ViewHolder();
		holder.line1 = ((TextView)view.findViewById(R.id.line1));
		holder.number = ((TextView)view.findViewById(R.id.number));
		holder.date = ((TextView)view.findViewById(R.id.date));
		holder.photo = ((QuickContactBadge)view.findViewById(R.id.photo_view));
		holder.moreButton = ((ImageButton)view.findViewById(R.id.more_button));
		if (holder.moreButton != null)
		{
			holder.moreButton.setClickable(true);
			holder.moreButton.setOnClickListener(this.moreClickListener);
			if (isGroup)
			{
				holder.moreButton.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.GONE);
			}
			else
			{
				holder.moreButton.setVisibility(View.GONE);
				holder.date.setVisibility(View.VISIBLE);
			}
		}
		holder.primaryAction = view.findViewById(R.id.primary_action_view);
		holder.primaryAction.setOnClickListener(this.primaryClickListener);
		holder.primaryAction.setLongClickable(true);
		view.setTag(holder);
	}

	/**
	 * Rows bound with showCallType get the call-type icon and colour. A count above zero appends "
	 * (n)" to the first line.
	 */
	private void bindRow(View view, Cursor cursor, boolean showCallType, int count)
	{
		ViewHolder holder = (ViewHolder)view.getTag();
		String number = cursor.getString(1);
		String cachedName = cursor.getString(5);
		int type = cursor.getInt(6);
		String numberLabel = cursor.getString(7);

		// PrimaryClickListener reads this tag as the number to dial.
		holder.primaryAction.setTag(number);
		CallLogEntry contact = (CallLogEntry)this.contactCache.get(number);
		// upToDate means no lookup is queued: the entry is marked pending, or the cached name
		// and type already match this row. A number seen for the first time always gets a
		// placeholder and a queued lookup.
		boolean upToDate = false;
		if (contact == null)
		{
			contact = new CallLogEntry();
			this.contactCache.put(number, contact);
		}
		else if ((contact.pending) || (TextUtils.equals(contact.displayName, cachedName) && contact.type == type))
			upToDate = true;
		if (!upToDate)
		{
			// The request carries the row's cached name and type so that resolveRequest can tell
			// whether the call log needs rewriting.
			SearchEntry entry = new SearchEntry();
			entry.number = number;
			entry.position = cursor.getPosition();
			entry.cachedName = cachedName;
			entry.numberType = type;
			entry.numberLabel = numberLabel;
			synchronized (this.pendingLookups)
			{
				this.pendingLookups.add(entry);
				this.pendingLookups.notifyAll();
			}
		}

		// The resolved name wins. The call log's cached name is kept only when the resolved name
		// is empty and the cached one is not; with neither, cachedName ends up empty and the
		// number goes on line1.
		String displayName = contact.displayName;
		if ((!TextUtils.isEmpty(displayName)) || (TextUtils.isEmpty(cachedName)))
			cachedName = displayName;
		String suffix = "";
		if (count > 0)
			suffix = " (" + count + ")";
		// Layouts without a number view put only the name, or else the number, on line1.
		if (holder.number != null)
			if (!TextUtils.isEmpty(cachedName))
			{
				holder.line1.setText(cachedName + suffix);
				holder.number.setVisibility(View.VISIBLE);
				// With a name on line1, the number line shows the number plus any location in
				// parentheses.
				if (!TextUtils.isEmpty(contact.location))
					holder.number.setText(number + " (" + contact.location + ")");
				else
					holder.number.setText(number);
			}
			else
			{
				// The number "-1" is shown as the unknown string, and the number line is hidden.
				if (number.equals("-1"))
				{
					number = this.activity.getString(R.string.unknown);
					holder.number.setVisibility(View.GONE);
				}
				else
				{
					holder.number.setVisibility(View.VISIBLE);
					// Here the number is on line1, so the number line shows only the location, or
					// is cleared so that a recycled view keeps no old text.
					if (!TextUtils.isEmpty(contact.location))
						holder.number.setText("(" + contact.location + ")");
					else
					{
						holder.number.setText("");
					}
				}

				holder.line1.setText(number + suffix);
			}
		else if (!TextUtils.isEmpty(cachedName))
			holder.line1.setText(cachedName + suffix);
		else {
			holder.line1.setText(number + suffix);
		}
		if (holder.photo != null)
			if (!IbohaoActivity.showContactPictures)
				holder.photo.setVisibility(View.GONE);
			else
			{
				holder.photo.setVisibility(View.VISIBLE);
				// The tag holds the photo id even when no contact matched.
				holder.photo.setTag(Long.valueOf(contact.photoId));
				// A positive id means a contact row matched: the badge opens that contact and the
				// photo loads asynchronously keyed by photoId. Otherwise the badge offers to add
				// the number.
				if (contact.id > 0L)
				{
					holder.photo.assignContactUri(contact.photoUri);
					ContactPhotoRequest request = new ContactPhotoRequest();
					request.photoId = contact.photoId;
					request.cacheKey = String.valueOf(contact.photoId);
					this.activity.photoLoader.loadPhoto(holder.photo, request);
				}
				else
				{
					holder.photo.assignContactFromPhone(number, true);
					// A placeholder still awaiting lookup shows the generic picture; a finished
					// lookup with no contact shows the add-contact picture.
					if (!contact.pending)
						holder.photo.setImageResource(R.drawable.ic_add_contact_list_picture);
					else
					{
						holder.photo.setImageResource(R.drawable.ic_contact_list_picture);
					}
				}
			}

		long date = cursor.getLong(2);
		// formatCallTime turns the call timestamp from column 2 into display text.
		holder.date.setText(this.activity.formatCallTime(date));
		if (showCallType)
			switch (cursor.getInt(4))
			{
			// Missed calls reuse the incoming icon in red.
			case CallLog.Calls.INCOMING_TYPE:
				holder.line1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_call_log_list_incoming_call, 0);
				holder.line1.setCompoundDrawablePadding(5);
				holder.line1.setTextColor(Color.rgb(0, 0, 0));
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				holder.line1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_call_log_list_outgoing_call, 0);
				holder.line1.setCompoundDrawablePadding(5);
				holder.line1.setTextColor(Color.rgb(0, 0, 0));
				break;
			case CallLog.Calls.MISSED_TYPE:
				holder.line1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_call_log_list_incoming_call, 0);
				holder.line1.setCompoundDrawablePadding(5);
				holder.line1.setTextColor(Color.rgb(255, 0, 0));
				break;
			default:
				holder.line1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		// Only a bind made while preDrawListener is null registers the listener, on that view's
		// tree observer; needsRefresh then lets the next onPreDraw schedule the worker.
		if (this.preDrawListener == null)
		{
			this.needsRefresh = true;
			this.preDrawListener = this;
			view.getViewTreeObserver().addOnPreDrawListener(this);
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState)
	{
		this.activity.scrollState = scrollState;
		// During a fling photo loading pauses and the panel hides until scrolling slows or stops.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			this.activity.photoLoader.pause();
			this.activity.setKeypadVisible(false);
		}
		else
		{
			// Any state other than a fling, whether idle or touch scrolling, resumes photo
			// loading.
			this.activity.photoLoader.resume();
		}
	}
}
