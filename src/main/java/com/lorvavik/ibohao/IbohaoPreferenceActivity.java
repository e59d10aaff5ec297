/*
 * Shows the app's settings screen from R.xml.preferences and reacts to a few of its entries. While
 * the activity is resumed it listens for shared preference changes, so editing the city code looks
 * up its location and stores it under "myCity". Clicks on three preferences preview the
 * caller-location toast at the configured vertical offset, open a share chooser with a fixed text,
 * or start a contacts sync. Leaving with Back reports RESULT_OK to the caller.
 */
package com.lorvavik.ibohao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.bohao.zhineng.R;
import com.mobclick.android.MobclickAgent;
import com.lorvavik.search.PhoneLocation;
import com.lorvavik.search.SearchEngine;

public class IbohaoPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private EditTextPreference displayLocationPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen rootPref = getPreferenceScreen();
        displayLocationPref = (EditTextPreference) getPreferenceScreen()
                .findPreference("attr_display_location");
        // These keys must exist in R.xml.preferences, because findPreference is dereferenced at
        // once; each click comes back to onPreferenceClick.
        rootPref.findPreference("testdisplay").setOnPreferenceClickListener(this);
        rootPref.findPreference("friends_share").setOnPreferenceClickListener(this);
        rootPref.findPreference("refresh_hot").setOnPreferenceClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Unregistered here to pair with the registration in onResume, so changes are handled only
        // while the screen is in front.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        if (TextUtils.equals(key, "city_code_edittext")) {
            EditTextPreference phoneNumberPre = (EditTextPreference) getPreferenceScreen()
                    .findPreference("city_code_edittext");
            String text = phoneNumberPre.getText();
            // An empty code, or a lookup that returns nothing, leaves the stored "myCity" value
            // unchanged.
            if (!TextUtils.isEmpty(text)) {
                String returnString = PhoneLocation.lookup(IbohaoPreferenceActivity.this, text);
                if (!TextUtils.isEmpty(returnString)) {
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(IbohaoPreferenceActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("myCity", returnString);
                    editor.commit();
                }
            }
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String keyName = preference.getKey();
        if (keyName.equals("testdisplay")) {
            PhoneStateReceiver receiver = new PhoneStateReceiver();
            SharedPreferences sharedPre = PreferenceManager
                    .getDefaultSharedPreferences(IbohaoPreferenceActivity.this);
            // A blank or missing offset becomes "0" and is written back into the preference. Text
            // that is not a number falls back to 0, and "120" places the sample toast 120 pixels
            // below the top.
            String locationY = sharedPre.getString("attr_display_location", "0").trim();
            if (TextUtils.isEmpty(locationY)) {
                locationY = "0";
            }
            displayLocationPref.setText(locationY);
            int showPosition = 0;
            try {
                showPosition = Integer.parseInt(locationY);
            } catch (Exception ex) {
            }
            PhoneStateReceiver.showLocationToast(IbohaoPreferenceActivity.this, showPosition);

        } else if (keyName.equals("friends_share")) {
            String startText = getString(R.string.friends_share_about);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, startText);
                intent.setType("text/plain");
                // Any exception from building or starting the chooser is ignored, so the click
                // then does nothing.
                startActivity(Intent.createChooser(intent,
                        getResources().getText(R.string.share)));
            } catch (Exception ex) {
            }
        } else if (keyName.equals("refresh_hot")) {
            CheckBoxPreference refreshHotPreference = (CheckBoxPreference) preference;
            // The sync runs only when the box is checked; unchecking it starts nothing.
            if (refreshHotPreference.isChecked()) {
                SearchEngine.getInstance().getContacts().sync(IbohaoPreferenceActivity.this);
            }
        }
        // Returning false does not consume the click, so the preference's normal handling still
        // applies.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The intent this activity was started with is returned unchanged as the result data.
        setResult(RESULT_OK, getIntent());
        super.onBackPressed();
    }

}
