/*
 * Adapts a contacts cursor for the contact list with pinned section headers. Rows are bound from
 * the cursor plus SearchEngine's id-to-Candidate map, which supplies each contact's best number,
 * its location and the first letters used for sections. When activity.loaded is set and the cursor
 * has rows, an extra summary row sits at position 0, and toCursorPosition shifts every other
 * position down by one. changeCursor rebuilds the section index, which getView, the SectionIndexer
 * methods and the pinned header code all read. Scrolling drives the pinned header and pauses or
 * resumes the activity's photo loader.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.lorvavik.search.Candidate;
import com.lorvavik.search.ListEntry;
import com.lorvavik.search.SearchEngine;

import java.util.ArrayList;
import java.util.HashMap;

final class ContactsCursorAdapter extends CursorAdapter
	implements AbsListView.OnScrollListener, SectionIndexer,
			PinnedSectionAdapter
{
    private Context context;
    protected LayoutInflater inflater;
    private CharSequence unknownName;
    /**
     * True until a non-null cursor arrives through changeCursor, or again after resetLoading;
     * while true, isEmpty reports false.
     */
    private boolean cursorPending = true;
    
    /**
     * Set when displayMode has bit 0x8000000; only then does a scroll state other than fling
     * resume the photo loader.
     */
    private boolean sectionHeaderMode = false;
    private boolean phoneOnly = true;
    final IbohaoContactsActivity activity;
    /**
     * Contact id to Candidate, fetched from the SearchEngine once at construction; bindView reads
     * each contact's number line from it.
     */
    private HashMap contactInfoMap = null;

    public ContactsCursorAdapter(IbohaoContactsActivity activity, Context context)
    {
	super(context, null, false);
	this.activity = activity;
	this.context = context;
	inflater = (LayoutInflater)context.getSystemService
	    (Context.LAYOUT_INFLATER_SERVICE);
	unknownName = context.getText(android.R.string.unknownName);
	// Only the favorites mode clears phoneOnly, and that turns off section headers in getView.
	if (activity.displayMode == IbohaoContactsActivity.DISPLAY_FAVORITES)
	    phoneOnly = false;

	if ((activity.displayMode & 0x8000000) == 134217728) {
	    sectionHeaderMode = true;
	}

	SearchEngine engine = SearchEngine.getInstance();
	contactInfoMap = engine.getContacts().getContactsById();
    }

    public boolean getPhoneOnly()
    {
	return phoneOnly;
    }

    @Override
    protected void onContentChanged()
    {
	activity.reloadContacts();
    }

    public void resetLoading()
    {
	cursorPending = true;
    }

    @Override
    public boolean isEmpty()
    {
	final Cursor cursor = getCursor();
	// Without a cursor, or before the first one is delivered, the list reports itself as
	// non-empty, so the empty view does not show while loading.
	if (cursor != null && !cursorPending) {
	    return super.isEmpty();
	} else {
	    return false;
	}
    }

    @Override
    public int getItemViewType(int position)
    {
	// The summary row returns IGNORE_ITEM_VIEW_TYPE, so ListView never recycles it into a contact
	// row or hands it a contact row.
	return position == 0 && activity.loaded ? IGNORE_ITEM_VIEW_TYPE :
					    super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
	View resultView;
	// Summary row: it is inflated fresh each time with the total from super.getCount, which does
	// not include itself, and is then hidden with GONE.
	if (position == 0 && activity.loaded) {
	    resultView = activity.getLayoutInflater().inflate
		(R.layout.total_contacts, parent, false);
	    TextView msgText = (TextView)resultView.
		findViewById(R.id.totalContactsText);
	    final int count = super.getCount();
	    final String message = activity.showOnlyWithPhone ?
		activity.formatCountText(count, R.string.listTotalPhoneContactsZero,
						R.plurals.listTotalPhoneContacts) :
		activity.formatCountText(count, R.string.listTotalAllContactsZero,
						R.plurals.listTotalAllContacts);
	    msgText.setText(message);
	    resultView.setVisibility(View.GONE);
	} else {
	    final Cursor cursor = getCursor();
	    // Example: with activity.loaded set and 10 cursor rows, getCount is 11 and list position 3
	    // reads cursor row 2.
	    final int cursorPosition = toCursorPosition(position);

	    if (!cursor.moveToPosition(cursorPosition)) {
		throw new IllegalStateException("couldn't move cursor to position " + position);
	    }

	    // Views without a ContactViewTag are not reused, because bindView casts the tag.
	    if (convertView == null || convertView.getTag() == null) {
		resultView = newView(context, cursor, parent);
	    } else {
		resultView = convertView;
	    }
	    bindView(resultView, context, cursor);

	    boolean needSection;
	    if (!phoneOnly) {
		needSection = false;
	    } else {
		needSection = true;
	    }

	    if (resultView instanceof ContactListItemView) {
		final ContactListItemView listItemView = (ContactListItemView)resultView;

		if (needSection) {
		    // A header shows only on the first row of a section; other rows set it to null so a
		    // recycled view drops its old header. Cursor row 0 also carries the total count after
		    // the section name.
		    final int section = getSectionForPosition(cursorPosition);
		    final int sectionStartPos = getPositionForSection(section);
		    if (sectionStartPos == cursorPosition) {
			final Object[] sections = sectionIndexer.getSections();
			String sectionName = (String)sections[section];
			if (cursorPosition == 0) {
				final int count = super.getCount();

		//XXX: it's bad to hard code string size
				final String message = activity.showOnlyWithPhone ?
				activity.formatCountText(count, R.string.listTotalPhoneContactsZero,
								R.plurals.listTotalPhoneContacts) :
				activity.formatCountText(count, R.string.listTotalAllContactsZero,
								R.plurals.listTotalAllContacts);
				String header = sectionName + "                                     " + message;
				listItemView.setHeaderText(header);
			} else {
			listItemView.setHeaderText(sectionName);
			}
		    } else {
			listItemView.setHeaderText(null);
		    }
		} else {
		    listItemView.setHeaderText(null);
		}
	    }
	}

	return resultView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
	// Each new row gets the activity as the click listener of its call button, plus a fresh
	// ContactViewTag that bindView reuses for as long as the view lives.
	View itemLayout = inflater.inflate
		(R.layout.contact_list_item, parent, false);

	final ImageView callButton = (ImageView)itemLayout.
							findViewById (R.id.call_button);
	callButton.setOnClickListener(activity);

	final ContactViewTag entry = new ContactViewTag();
	itemLayout.setTag(entry);

	return itemLayout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
	final ContactListItemView itemView = (ContactListItemView)view;
	final ContactViewTag entry = (ContactViewTag)itemView.getTag();

	// Columns read here: 0 is the contact id, 1 the display name, 4 the photo id (may be null) and
	// 5 the lookup key; 6 is a has-phone flag, read only when the cursor has more than 6 columns.
	final long id = cursor.getLong(0);
	cursor.copyStringToBuffer(1, entry.nameBuffer);
	TextView nameView = itemView.getNameText();
	int size = entry.nameBuffer.sizeCopied;
	// An empty name (zero chars copied) shows the system unknown-name text instead.
	if (size != 0) {
	    nameView.setText(entry.nameBuffer.data, 0, size);
	} else {
	    nameView.setText(unknownName);
	}
	final int columnCount = cursor.getColumnCount();
	boolean  hasPhoneNumber = false;
	if (columnCount > 6) {
	    if (cursor.getInt(6) != 0)
		hasPhoneNumber = true;
	}
	// Cleared first, so a recycled row keeps no number of the contact it showed before.
	itemView.getNumberText().setText(null);
	if (hasPhoneNumber) {
		itemView.showCallButton(cursor.getPosition());
			Candidate candidate = (Candidate)contactInfoMap.get(id);
			if (candidate != null) {
				ListEntry contact = candidate.getBestItem();
				TextView numberView = itemView.getNumberText();
				CharSequence attr = null;
				// The number line is the best entry's title, with its location in parentheses when
				// it has one: title 555 and location Springfield give 555(Springfield). A contact
				// missing from the map keeps the cleared text.
				if (contact != null && !TextUtils.isEmpty(contact.location)) {
					attr = contact.title + "(" + contact.location + ")";
				} else if (contact != null) {
					attr = contact.title;
				}
				numberView.setText(attr);
			}
	} else {
		itemView.hideCallButton();
	}

	QuickContactBadge photoBadge = itemView.getPhotoBadge();
	if (IbohaoActivity.showContactPictures) {
		// A null photo id column leaves photoId at 0 when it is passed to the photo loader.
		long photoId = 0;
		if (!cursor.isNull(4)) {
		    photoId = cursor.getLong(4);
		}
		Uri uri = ContactsContract.Contacts.getLookupUri(id, cursor.getString(5));
		photoBadge.assignContactUri(uri);
		activity.photoLoader.load(photoBadge, photoId);
	} else {
		photoBadge.setVisibility(View.GONE);
	}
    }


    /**
     * Built in changeCursor from the cursor's rows and null when there is no cursor; the
     * SectionIndexer methods then return a single blank section and -1.
     */
    private SectionIndexer sectionIndexer;

    @Override
    public void changeCursor(Cursor cursor)
    {
	// Any non-null cursor ends the pending state; a null one leaves that state as it was but drops
	// the index.
	if (cursor != null) {
	    cursorPending = false;
	}
	super.changeCursor(cursor);
	if (cursor == null) {
	    sectionIndexer = null;
	} else {
	    /* get contact infos to get convert names to letters */
	    SearchEngine engine = SearchEngine.getInstance();
	    HashMap contactMap = engine.getContacts().getContactsById();

        // Walks the cursor once, grouping consecutive rows by their Candidate's first letter. The
        // previous run is held in tempLetter and tempCount, so it can be merged back if its letter
        // returns. Example: letters A, A, B, A, C first form the run A(2), then B(1); when A
        // returns it absorbs both into A(4), and C ends as C(1). The result is sections A and C
        // with counts 4 and 1, which add up to the 5 rows.
        ArrayList<String> letterList = new ArrayList<String>();
        ArrayList<Integer> letterCounts = new ArrayList<Integer>();
        String tempLetter = " ", letter = " ";
        int letterCount = 0, tempCount = 0;

		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			Candidate candidate = (Candidate)contactMap.get(id);
			// Rows whose id has no Candidate count toward the current run without changing its
			// letter; if they come first, they form a section titled with a single space.
			if (candidate == null) {
				letterCount++;
				continue;
			}

            String fLetter = candidate.getFirstLetter();
            if (fLetter.equals(letter)) {
                letterCount++;
            } else {
                if (fLetter.equals(tempLetter)) {
                    /* the previous letter comes back: merge it into the current run */
                    letterCount += tempCount + 1;
                    tempCount = 0;
                    tempLetter = " ";
                } else {
                    if (tempCount > 0) {
                        letterList.add(tempLetter);
                        letterCounts.add(tempCount);
                    }
                    tempCount = letterCount;
                    tempLetter = letter;
                    letterCount = 1;
                }
                letter = fLetter;
            }
		}

      // Flush the held previous run, then the current one; runs with a zero count are skipped.
      if (tempCount > 0) {
        letterList.add(tempLetter);
        letterCounts.add(tempCount);
      }
      if (letterCount > 0) {
        letterList.add(letter);
        letterCounts.add(letterCount);
      }

      // Unbox the lists into the plain arrays that SectionIndex takes.
      Object[] objList = letterList.toArray();
      String[] strList = new String[objList.length];
      for (int i = 0; i < objList.length; i++) {
        strList[i] = (String)objList[i];
      }
      objList = letterCounts.toArray();
      int[] countList = new int[objList.length];
      for (int i = 0; i < objList.length; i++) {
        countList[i] = ((Integer)objList[i]).intValue();
      }
      // Rewind to before the first row once the walk is done.
      cursor.moveToPosition(-1);
      sectionIndexer = new SectionIndex(strList, countList);
	}
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
	// Filtering runs the activity's contact query with the constraint text on the filter's
	// background thread.
	return activity.queryContacts(constraint.toString());
    }

    @Override
    public Object[] getSections()
    {
	return sectionIndexer == null ? new String[] { " " } :
	    sectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
	return sectionIndexer == null ? -1 :
	    sectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position)
    {
	return sectionIndexer == null ? -1 : sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
	// Returning false makes ListView consult isEnabled for each position.
	if (activity.displayMode == IbohaoContactsActivity.DISPLAY_FAVORITES) {
	    return false;
	} else if (activity.loaded) {
	    return false; /* first entry is not enabled */
	}
	return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
	if (activity.loaded) {
	    if (position == 0)
		return false; /* this disables selection on first entry */
	    position--; /* for cursor to get actual position */
	}
	if (position == -1) {
	    return false;
	}
	return true;
    }

    @Override
    public int getCount()
    {
	final int count = super.getCount();
	// The summary row is added only when the cursor has rows, so an empty result still counts 0
	// and isEmpty sees it as empty.
	return activity.loaded && count > 0 ? count + 1 : count;
    }
	
    private int toCursorPosition(int position)
    {
	// Maps a list position to a cursor row; with activity.loaded set, position 0 maps to -1, which
	// is the summary row.
	return activity.loaded ? position - 1 : position;
    }
	
    @Override
    public Object getItem (int position)
    {
	position = toCursorPosition(position);
	// The summary row has no item and an id of 0.
	return position < 0 ? null : super.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
	position = toCursorPosition(position);
	return position < 0 ? 0 : super.getItemId(position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, 
	    int visibleItemCount, int totalItemCount)
    {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
	// Photo loading pauses during a fling; other scroll states resume it only in section header
	// mode.
	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	    activity.photoLoader.pause();
	} else if (sectionHeaderMode) {
	    activity.photoLoader.resume();
	}
    }

	@Override
	public int getPinnedHeaderState(int position)
	{
		final Cursor cursor = getCursor();
		// Returns 0 when there is no index, the cursor is empty or the position is the summary
		// row; it returns 2 for the row just before the next section's start, and 1 otherwise.
		if (sectionIndexer == null || cursor == null ||
			cursor.getCount() == 0) {
			return 0;
		}

		position = toCursorPosition(position);
		if (position < 0) {
			return 0;
		}

		final int section = getSectionForPosition(position);
		// Example: with section A at rows 0-3 and C from row 4, cursor row 3 gives 2. If
		// getPositionForSection returns -1 for the next section, the result is 1.
		final int nextFirstPos = getPositionForSection(section + 1);

		/* the last item of a section pushes the pinned header up */
		if (nextFirstPos != -1 && position == nextFirstPos - 1) {
			return 2;
		}
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha)
	{
		// The header's text view, colors and background are looked up once and cached in a
		// HeaderViewTag on the header view.
		HeaderViewTag entry = (HeaderViewTag)header.getTag();
		if (entry == null) {
			entry = new HeaderViewTag();
			entry.headerText = (TextView)header.findViewById(R.id.header_text);
			entry.textColors = entry.headerText.getTextColors();
			entry.background = header.getBackground();
			header.setTag(entry);
		}
		// As in getView, the list position is converted to a cursor row before its section is
		// looked up.
		int section = getSectionForPosition(toCursorPosition(position));
		String title = (String)sectionIndexer.getSections()[section];
		entry.headerText.setText(title);
		if (alpha == 255) {
			// Opaque: use the default background, and the original text color
			header.setBackgroundDrawable(entry.background);
			entry.headerText.setTextColor(entry.textColors);
		} else {
			// Faded: use a solid color approximating the composite
			header.setBackgroundColor(Color.rgb(
				Color.red(activity.headerBackgroundColor) * alpha / 255,
				Color.green(activity.headerBackgroundColor) * alpha / 255,
				Color.blue(activity.headerBackgroundColor) * alpha / 255));
			// The text keeps its default color's RGB, with the alpha applied.
			int textColor = entry.textColors.getDefaultColor(); 
			entry.headerText.setTextColor(
				Color.argb(alpha,
					Color.red(textColor),
					Color.green(textColor),
					Color.blue(textColor)));
		}
	}
}
