/*
 * List adapter that shows each number of one Candidate with its location and an SMS button, for
 * PhoneSelectionDialog.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.lorvavik.search.Candidate;
import com.lorvavik.search.ListEntry;

final class PhoneSelectionAdapter extends BaseAdapter
{
	final PhoneSelectionDialog owner;
	Context context;
	private Candidate contactEntry;

	public PhoneSelectionAdapter(PhoneSelectionDialog owner, Context context,
		Candidate contactEntry)
	{
	this.owner = owner;
	this.context = context;
	this.contactEntry = contactEntry;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
	// Every row is inflated new, ignoring convertView. It uses the dialog's inflater, which the
	// dialog assigns as the last step of its constructor.
	View view = owner.inflater.inflate (R.layout.phone_selection_item, parent, false);
	TextView numberField = (TextView) view.findViewById (R.id.phone_number);
	TextView locationField = (TextView) view.findViewById(R.id.phone_location);
	ImageView smsButton = (ImageView) view.findViewById(R.id.sms_button);
	ListEntry contact = contactEntry.getItem(position);
	String number = contact.title;
	locationField.setText(contact.location);
	numberField.setText (number);
	// Each row's SMS button gets its own listener bound to that row's entry.
	smsButton.setOnClickListener(new SmsButtonClickListener(this, contact));

	// The ListEntry is stored as the row tag; the dialog's onItemClick reads it back to dial.
	view.setTag (contact);
	return view;
    }

    @Override
    public int getCount()
    {
		return contactEntry.itemCount ();
    }

    @Override
    public Object getItem (int position)
    {
		// Items are just their positions; callers take the entry from the row tag instead.
		return position;
    }

    @Override
    public long getItemId (int position)
    {
		return position;
    }
}
