/*
 * Robolectric tests drive IbohaoActivity's dialer through its key buttons and check tones,
 * vibration, number location, search results and the intents that results, call and menu buttons
 * start. Every test calls start() first. start() resets test data, builds the activity into the
 * shared field a and waits for the call log and hot-item loading to finish. Typing goes through
 * the real buttons, and searches run off the main thread. settle() therefore polls until no search
 * runs and no query is queued before any result is read. Helpers render adapter rows directly,
 * read highlighted spans and read the JSON hot-count files written when results are tapped.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.bohao.zhineng.TestSupport;
import com.lorvavik.search.Candidate;
import com.lorvavik.search.ContactSource;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DialSearchTest {
    private IbohaoActivity a;

    private void start() throws Exception {
        TestSupport.reset(true);
        a = Robolectric.buildActivity(IbohaoActivity.class).setup().get();
        TestSupport.waitFor(() -> ContactSource.callLogLoaded && !ContactSource.hotLoading);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            // Maps a key to its button id by name, so '*' and '#' use buttonstar and buttonpound
            // and a digit d uses "button" + d.
            String name = c == '*' ? "buttonstar" : c == '#' ? "buttonpound" : "button" + c;
            a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName())).performClick();
        }
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    private void settle() throws InterruptedException {
        TestSupport.waitFor(() -> !a.searching && a.pendingQueries.isEmpty());
    }

    private void search(String keys) throws InterruptedException {
        // Long-pressing delete clears all digits first, so each search starts from an empty text.
        a.findViewById(R.id.buttondelete).performLongClick();
        type(keys);
        settle();
    }

    private String shown() {
        String s = "";
        for (int i = 0; i < a.listView.getCount(); i++) {
            // Joins each candidate's text with a trailing comma, so an empty list gives "" and one
            // result gives "Name,".
            s += ((Candidate) a.listView.getItemAtPosition(i)).text + ",";
        }
        return s;
    }

    private View row(int i) {
        // Builds a fresh row view from the adapter instead of a laid-out child, so any position
        // can be inspected whether or not it is on screen.
        return a.listView.getAdapter().getView(i, null, a.listView);
    }

    private Intent tap(int i) {
        // Passes the position as the item id too, then returns whatever activity the click
        // started, or null.
        a.listView.performItemClick(row(i), i, i);
        return next();
    }

    private static String marked(View row, int id) {
        // Concatenates the text under each ForegroundColorSpan in the order getSpans returns them,
        // giving the highlighted characters of a name or number.
        Spanned s = (Spanned) ((TextView) row.findViewById(id)).getText();
        String m = "";
        for (Object span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            m += s.subSequence(s.getSpanStart(span), s.getSpanEnd(span));
        }
        return m;
    }

    private int rank(String file, String key) throws Exception {
        // Reads the whole file from the app's files directory as a JSON object and returns the
        // count stored under the key.
        return new JSONObject(new String(Files.readAllBytes(a.getFileStreamPath(file).toPath()))).getInt(key);
    }

    private void fling(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        int[] actions = { 0, 2, 1 }; // down, move, up
        for (int i = 0; i < 3; i++) {
            // The x stays at 10 and y moves in two halves, 10, 10 + dy/2, 10 + dy. A positive dy
            // swipes downward.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 10, 10 + dy * i / 2, 0));
        }
    }

    @Test
    public void keysToneVibrateLocateAndDelete() throws Exception {
        start();
        search("0755123");
        View location = a.findViewById(R.id.search_number_location);
        assertEquals("深圳", text(location));
        // Each of the seven key presses plays one tone.
        assertEquals(7, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(4, shadowOf(a.getSystemService(Vibrator.class)).getPattern().length);
        a.findViewById(R.id.buttondelete).performClick();
        assertEquals("075512", text(a.digitsText));
        // Deleting a digit drops the location shown for the longer number.
        assertEquals("", text(location));
        settle();
        // With the ringer silent, the next key plays no tone, so the count stays at 7.
        a.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        type("9");
        assertEquals(7, ShadowToneGenerator.getPlayedTones().size());
        settle();
        a.findViewById(R.id.buttondelete).performLongClick();
        assertEquals("", text(a.digitsText));
        // Emptying the digits puts the call-log adapter back on the list.
        assertSame(a.callLogAdapter, a.listView.getAdapter());
    }

    @Test
    public void keypadHidesOnFlingsAndComesBack() throws Exception {
        start();
        View keypad = a.findViewById(R.id.keypad);
        // A downward swipe starting on a key hides the keypad, and the popup_keypad button
        // restores it. A list fling also hides it, and an upward swipe on popup_keypad brings it
        // back without typing a digit.
        fling(a.findViewById(R.id.button5), 300);
        assertEquals(View.GONE, keypad.getVisibility());
        a.findViewById(R.id.popup_keypad).performClick();
        assertEquals(View.VISIBLE, keypad.getVisibility());
        shadowOf(a.listView).getOnScrollListener().onScrollStateChanged(a.listView,
                AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertEquals(View.GONE, keypad.getVisibility());
        fling(a.findViewById(R.id.popup_keypad), -300);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        assertEquals("", text(a.digitsText));
    }

    @Test
    public void typingSearchesRanksAndHighlights() throws Exception {
        start();
        search("5");
        // first word's start, a later word's, a number; call counts break ties
        assertEquals("李四,计算器,Bob Lee,Morning Light,张三,Alice Smith,", shown());
        assertEquals("李", marked(row(0), R.id.search_contact_name));
        assertEquals("5", marked(row(4), R.id.search_number));
    }

    @Test
    public void quickTypingEndsOnTheLastText() throws Exception {
        start();
        type("253");
        // Three quick keys leave two queries waiting behind the running one. Once settled, only
        // the result for the full text 253 is shown.
        assertEquals(2, a.pendingQueries.size());
        settle();
        assertEquals("Bob Lee,", shown());
    }

    @Test
    public void tappingResultsCallsLaunchesPlaysAndOpens() throws Exception {
        start();
        search("0208");
        // A contact matched through one of its numbers dials that matched number.
        assertEquals("tel:02087654321", tap(0).getDataString()); // the number that matched
        search("97");
        // A contact matched by name dials its best number.
        assertEquals("tel:13812345678", tap(0).getDataString()); // the best number
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("app_hot", "0")
                .putString("music_hot", "0").putString("bookmark_hot", "0").commit();
        search("66");
        assertEquals("Notes,Morning Light,", shown());
        // Tapping an app result launches its package and records a count of 1 for it in
        // app_hot.txt. Music and bookmark taps likewise write their path or URL into their own
        // files.
        assertEquals("com.example.notes", tap(0).getComponent().getPackageName());
        assertEquals(1, rank("app_hot.txt", "com.example.notes"));
        Intent song = tap(1);
        assertEquals("file:///sdcard/Music/morning_light.mp3", song.getDataString());
        // The song opens as a file URI with type audio/mp3 rather than being dialed.
        assertEquals("audio/mp3", song.getType());
        assertEquals(1, rank("music_hot.txt", "/sdcard/Music/morning_light.mp3"));
        search("3");
        assertEquals("http://www.example.com/", tap(0).getDataString());
        assertEquals(1, rank("bookmark_hot.txt", "http://www.example.com/"));
    }

    @Test
    public void callButtonDialsWithIpPrefixOrEditFirst() throws Exception {
        start();
        // Context item 3 applied to the first call-log entry, selected through its item id, opens
        // the dialer with ACTION_DIAL instead of calling.
        a.onContextItemSelected(new RoboMenuItem(3) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, a.callLogAdapter.getItemId(0));
            }
        });
        assertEquals(Intent.ACTION_DIAL, next().getAction());

        // With IP dialing on, the call button dials the 17951 prefix joined to the number.
        // DialerHelper keeps the bare number as pendingNumber, the dial time is not earlier than
        // the press, and the digits are cleared.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("use_ip_dial", true)
                .putString("myCity", "上海").putString("ip_dial_edittext", "17951").commit();
        search("13912340000");
        long before = System.currentTimeMillis();
        a.findViewById(R.id.buttoncall).performClick();
        assertEquals("tel:1795113912340000", next().getDataString());
        assertEquals("13912340000", DialerHelper.pendingNumber);
        assertFalse(DialerHelper.lastDialTime < before);
        assertEquals("", text(a.digitsText));
    }

    @Test
    public void deviceIdCodeShowsDialogInsteadOfSearch() throws Exception {
        start();
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        search("*#06");
        // Completing *#06# with '#' shows the device id in an alert and starts no search.
        type("#");
        assertEquals("*#06#", text(a.digitsText));
        assertFalse(a.searching);
        assertEquals("860000000000001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void moreButtonCallsTextsOrMakesPrimary() throws Exception {
        start();
        search("97");
        // The more button lists every number of the top result, each with its location.
        row(0).findViewById(R.id.more_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView numbers = (ListView) dialog.findViewById(R.id.dialog_list);
        View second = numbers.getAdapter().getView(1, null, numbers);
        assertEquals("02087654321", text(second.findViewById(R.id.phone_number)));
        assertEquals("广州", text(second.findViewById(R.id.phone_location)));
        // Ticking the primary box and then choosing the second number calls it and sets
        // IS_SUPER_PRIMARY to 1 on its data row, as the provider query confirms.
        dialog.findViewById(R.id.primary_check).performClick();
        numbers.performItemClick(second, 1, 1);
        assertEquals("tel:02087654321", next().getDataString());
        Cursor c = a.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.IS_SUPER_PRIMARY },
                Data.DATA1 + "=?", new String[] { "02087654321" }, null);
        assertEquals(true, c.moveToFirst() && c.getInt(0) == 1);
        c.close();

        row(0).findViewById(R.id.more_button).performClick();
        numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // A row's SMS button sends to that row's number through an smsto URI.
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.sms_button).performClick();
        assertEquals("smsto:13812345678", next().getDataString());
    }
}
