/*
 * Drives the main activity's settings popup and the preference screen through Robolectric and
 * checks what each menu item starts, saves or reloads. Most tests first call start(), which resets
 * shared test state and waits for the start-up progress to clear. menu() then opens the grid and
 * clicks one item, and chooser() unwraps the next started activity. Started intents are read from
 * a queue, so each check consumes one and the order of menu calls matters. Later tests insert
 * contacts through the content resolver and use the keypad-driven search() to see which names
 * match after a sync.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.bohao.zhineng.TestSupport;
import com.lorvavik.search.ContactSource;
import com.lorvavik.search.SearchEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
    /**
     * Kept so a test can pause, stop, restart and resume the same activity instance.
     */
    private ActivityController<IbohaoActivity> c;
    private IbohaoActivity a;

    /**
     * setup() takes the activity through create, start and resume. Waiting for progressShowing to
     * clear keeps tests from clicking before the start-up progress has gone.
     */
    private void start() throws Exception {
        TestSupport.reset(true);
        c = Robolectric.buildActivity(IbohaoActivity.class).setup();
        a = c.get();
        TestSupport.waitFor(() -> !a.progressShowing);
    }

    /** Opens the grid and clicks the item titled title; returns the grid's titles in order. */
    private List<String> menu(int title) {
        a.findViewById(R.id.buttonsettings).performClick();
        assertTrue(a.settingsPopup.isShowing());
        GridView grid = a.settingsPopup.getContentView().findViewById(R.id.gv_setting_menu);
        var adapter = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with a null convert view, so the titles come from the
            // adapter and not from views already on screen.
            TextView v = adapter.getView(i, null, grid).findViewById(R.id.tv_title);
            titles.add(v.getText().toString());
            // Passing 0 only collects titles. The loop keeps reading after a click, so the full
            // list is always returned.
            if (title != 0 && titles.get(i).equals(a.getString(title))) {
                grid.performItemClick(v, i, adapter.getItemId(i));
            }
        }
        return titles;
    }

    private Intent chooser(Activity from, String action) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the
        // started activities in order and never see the same one twice.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    private SharedPreferences prefs() {
        // The default preferences of the test application. Tests write settings here for the
        // activity and service to read.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void gridShowsItemsInOrderAndOutsideTouchCloses() throws Exception {
        start();
        // Expected titles in grid order, nine items; row i must carry the string at order[i].
        int[] order = { R.string.menu_add_contacts, R.string.menu_search_options, R.string.menu_settings,
                R.string.menu_query_location, R.string.menu_umeng_feedback, R.string.menu_reload,
                R.string.menu_check_update, R.string.menu_share, R.string.menu_about };
        List<String> titles = menu(0);
        for (int i = 0; i < order.length; i++) {
            assertEquals(a.getString(order[i]), titles.get(i));
        }
        // A down event at (1,1) sent to the popup's content view must dismiss it.
        a.settingsPopup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(a.settingsPopup.isShowing());
    }

    @Test
    public void addContactInsertsTypedDigits() throws Exception {
        start();
        // Keys 1 then 3 leave "13" typed, which must travel with the insert intent as its phone
        // extra.
        a.findViewById(R.id.button1).performClick();
        a.findViewById(R.id.button3).performClick();
        menu(R.string.menu_add_contacts);
        assertFalse(a.settingsPopup.isShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals("13", i.getStringExtra("phone"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void searchOptionsSaveTicksAndLoadNewDetails() throws Exception {
        start();
        menu(R.string.menu_search_options);
        TestSupport.waitFor(() -> true); // lays the dialog out
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Each of the 14 rows must start checked exactly as SearchEngine.sourceEnabled says.
        for (int i = 0; i < 14; i++) {
            assertEquals(SearchEngine.sourceEnabled[i], d.getListView().isItemChecked(i));
        }
        d.getListView().performItemClick(null, 10, 10); // note
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving shows a ProgressDialog while details load. The wait ends once that dialog is the
        // latest one and the activity reports no progress.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !a.progressShowing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The toggled row 10 is stored under note_search. needsDetails being false shows the extra
        // details were loaded by the time the dialog closed.
        assertTrue(prefs().getBoolean("note_search", false));
        assertFalse(ContactSource.needsDetails());
    }

    @Test
    public void reloadLoadsAllBehindProgress() throws Exception {
        start();
        // Read before the click, so the test proves a reload runs exactly one more load.
        int loads = ContactSource.loadCount;
        menu(R.string.menu_reload);
        var p = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing when the click returns.
        assertTrue(p instanceof ProgressDialog && p.isShowing());
        TestSupport.waitFor(() -> !p.isShowing());
        assertEquals(loads + 1, ContactSource.loadCount);
    }

    @Test
    public void settingsReturnLoadsNewlyEnabledDetails() throws Exception {
        start();
        menu(R.string.menu_settings);
        // Settings is started for a result, and this intent is handed back later through
        // receiveResult.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(IbohaoPreferenceActivity.class.getName(), i.getComponent().getClassName());
        // Enabling email search directly in preferences makes details needed. Restarting before
        // the result arrives lets needsDetails be checked while it is still true.
        prefs().edit().putBoolean("email_search", true).commit();
        c.pause().stop().restart();
        assertTrue(ContactSource.needsDetails());
        // Delivering RESULT_OK and then resuming must load the new details; the wait ends when
        // none are needed.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, i);
        c.resume();
        TestSupport.waitFor(() -> !ContactSource.needsDetails());
    }

    @Test
    public void queryLocationFeedbackShareAndAbout() throws Exception {
        start();
        // Each menu() call reopens the popup, since picking an item closes it.
        menu(R.string.menu_query_location);
        assertEquals(QueryLocationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(R.string.menu_umeng_feedback);
        // Feedback goes out as a chooser around a SENDTO intent whose data uses the mailto scheme.
        assertEquals("mailto", chooser(a, Intent.ACTION_SENDTO).getData().getScheme());
        menu(R.string.menu_share);
        assertEquals(a.getString(R.string.friends_share_about), chooser(a, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
        menu(R.string.menu_about);
        TextView version = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_ver_num);
        // The about dialog's version line is about_version_number filled with "1.0".
        assertEquals(a.getString(R.string.about_version_number, "1.0"), version.getText().toString());
    }

    /**
     * Builds a fresh preference screen through create, start and resume.
     */
    private IbohaoPreferenceActivity settings() {
        return Robolectric.buildActivity(IbohaoPreferenceActivity.class).setup().get();
    }

    private void click(IbohaoPreferenceActivity s, String key) {
        ListView list = s.getListView();
        // Walks every row, group headers included. A header whose key differs is skipped, and
        // every row carrying the key is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private int previewOffset(IbohaoPreferenceActivity s, String saved) {
        // The offset is saved first so the preview reads it when testdisplay is clicked. The
        // preview must be a toast pinned to the top.
        prefs().edit().putString("attr_display_location", saved).commit();
        click(s, "testdisplay");
        var t = ShadowToast.getLatestToast();
        assertEquals(Gravity.TOP, t.getGravity());
        return t.getYOffset();
    }

    @Test
    public void settingsScreenShowsAllAndPreviewsAndShares() throws Exception {
        TestSupport.reset(false);
        IbohaoPreferenceActivity s = settings();
        assertEquals(27, s.getListView().getAdapter().getCount()); // 3 groups, 24 preferences
        // A plain "80" comes back unchanged as the toast's y offset.
        assertEquals(80, previewOffset(s, "80"));
        click(s, "friends_share");
        assertEquals(s.getString(R.string.friends_share_about), chooser(s, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void previewOffsetIsTrimmedWithZeroForBlankOrText() throws Exception {
        TestSupport.reset(false);
        IbohaoPreferenceActivity s = settings();
        // " 120 " is trimmed to 120 for the toast and written back as "120". A blank value becomes
        // 0 and is stored as "0", and non-numeric text such as "top" also gives 0.
        assertEquals(120, previewOffset(s, " 120 "));
        assertEquals("120", prefs().getString("attr_display_location", null));
        assertEquals(0, previewOffset(s, " "));
        assertEquals("0", prefs().getString("attr_display_location", null));
        assertEquals(0, previewOffset(s, "top"));
    }

    private long addContact(String name, String number) {
        // Inserts a contact row, then a raw contact pointing at it, then a phone data row pointing
        // at the raw contact. v is cleared only once, so the data row is built on top of the raw
        // contact's values.
        ContentResolver r = a.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Contacts.DISPLAY_NAME, name);
        v.put(Contacts.TIMES_CONTACTED, 0);
        long id = ContentUris.parseId(r.insert(Contacts.CONTENT_URI, v));
        v.clear();
        v.put(RawContacts.CONTACT_ID, id);
        v.put(Data.RAW_CONTACT_ID, ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, v)));
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Data.DATA1, number);
        r.insert(Data.CONTENT_URI, v);
        // Returns the contact id, the key that getContactsById is checked against.
        return id;
    }

    @Test
    public void refreshHotSwitchedOnSyncsContacts() throws Exception {
        start();
        // With the service created, the insert below sets contactsChanged, which the wait depends
        // on.
        Robolectric.buildService(IbohaoService.class).create();
        long id = addContact("Dave Kim", "13870001111");
        TestSupport.waitFor(() -> ContactSource.contactsChanged);
        IbohaoPreferenceActivity s = settings();
        // Clicking refresh_hot must sync at once, so the new id is in the activity's contactSource
        // without any resume.
        click(s, "refresh_hot");
        assertTrue(a.contactSource.getContactsById().containsKey(id));
    }

    /** Types digits on the keypad and returns the names found. */
    private List<String> search(String digits) throws Exception {
        // A long click on delete clears earlier digits, so each search starts from an empty query.
        a.findViewById(R.id.buttondelete).performLongClick();
        for (char d : digits.toCharArray()) {
            // Looks up the button id by name, so digit 5 clicks R.id.button5.
            a.findViewById(a.getResources().getIdentifier("button" + d, "id", a.getPackageName())).performClick();
        }
        // Each key queues a search. Waiting on both conditions ensures matches holds the result
        // for the last digit.
        TestSupport.waitFor(() -> !a.searching && a.pendingQueries.isEmpty());
        return a.matches.stream().map(m -> m.text).collect(Collectors.toList());
    }

    @Test
    public void changedContactsSyncOnNextResume() throws Exception {
        start();
        // 262 spells b-o-b on the keypad (2 abc, 6 mno), so one contact matches before the change.
        assertEquals(List.of("Bob Lee"), search("262"));
        Robolectric.buildService(IbohaoService.class).create();
        addContact("Dave Kim", "13870001111");
        a.getContentResolver().delete(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME + "=?", new String[] { "Bob Lee" });
        // Both flags must be set by the observers before the resume, which is when the sync runs.
        TestSupport.waitFor(() -> ContactSource.contactsChanged && ContactSource.phoneNumbersChanged);
        c.pause().resume();
        TestSupport.waitFor(() -> !a.progressShowing);
        assertEquals(List.of("Dave Kim"), search("3283"));
        // 3283 (d, a, v, e) must find the added contact, and the deleted one must no longer match
        // 262.
        assertEquals(List.of(), search("262"));
    }

    @Test
    public void cityCodeSetsMyCityOnlyForKnownCode() throws Exception {
        TestSupport.reset(false);
        IbohaoPreferenceActivity s = settings();
        EditTextPreference code = (EditTextPreference) s.findPreference("city_code_edittext");
        // Setting the text runs the preference's change handling; 010 is a known code and sets
        // myCity.
        code.setText("010");
        assertEquals("北京", prefs().getString("myCity", null));
        // An unknown code and an empty one must both leave myCity as it was.
        code.setText("0999");
        code.setText("");
        assertEquals("北京", prefs().getString("myCity", null));
    }

    @Test
    public void queryLocationShowsFrom3To14Characters() throws Exception {
        TestSupport.reset(false);
        QueryLocationActivity q = Robolectric.buildActivity(QueryLocationActivity.class).setup().get();
        TextView input = q.findViewById(R.id.NumberView), result = q.findViewById(R.id.IpView);
        // Inputs of 3 to 14 characters are looked up, giving a no-result title when nothing is
        // found. Inputs of 2 or 15 characters leave the result empty.
        String[][] cases = { { "010", "北京" }, { "01", "" }, { "0999", q.getString(R.string.title_no_result) },
                { "13912345678901", "广州" }, { "139123456789012", "" } };
        for (String[] t : cases) {
            input.setText(t[0]);
            // t[0] is the assertion message, so a failure names the input.
            assertEquals(t[0], t[1], result.getText().toString());
        }
    }
}
