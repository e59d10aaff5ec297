/*
 * Click handler for a number row's SMS button: it passes the number to DialerHelper.sendSms,
 * dismisses the dialog, then applies the dialog's primary-number choice.
 */
package com.lorvavik.ibohao;

import android.view.View;

import com.lorvavik.search.ListEntry;

final class SmsButtonClickListener implements View.OnClickListener
{
	final PhoneSelectionAdapter adapter;
	final ListEntry phoneNumber;

	SmsButtonClickListener(PhoneSelectionAdapter adapter, ListEntry phoneNumber)
	{
		this.adapter = adapter;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void onClick(View v)
	{
		DialerHelper.sendSms(adapter.context, phoneNumber.title);
		adapter.owner.dismiss();
		adapter.owner.addToPrimary(phoneNumber);
	}
}
