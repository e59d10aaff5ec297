/*
 * Reacts to call state changes for IbohaoService. On ringing, if enabled, it stores
 * PhoneLocation.lookup's text for the incoming number in service.displayText, then calls
 * showOverlay and onRinging. On answering, it hides the overlay and records the call start time in
 * DialerHelper. On return to idle, it hides the overlay only when service.hasLaunched is set, and
 * always calls redialIfNeeded.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lorvavik.search.PhoneLocation;

final class CallStateListener extends PhoneStateListener
{
    final IbohaoService service;

    CallStateListener(IbohaoService service)
    {
	this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
	switch (state) {
	case TelephonyManager.CALL_STATE_RINGING:
	    Context context = service.getApplicationContext();
	    SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences
							    (context);
	    // Null preferences count as off, while a missing key counts as on.
	    boolean retVal = spref == null ? false :
		spref.getBoolean("attr_incall_option", true);
	    if (retVal) {
		// displayText is assigned before showOverlay and onRinging are called.
		service.displayText = PhoneLocation.lookup(context, incomingNumber);
		service.showOverlay();
		service.onRinging();
	    }
	    break;
	case TelephonyManager.CALL_STATE_OFFHOOK:
		service.hideOverlay();
	    /* store call startup time */
		DialerHelper.callStartTime = System.currentTimeMillis();
	    break;
	case TelephonyManager.CALL_STATE_IDLE:
	    if (service.hasLaunched) {
		service.hideOverlay();
	    }
	    service.redialIfNeeded();
	    break;
	}

	super.onCallStateChanged(state, incomingNumber);
    }
}
