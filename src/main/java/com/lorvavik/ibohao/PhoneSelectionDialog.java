/*
 * Dialog that lists the phone numbers of one contact, found in the SearchEngine by contact id, and
 * passes the chosen number to DialerHelper.dial. A checkbox sets primaryChecked. When it is on,
 * addToPrimary marks the chosen number's data row as super primary; the SMS button listener also
 * calls addToPrimary. The cancel button only dismisses the dialog.
 */
package com.lorvavik.ibohao;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bohao.zhineng.R;
import com.lorvavik.search.Candidate;
import com.lorvavik.search.ListEntry;
import com.lorvavik.search.SearchEngine;

import java.util.HashMap;

public final class PhoneSelectionDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{
    LayoutInflater inflater;
    private Context context;
    private ListAdapter adapter;
    /**
     * Follows the checkbox and is read only when a number is picked.
     */
    private boolean primaryChecked = false;

    public PhoneSelectionDialog(Context context, long contactId)
    {
	super (context);
	this.context = context;
	setContentView (R.layout.phone_selection_dialog);
	SearchEngine engine = SearchEngine.getInstance();
    HashMap contactMap = engine.getContacts().getContactsById();
	// contactId must be in the search engine's contact map, because candidate is used without a
	// null check.
	Candidate candidate = (Candidate)contactMap.get(contactId);
	setTitle (candidate.text);
	Button cancelButton = (Button)findViewById (R.id.cancel_button);
	cancelButton.setOnClickListener (this);
	CheckBox checkBox = (CheckBox) findViewById (R.id.primary_check);
	checkBox.setOnCheckedChangeListener (this);
	checkBox.setVisibility(View.VISIBLE);
	ListView listView = (ListView) findViewById (R.id.dialog_list);
	adapter = new PhoneSelectionAdapter (this, context, candidate);
	listView.setAdapter (adapter);
	listView.setOnItemClickListener (this);
	// Assigned after the adapter is set; PhoneSelectionAdapter reads it whenever it builds rows.
	inflater = (LayoutInflater)
		context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onClick (View v)
    {
	// Only the cancel button is registered for clicks, so any click here dismisses.
	this.dismiss ();
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
    {
	primaryChecked = isChecked;
    }

    @Override
    public void onItemClick (AdapterView parent, View view, int position, long id)
    {
	// The row tag set by PhoneSelectionAdapter.getView holds the number's ListEntry.
	ListEntry contact = (ListEntry)view.getTag();
	DialerHelper.dial(context, contact.title, false);
	/* mark it as primary */
	addToPrimary(contact);
	this.dismiss();
    }

	final void addToPrimary(ListEntry contact)
	{
	if (primaryChecked) {
	    // The entry id is used as the ContactsContract.Data row id, so the update sets
	    // IS_SUPER_PRIMARY to 1 on that one number's row.
	    long phoneId = contact.id;
	    ContentValues values = new ContentValues (1);

	    /* Add super primary flag data to be 1 */
	    values.put (ContactsContract.Data.IS_SUPER_PRIMARY, 1);

	    /* Update Phone Data to mark super primary */
	    ContentResolver cr = context.getContentResolver ();
	    cr.update (ContentUris.withAppendedId (ContactsContract.Data.CONTENT_URI,
						    phoneId), 
					values, null, null);
	}
	}
}
