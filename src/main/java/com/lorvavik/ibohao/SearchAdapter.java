package com.lorvavik.ibohao;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;
import com.bohao.zhineng.R;
import com.lorvavik.search.Candidate;
import com.lorvavik.search.ListEntry;

/**
 * Binds Candidate rows to the list. It also tracks scroll state to delay row text during a fling,
 * and passes section lookups to activity.sectionIndexer.
 */
final class SearchAdapter extends ArrayAdapter<Candidate>
		implements OnScrollListener, SectionIndexer {
	final IbohaoActivity activity;
	private Context context;
	private LayoutInflater inflater;
	private String allNumbersLabel;
	private String phoneNumberLabel;

	public SearchAdapter(IbohaoActivity activity, Context context) {
		super(context, R.layout.search_contacts_list_item);
		this.activity = activity;
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		Resources resources = activity.getResources();
		// The two labels wrap a number count. For 3 numbers the text is allNumbersLabel + "3" +
		// phoneNumberLabel.
		try {
			allNumbersLabel = resources.getString(R.string.all_number);
			phoneNumberLabel = resources.getString(R.string.phone_number);
		} catch (Exception e) {
		}
		
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		Candidate item = getItem(position);
		// A ViewHolder keeps references to children views to avoid unnecessary calls
		// to findViewById() on each row.
		ItemViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to reinflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {          	
			convertView = inflater.inflate(R.layout.search_contacts_list_item, parent, false);

			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder = new ItemViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.search_contact_name);
			holder.callTimeView = (TextView)convertView.findViewById(R.id.search_calltime);
			holder.numberView = (TextView)convertView.findViewById(R.id.search_number);
			holder.photoBadge = (QuickContactBadge)convertView.findViewById(R.id.search_photo);
			holder.headerView = (TextView)convertView.findViewById(R.id.header_text);
			holder.iconView = (ImageView)convertView.findViewById(R.id.search_icon);
			holder.moreButton = (ImageButton)convertView.findViewById(R.id.more_button);
			convertView.setTag(holder);
			// The activity handles the more button. Its tag is the holder, so the click can find
			// the row's item.
			holder.moreButton.setOnClickListener(activity);
			holder.moreButton.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ItemViewHolder)convertView.getTag();
		}
		
		TextView header = holder.headerView;
		int section = getSectionForPosition(position);
		// A header appears only on the first row of a section. With no indexer both lookups return
		// -1, which never equals a position, so no header is shown.
		if (getPositionForSection(section) == position) {
			
			int numSections = activity.sectionCounts.length;
			// Empty sections are skipped so the header shows the title of a section that has
			// entries.
			while ((activity.sectionCounts[section] == 0) && (section < numSections)) {
				section++;
			}
			String title = (String)activity.sectionIndexer.getSections()[section];
			setHeaderText(header, title);
		} else {
			setHeaderText(header, null);
		}

		holder.nameView.setText(item.text);
		holder.item = item;

		// Kind 0 is a contact row: number line, more button and photo.
		if (item.kind == 0) {
			holder.iconView.setVisibility(View.INVISIBLE);
			holder.iconView.setImageDrawable(null);
			holder.moreButton.setVisibility(View.VISIBLE);

			// While flinging, number formatting is skipped. The id in the tag lets
			// onScrollStateChanged fill it in once scrolling stops.
			if (activity.scrollState != OnScrollListener.SCROLL_STATE_FLING) {

				ListEntry bestMatch = item.getItem(0);
				
				// Several numbers become a count. One number shows as "title (location)", or as
				// title alone when there is no location.
				if (item.itemCount() > 1) {
					String count = String.valueOf(item.itemCount()); 
					holder.numberView.setText(allNumbersLabel + count + phoneNumberLabel);					
				} else if (!TextUtils.isEmpty(bestMatch.location)) {
					holder.numberView.setText(bestMatch.title + " (" + bestMatch.location + ")");                  	
				} else {
					holder.numberView.setText(bestMatch.title);
				}
				// A null tag marks the row as fully bound.
				holder.numberView.setTag(null);
				
			} else {
				// Defer filling in the number until scrolling settles
				holder.numberView.setTag(Long.valueOf(item.id));
				holder.numberView.setText("");
				holder.callTimeView.setText("");
        	}

			holder.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, item.id);
			
			if (IbohaoActivity.showContactPictures) {
				holder.photoBadge.setVisibility(View.VISIBLE);
				// item.photoId is used as both the photo id and its cache key.
				holder.photoBadge.setTag(item.photoId);

				// Photos are requested only for ids above 0.
				if (item.id > 0) {
					holder.photoBadge.assignContactUri(holder.contactUri);
					ContactPhotoRequest photoRequest = new ContactPhotoRequest(); 
					photoRequest.photoId = item.photoId;
					photoRequest.cacheKey = String.valueOf(item.photoId);
					activity.photoLoader.loadPhoto(holder.photoBadge, photoRequest);
				}
				
			} else {
				holder.photoBadge.setVisibility(View.GONE);
			}        
		} else {
			holder.photoBadge.setVisibility(View.INVISIBLE);
        	holder.moreButton.setVisibility(View.INVISIBLE);
			// For other kinds the tag is the row text. After a fling the row is matched against
			// that text.
			holder.numberView.setTag(item.text);
        	holder.callTimeView.setText("");

        	// Kind 2 shows its artist with the song icon. Kind 3 shows the bookmark icon. Other
        	// kinds carry a ResolveInfo in tag, with key as the icon cache key.
        	if (item.kind == 2) {
        		holder.numberView.setText(item.artist);
        		holder.iconView.setImageDrawable(activity.songIcon);
        	} else if (item.kind == 3) {
        		holder.numberView.setText("");
        		holder.iconView.setImageDrawable(activity.bookmarkIcon);
        	} else {
        		holder.numberView.setText("");

        		// Other kinds: load the application icon in the background
        		ContactPhotoRequest photoRequest = new ContactPhotoRequest();
        		photoRequest.resolveInfo = (ResolveInfo)item.tag;
        		photoRequest.cacheKey = item.key;
        		activity.photoLoader.loadPhoto(holder.iconView, photoRequest);
        	}
        	holder.iconView.setVisibility(View.VISIBLE);
		}
		
		activity.bindMatchText(holder);

		// Clears any drawables left on the name view from a recycled row.
		holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		return convertView;
	}

	@Override
	public final void onScroll(
			AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		// Change in the scrolling state, to be used by asynchronous routines
		activity.scrollState = scrollState;
		// A fling pauses photo loading. Any other state resumes it and finishes rows that were
		// bound during the fling.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			activity.setKeypadVisible(false);
			activity.photoLoader.pause();
		} else {
			// Resume loading images for visible list items
			activity.photoLoader.resume();

			// Clean up the items that need to be reverted after a scroll
			int numChildren = view.getChildCount();
			for (int i = 0; i < numChildren; i++) {
				View child = view.getChildAt(i);
				ItemViewHolder holder = (ItemViewHolder)child.getTag();
				
				// Children without a holder tag are skipped.
				if (holder == null) {
					continue;
				}
				// The tag is set only when the row was bound during a fling
				if (holder.numberView.getTag() == null) {
					continue;
				}
				// Contact name item present
				if (holder.item.kind == 0) {
					long id = ((Long)holder.numberView.getTag()).longValue();
					// The id must still match, so a row recycled for another contact is left as it
					// is.
					if (holder.item.id == id) {
						ListEntry bestMatch = holder.item.getItem(0);
						// Put back the number string
						if (holder.item.itemCount() > 1) {
							String count = String.valueOf(holder.item.itemCount()); 
							holder.numberView.setText(allNumbersLabel + count + phoneNumberLabel);							
						} else if (!TextUtils.isEmpty(bestMatch.location)) {
							holder.numberView.setText(bestMatch.title + " (" + bestMatch.location + ")");                  	
						} else {
							holder.numberView.setText(bestMatch.title);
						}
						holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						activity.bindMatchText(holder);
						holder.numberView.setTag(null);
					}
				}
				// Any other kind of item
				else if (holder.item.text.equals(holder.numberView.getTag().toString())) {
					holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					activity.bindMatchText(holder);
					holder.numberView.setTag(null);
				}
			}
		}
	}
	
	/**
	 * Null or empty text hides the label. The null check on the label covers only the hide path.
	 */
	private static void setHeaderText(TextView label, String text) {
		if (!TextUtils.isEmpty(text)) {
			label.setVisibility(View.VISIBLE);
			label.setText(text);
		} else {
			if (label != null) {
				label.setVisibility(View.GONE);
			}
		}        	
	}

	@Override
	public final int getPositionForSection(int section) {
		// Returns -1 when the activity has no indexer yet.
		return activity.sectionIndexer == null ? -1 : activity.sectionIndexer.getPositionForSection(section);
	}

	@Override
	public final int getSectionForPosition(int position) {
		return activity.sectionIndexer == null ? -1 : activity.sectionIndexer.getSectionForPosition(position);
	}

	@Override
	public final Object[] getSections() {
		// With no indexer there is a single blank section, so callers always get a non-empty
		// array.
		return activity.sectionIndexer == null ? new String[] {" "} : activity.sectionIndexer.getSections();
	}
}
