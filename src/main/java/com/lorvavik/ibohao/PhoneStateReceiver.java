/*
 * Handles phone broadcasts according to the default shared preferences. For an outgoing call, when
 * "attr_outcall_option" is on, it looks up the dialed number's location with PhoneLocation. It
 * shows that location, or a fallback string, in a toast at the top of the screen, offset by
 * "attr_display_location". For any other action, when "attr_incall_option" is on, it starts
 * IbohaoService if the phone is ringing at that moment. showLocationToast builds a sample toast at
 * a given offset, which the preference screen uses as a preview.
 */
package com.lorvavik.ibohao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bohao.zhineng.R;
import com.lorvavik.search.ContactSource;
import com.lorvavik.search.PhoneLocation;
import com.lorvavik.util.DialPrefixHelper;

public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp == null) {
            return;
        }
        final String actionName = intent.getAction();
        if (actionName.equals("android.intent.action.NEW_OUTGOING_CALL")) {
            if (sp.getBoolean("attr_outcall_option", true)) {
                // The offset is stored as a string preference; blank or non-numeric text leaves it
                // at 0.
                String locationY = sp.getString("attr_display_location", "0").trim();
                int showPosition = 0;
                if (!TextUtils.isEmpty(locationY)) {
                    try {
                        showPosition = Integer.parseInt(locationY);
                    } catch (Exception ex) {
                    }
                }
                String numberStr = intent
                        .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                String returnString = "";
                // An empty or missing number skips the lookup and leaves returnString empty, so
                // the fallback text is shown.
                if (!TextUtils.isEmpty(numberStr)) {
                    int numberLen = numberStr.length();
                    // Numbers of five characters or fewer are looked up as given, without
                    // stripping.
                    if (numberLen > 5) {
                        numberStr = ContactSource.stripNumber(numberStr);
                        // Drop a recognized five-digit dial prefix before the lookup
                        if (DialPrefixHelper.indexOfPrefix(numberStr) != -1) {
                            numberStr = numberStr.substring(5, numberStr.length());
                        }
                    }
                    returnString = PhoneLocation.lookup(context, numberStr);
                }

                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView textView = new TextView(context);
                if (TextUtils.isEmpty(returnString)) {
                    try {
                        textView.setText(context.getResources().getString(R.string.show_call_num));
                    } catch (Exception ex) {
                    }
                } else {
                    textView.setText(returnString);
                }
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(20);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundResource(R.drawable.homewo);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayout.addView(textView, params);
                Toast toast = new Toast(context);
                toast.setView(linearLayout);
                // The toast is anchored to the top of the screen and moved down by showPosition
                // pixels.
                toast.setGravity(Gravity.TOP, 0, showPosition);
                toast.show();

            }
        } else if (sp.getBoolean("attr_incall_option", true)) {
            // Reached for any action other than a new outgoing call. The broadcast's extras are
            // not read, only the call state at this moment.
            TelephonyManager tMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            switch (tMgr.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING: {
                    // Starting a service that is already running only delivers another
                    // onStartCommand.
                    context.startService(new Intent(context, IbohaoService.class));
                }
                    break;
                default:
            }
        }
    }

    /**
     * Shows red text on the same background as the outgoing-call toast, with the
     * attrubution_number string at offset showY.
     */
    public static void showLocationToast(Context context, int showY) {

        Toast toast = new Toast(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.homewo);
        textView.setText(R.string.attrubution_number);
        textView.setTextSize(20);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.RED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(textView, params);
        toast.setView(linearLayout);
        toast.setGravity(Gravity.TOP, 0, showY);
        toast.show();
    }

}
