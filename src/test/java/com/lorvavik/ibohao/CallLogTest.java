/*
 * Drives the call log screen end to end under Robolectric. Each test resets the statics, starts
 * IbohaoActivity and waits on the main looper for the background lookups, then checks rows,
 * context menus and the intents they start against the provider contents. The helpers reach rows
 * by child index, open a row's context menu as the latest AlertDialog and read started activities
 * from the shadow. ids() reads the adapter's positions as call ids to check grouping.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.bohao.zhineng.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    /**
     * Numbers from the seeded call log: ZHANG belongs to contact 1, LI to contact 2, and UNKNOWN
     * to no contact.
     */
    private static final String ZHANG = "13812345678", UNKNOWN = "13912340000", LI = "13956781234";
    /**
     * Inserts and deletes made here reach the providers that the app reads.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private ActivityController<IbohaoActivity> controller;
    private IbohaoActivity a;
    private ListView list;

    /** Starts the app and waits until the worker has looked up the numbers of the shown rows. */
    private void start(String number) throws Exception {
        controller = Robolectric.buildActivity(IbohaoActivity.class).setup();
        a = controller.get();
        list = a.listView;
        // A null number waits only for rows to show; otherwise the wait also covers the end of
        // that number's lookup.
        TestSupport.waitFor(() -> {
            CallLogEntry e = a.callLogAdapter.getCacheEntry(number);
            return list.getChildCount() > 0 && (number == null || e != null && !e.pending);
        });
        // One more idle lets the rows rebind with the finished lookup.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private View row(int position, int id) {
        // The child index equals the position only while the list is not scrolled.
        return list.getChildAt(position).findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    private void addCall(String number, int type, int minutesAgo) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        // 60000L keeps the product in long arithmetic.
        values.put(Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000L);
        resolver.insert(Calls.CONTENT_URI, values);
    }

    private List<String> column(String column, String number) {
        List<String> values = new ArrayList<>();
        // An exact match on number, so a formatted variant such as "139-5678-1234" is not counted.
        try (Cursor c = resolver.query(Calls.CONTENT_URI, new String[] { column }, "number=?", new String[] { number }, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * Kept for pick, which clicks in the dialog that menu() just opened.
     */
    private AlertDialog menu;

    /** Long-presses the row (its context menu) and returns the ids of the menu's items. */
    private List<Integer> menu(int position) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu appears as the latest AlertDialog, whose items are MenuItems.
        menu = ShadowAlertDialog.getLatestAlertDialog();
        List<Integer> ids = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    /** Chooses the item id from the row's context menu; returns the activity that started, if any. */
    private Intent pick(int position, int id) {
        List<Integer> ids = menu(position);
        shadowOf(menu).clickOnItem(ids.indexOf(id));
        idle();
        // Consumes the next started intent; null when the choice started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void callLogShowsGroupsNamesLocationsAndTypesAndExpandsAGroup() throws Exception {
        TestSupport.reset(true);
        start(LI);
        // ZHANG's three calls collapse into one head that shows the count; expanding it adds those
        // three calls below the head, taking 6 rows to 9.
        assertEquals(6, a.callLogAdapter.getCount());
        assertEquals("张三 (3)", text(0, R.id.line1));
        assertEquals(ZHANG + " (北京)", text(0, R.id.number));
        assertEquals(View.VISIBLE, row(0, R.id.more_button).getVisibility());
        // The looked-up name was written back to every one of those calls.
        assertEquals(Arrays.asList("张三", "张三", "张三"), column(Calls.CACHED_NAME, ZHANG));
        assertEquals(UNKNOWN, text(1, R.id.line1));
        // An unknown number shows itself as the title, with only its location below.
        assertEquals("(广州)", text(1, R.id.number));
        TextView missed = (TextView) row(1, R.id.line1);
        assertEquals(Color.RED, missed.getCurrentTextColor());
        assertEquals(R.drawable.ic_call_log_list_incoming_call, shadowOf(missed.getCompoundDrawables()[2]).getCreatedFromResId());
        TextView outgoing = (TextView) row(2, R.id.line1);
        assertEquals("李四", outgoing.getText().toString());
        assertEquals(LI + " (深圳)", text(2, R.id.number));
        assertEquals(Color.BLACK, outgoing.getCurrentTextColor());
        assertEquals(R.drawable.ic_call_log_list_outgoing_call, shadowOf(outgoing.getCompoundDrawables()[2]).getCreatedFromResId());

        // The more button toggles the group, so the row below turns into its first call and back.
        row(0, R.id.more_button).performClick();
        TestSupport.waitFor(() -> text(1, R.id.line1).equals("张三"));
        assertEquals(9, a.callLogAdapter.getCount());
        row(0, R.id.more_button).performClick();
        TestSupport.waitFor(() -> text(1, R.id.line1).equals(UNKNOWN));
        assertEquals(6, a.callLogAdapter.getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: bytes that are no picture give no bitmap
    public void photosShowWhilePicturesAreOnAndAnUnknownNumberOffersToAddIt() throws Exception {
        TestSupport.reset(true);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, 2); // 李四
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, new byte[] { 1, 2, 3 }); // no picture
        resolver.insert(Data.CONTENT_URI, photo);
        start(LI);
        TestSupport.waitFor(() -> ((ImageView) row(0, R.id.photo_view)).getDrawable() instanceof BitmapDrawable);
        TestSupport.waitFor(() -> a.photoLoader.pendingViews.isEmpty()); // 李四's is not loaded again and again
        ImageView badge = (ImageView) row(1, R.id.photo_view);
        // A number without a contact gets the add-contact badge instead of a photo.
        assertEquals(R.drawable.ic_add_contact_list_picture, shadowOf(badge.getDrawable()).getCreatedFromResId());

        // commit writes synchronously, and the restart cycle makes resume read the setting again.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("show_contact_pictures", false).commit();
        controller.pause().stop().restart().resume();
        TestSupport.waitFor(() -> row(0, R.id.photo_view).getVisibility() == View.GONE);
    }

    @Test
    public void tappingARowCallsBackAndResumeMarksMissedCallsSeenAndChangesRefresh() throws Exception {
        TestSupport.reset(true);
        // Before the activity starts the missed call is still new; starting and resuming marks it
        // seen.
        assertEquals(Arrays.asList("1"), column(Calls.NEW, UNKNOWN));
        start(LI);
        assertEquals(Arrays.asList("0"), column(Calls.NEW, UNKNOWN));
        row(2, R.id.primary_action_view).performClick();
        // The plain number is expected, with no prefix added in this setup.
        assertIntent(Intent.ACTION_CALL, "tel:" + LI, shadowOf(a).getNextStartedActivity());

        // Inserted through the provider, so the app requeries and a seventh row appears on top.
        addCall("10086", Calls.INCOMING_TYPE, 0);
        TestSupport.waitFor(() -> a.callLogAdapter.getCount() == 7);
        // Column 1 of the call-log cursor is the number.
        assertEquals("10086", ((Cursor) a.callLogAdapter.getItem(0)).getString(1));
    }

    @Test
    public void callLogRowMenuActsOnTheRowsContactAndNumber() throws Exception {
        TestSupport.reset(true);
        start(LI);
        // A known contact's row offers view, edit, dial to edit, text, send card, delete calls and
        // delete contact, but not add.
        assertEquals(Arrays.asList(0, 1, 3, 4, 5, 6, 7), menu(0));
        assertIntent(Intent.ACTION_VIEW, "content://com.android.contacts/contacts/1", pick(0, 0));
        assertIntent(Intent.ACTION_EDIT, "content://com.android.contacts/raw_contacts/1", pick(0, 1));
        assertIntent(Intent.ACTION_DIAL, "tel:" + ZHANG, pick(0, 3));
        assertIntent(Intent.ACTION_SENDTO, "smsto:" + ZHANG, pick(0, 4));
        Intent card = pick(0, 5);
        assertIntent(Intent.ACTION_SENDTO, "smsto:", card);
        // The card is texted with no recipient and with the name and number as its body.
        assertEquals("张三" + ZHANG, card.getStringExtra("sms_body"));
        // An unknown number's row swaps view, edit and delete contact for add.
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), menu(1));
        Intent add = pick(1, 2);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals(UNKNOWN, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The card of an unknown number is the number alone.
        assertEquals(UNKNOWN, pick(1, 5).getStringExtra("sms_body"));

        List<Integer> ids = menu(0);
        // Item 6 on a group head deletes all of that number's calls, leaving one row fewer.
        shadowOf(menu).clickOnItem(ids.indexOf(6));
        a.callLogAdapter.getView(0, null, list); // rows bind before the observer queries again
        idle();
        assertEquals(0, column(Calls.NUMBER, ZHANG).size());
        TestSupport.waitFor(() -> a.callLogAdapter.getCount() == 5);
    }

    @Test
    public void deletingAContactAsksFirstThenDropsItFromProviderSearchDataAndList() throws Exception {
        TestSupport.reset(true);
        start(LI);
        assertTrue(a.contactSource.getContactsById().containsKey(2L));
        // Delete contact starts nothing and asks for confirmation first.
        assertNull(pick(2, 7));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.context_menu_delete_warning), shadowOf(confirm).getMessage().toString());
        // The contact survives until the positive button is pressed.
        assertEquals(1, contactCount(2));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, contactCount(2));
        assertFalse(a.contactSource.getContactsById().containsKey(2L));
        // The number is looked up again after the deletion; the entry's id drops to 0, and the
        // row's menu becomes that of an unknown number.
        TestSupport.waitFor(() -> {
            CallLogEntry e = a.callLogAdapter.getCacheEntry(LI);
            return e != null && !e.pending;
        });
        assertEquals(0, a.callLogAdapter.getCacheEntry(LI).id);
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), menu(2));
    }

    @Test
    public void searchContactRowOffersItsPartOfTheMenu() throws Exception {
        TestSupport.reset(true);
        start(LI);
        // The keys are typed in turn, waiting for each search to end. The digits begin LI's
        // number, so LI's contact heads the results.
        for (int key : new int[] { R.id.button1, R.id.button3, R.id.button9, R.id.button5, R.id.button6 }) {
            a.findViewById(key).performClick();
            TestSupport.waitFor(() -> !a.searching);
        }
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        // A search row's menu offers view, edit, delete contact, text and send card, in that
        // order.
        assertEquals(Arrays.asList(0, 1, 7, 4, 5), menu(0));
        assertIntent(Intent.ACTION_SENDTO, "smsto:" + LI, pick(0, 4));
        assertIntent(Intent.ACTION_VIEW, "content://com.android.contacts/contacts/2", pick(0, 0));
    }

    @Test
    public void aMissedCallEndsAGroupAndPositionsFollowExpandedGroups() throws Exception {
        TestSupport.reset(false);
        // b1 is added a second time as "139-5678-1234", a formatted form of the same number.
        String a1 = "13812340001", b1 = "13956781234", c1 = "01087654321";
        addCall(a1, Calls.MISSED_TYPE, 1);
        addCall(a1, Calls.INCOMING_TYPE, 2);
        addCall(a1, Calls.OUTGOING_TYPE, 3);
        addCall(b1, Calls.INCOMING_TYPE, 4);
        addCall("139-5678-1234", Calls.MISSED_TYPE, 5);
        addCall(c1, Calls.OUTGOING_TYPE, 6);
        start(null);
        CallLogAdapter adapter = a.callLogAdapter;
        // Rows 0 to 5 hold calls 1 to 6. The newest a1 call, which is missed, stays a plain row
        // while the next two a1 calls form a group; b1 and its formatted form, the latter missed,
        // form the second group. Collapsed, the list reads 1, head 2, head 4, 6.
        assertEquals(Arrays.asList(1L, 2L, 4L, 6L), ids());
        assertTrue(adapter.isGroupHead(1) && adapter.isGroupHead(2) && !adapter.isGroupHead(0));
        assertEquals(2, adapter.groupSize(1));
        // Expanding the group at position 1 adds its two calls and pushes the second head to
        // position 4.
        adapter.toggleGroup(1);
        assertEquals(Arrays.asList(1L, 2L, 2L, 3L, 4L, 6L), ids());
        assertTrue(adapter.isGroupHead(4) && !adapter.isGroupHead(2));
        adapter.toggleGroup(4);
        assertEquals(Arrays.asList(1L, 2L, 2L, 3L, 4L, 4L, 5L, 6L), ids());
        adapter.toggleGroup(1);
        // Collapsing the first group leaves the second one expanded.
        assertEquals(Arrays.asList(1L, 2L, 4L, 4L, 5L, 6L), ids());

        idle();
        pick(2, 6); // the head of an expanded group: all its calls
        // Calls 4 and 5 are deleted, and the rest regroup with calls 2 and 3 collapsed again.
        TestSupport.waitFor(() -> ids().equals(Arrays.asList(1L, 2L, 6L)));
        adapter.toggleGroup(1);
        idle();
        pick(2, 6); // a row inside a group: that call only
        // Only call 2 is deleted; call 3 is left and shows on its own.
        TestSupport.waitFor(() -> ids().equals(Arrays.asList(1L, 3L, 6L)));
    }

    @Test
    public void lookupNamesAKnownNumberFromItsOwnItemAndLocatesAnUnknownOne() throws Exception {
        TestSupport.reset(true);
        // Starts from an empty call log, with the seeded contacts kept.
        resolver.delete(Calls.CONTENT_URI, null, null);
        // second is another number of contact 1, and unknown belongs to no contact.
        String second = "02087654321", unknown = "075512345678";
        addCall(second, Calls.INCOMING_TYPE, 1);
        addCall(unknown, Calls.INCOMING_TYPE, 2);
        start(unknown);
        CallLogEntry known = a.callLogAdapter.getCacheEntry(second);
        assertEquals(1, known.id);
        assertEquals("张三", known.displayName);
        assertEquals("广州", known.location); // not 北京, the location of the contact's first number
        assertEquals(Arrays.asList("张三"), column(Calls.CACHED_NAME, second));
        // The type of the matched phone item is written back as well.
        assertEquals(Arrays.asList("3"), column(Calls.CACHED_NUMBER_TYPE, second));
        CallLogEntry other = a.callLogAdapter.getCacheEntry(unknown);
        assertEquals(0, other.id);
        assertNull(other.displayName);
        assertEquals("深圳", other.location);
        // Nothing is written back for a number without a contact.
        assertEquals(Arrays.asList((String) null), column(Calls.CACHED_NAME, unknown));
        assertEquals("张三", text(0, R.id.line1));
        assertEquals(second + " (广州)", text(0, R.id.number));
    }

    @Test
    public void callTimeIsTheTimeTodayThenDayPrefixesThenTheDate() throws Exception {
        TestSupport.reset(false);
        // Only created, not resumed, since the formatting needs no list or data.
        a = Robolectric.buildActivity(IbohaoActivity.class).create().get();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long hour = 3600000L, now = System.currentTimeMillis(), m = midnight.getTimeInMillis();
        assertEquals(a.timeFormat.format(now), a.formatCallTime(now));
        // One hour before midnight falls on yesterday and 25 hours on the day before; at 49 hours
        // the date format takes over.
        assertEquals(a.getString(R.string.time_yesterday) + "23:00", a.formatCallTime(m - hour));
        assertEquals(a.getString(R.string.time_before_yesterday) + "23:00", a.formatCallTime(m - 25 * hour));
        assertEquals(a.dateFormat.format(m - 49 * hour), a.formatCallTime(m - 49 * hour));
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < a.callLogAdapter.getCount(); i++) {
            // getItemId reads the _id column, so each position yields its call's id, for heads and
            // children alike.
            ids.add(a.callLogAdapter.getItemId(i));
        }
        return ids;
    }

    private int contactCount(long id) {
        // Counts rows at the contact's own URI, which gives 0 once the contact is deleted.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null, null, null)) {
            return c.getCount();
        }
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
