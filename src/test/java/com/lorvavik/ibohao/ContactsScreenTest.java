/*
 * Robolectric tests drive IbohaoContactsActivity against the contacts present after
 * TestSupport.reset(true), checking it through its views, the intents it starts, its dialogs and
 * the provider rows it changes. Each test resets first. It then either opens the screen from
 * IbohaoActivity's contacts button, or waits in openWithSearchData for SearchEngine's load task,
 * since rows take their numbers from the loaded search data. Helpers add provider rows, read the
 * starred column, pick context-menu items by title, synthesise horizontal swipes and run the main
 * looper, so that posted work and dialogs exist before the assertions run.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.bohao.zhineng.TestSupport;
import com.lorvavik.search.ContactSource;
import com.lorvavik.search.SearchEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

    @Test
    public void opensFromMainScreenListsSwitchesTabsAndReturns() throws Exception {
        TestSupport.reset(true);
        IbohaoActivity main = Robolectric.buildActivity(IbohaoActivity.class).setup().get();
        // The contacts button is only pressed once the contact load has run at least once, so the
        // screen it opens starts from loaded data.
        TestSupport.waitFor(() -> ContactSource.loadCount > 0);
        main.findViewById(R.id.buttoncontacts).performClick();
        // The screen is built from the intent the main activity actually sent, so the later result
        // can be routed back to that same request.
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        IbohaoContactsActivity screen = Robolectric.buildActivity(IbohaoContactsActivity.class, opened.intent)
                .setup().visible().get();
        ListView list = (ListView) screen.findViewById(R.id.list);

        assertEquals(4, list.getCount()); // Carol White has no number
        View bob = list.getChildAt(1);
        assertEquals("Bob Lee", text(bob, R.id.line1));
        assertEquals("01062345678(北京)", text(bob, R.id.number));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.call_button).getVisibility());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.photo).getVisibility());

        // Clicking the row at position 1 opens the contact by its lookup URI, built from contact
        // id 4 and lookup key "boblee" as asserted.
        list.performItemClick(bob, 1, list.getItemIdAtPosition(1));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Contacts.getLookupUri(4, "boblee"), view.getData());
        screen.findViewById(R.id.button_add_contact).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(Contacts.CONTENT_URI, add.getData());

        // The favorites tab reloads the list asynchronously, so the looper is idled before the
        // count drops to the single starred contact.
        screen.findViewById(R.id.my_favorites).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.my_favorites_sign).getVisibility());
        View zhang = list.getChildAt(0);
        assertEquals("张三", text(zhang, R.id.line1));
        ImageView photo = (ImageView) zhang.findViewById(R.id.photo);
        TestSupport.waitFor(() -> isSeededPhoto(photo.getDrawable())); // the photo worker reports
        fling(list, 300, 50); // leftwards: all contacts
        assertEquals(4, list.getCount());
        // A rightwards swipe goes back to favorites, so the count returns from 4 to 1.
        fling(list, 50, 300);
        assertEquals(1, list.getCount());

        main.findViewById(R.id.button5).performClick(); // digits for the return to hide
        // Returning finishes the screen with RESULT_OK. Delivering that result to the main
        // activity hides the dial digits that pressing 5 made visible.
        screen.findViewById(R.id.button_return).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), null);
        assertEquals(View.GONE, main.findViewById(R.id.dial_digits).getVisibility());
    }

    @Test
    public void sectionsComeFromFirstLettersAndPinyinAndPinTheirHeaders() throws Exception {
        TestSupport.reset(true);
        addContact("Andy Lau", "Andy Lau", "13955550000");
        // Andy Lau is inserted before the load, so he gets a candidate and sorts under A with the
        // other A contact.
        IbohaoContactsActivity screen = openWithSearchData();
        // Added after the search data loaded: no candidate, so it joins the run before it.
        addContact(null, "zz", "13811110000");
        idle();
        ContactsCursorAdapter adapter = screen.adapter;
        ListView list = (ListView) screen.findViewById(R.id.list);

        // Six rows form four sections, A, B, L and Z. A covers positions 0 and 1 and B starts at
        // 2, so section 1 maps to position 2. Position 5 lies in section 3 (Z), and position 6 is
        // past the end and gives -1.
        assertEquals(6, list.getCount());
        assertEquals(Arrays.asList("A", "B", "L", "Z"), Arrays.asList(adapter.getSections()));
        assertEquals(0, adapter.getPositionForSection(0));
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(3, adapter.getSectionForPosition(5));
        assertEquals(-1, adapter.getSectionForPosition(6));
        // Only the first row of a section shows its header text. Row 1 is A's second row, so its
        // header is GONE.
        assertEquals("B", text(list.getChildAt(2), R.id.header_text));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header_text).getVisibility());

        // Header state 1 keeps the header pinned. State 2 marks a section's last row, where the
        // next header pushes it up, so a one-row section like B is 2 at its only row. The last
        // section has no follower and stays at 1.
        assertEquals(1, adapter.getPinnedHeaderState(0)); // A's first row
        assertEquals(2, adapter.getPinnedHeaderState(1)); // A's last row: B pushes it up
        assertEquals(2, adapter.getPinnedHeaderState(2)); // B, a section of one
        assertEquals(1, adapter.getPinnedHeaderState(5)); // the last section stays pinned
        // A null display name falls back to the platform's unknownName string.
        View nameless = adapter.getView(5, null, list);
        assertEquals(RuntimeEnvironment.getApplication().getText(android.R.string.unknownName),
                text(nameless, R.id.line1));
        // Reusing Andy Lau's view for the "zz" row, which has no candidate, must blank the number
        // left in the recycled view. The expected empty text shows that the row does not read the
        // number from the provider.
        View recycled = adapter.getView(5, list.getChildAt(1), list); // Andy Lau's row, with a number
        assertEquals("", text(recycled, R.id.number));

        // With no cursor, there is no section to pin and the state is 0.
        adapter.changeCursor(null);
        assertEquals(0, adapter.getPinnedHeaderState(0));
    }

    @Test
    public void contextMenuStarsUnstarsTextsEditsAndDeletes() throws Exception {
        TestSupport.reset(true);
        IbohaoContactsActivity screen = openWithSearchData();
        ListView list = (ListView) screen.findViewById(R.id.list);

        // Starring through the context menu writes the provider's starred column at once, so
        // contact 4 reads 1 before any tab switch.
        pickMenuItem(list, 1, R.string.menu_addStar); // Bob Lee
        assertEquals(1, starred(4));
        screen.findViewById(R.id.my_favorites).performClick();
        idle();
        assertEquals(2, list.getCount());
        // In favorites, Bob Lee now sits at position 0 and 张三 at 1. Unstarring 张三 removes him from
        // the open favorites list without a manual reload.
        pickMenuItem(list, 1, R.string.menu_removeStar); // 张三
        assertEquals(0, starred(1));
        assertEquals(1, list.getCount());

        // Only Bob Lee remains at position 0. The SMS item uses his number 01062345678, and the
        // edit item targets raw contact 4.
        pickMenuItem(list, 0, R.string.menu_sendSMS);
        assertEquals(Uri.parse("smsto:01062345678"), shadowOf(screen).getNextStartedActivity().getData());
        pickMenuItem(list, 0, R.string.menu_editContact);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(RawContacts.CONTENT_URI, 4), edit.getData());

        pickMenuItem(list, 0, R.string.menu_deleteContact);
        assertEquals(1, starred(4)); // nothing goes before the confirmation
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, starred(4));
        assertNull(SearchEngine.getInstance().getContacts().getContactsById().get(4L));
        assertEquals(0, list.getCount());
    }

    @Test
    public void callButtonDialsTheOnlyOrSuperPrimaryNumberElseAsks() throws Exception {
        TestSupport.reset(true);
        IbohaoContactsActivity screen = openWithSearchData();
        ListView list = (ListView) screen.findViewById(R.id.list);

        // Child 2 in the all-contacts list is 李四. His single number is dialed directly with
        // ACTION_CALL.
        list.getChildAt(2).findViewById(R.id.call_button).performClick(); // 李四, one number
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:13956781234"), call.getData());

        screen.findViewById(R.id.my_favorites).performClick();
        idle();
        View callZhang = list.getChildAt(0).findViewById(R.id.call_button);
        callZhang.performClick(); // 张三: two numbers, neither super-primary
        // With two numbers and neither super-primary, nothing is started. The choice dialog only
        // appears once the looper runs.
        assertNull(shadowOf(screen).getNextStartedActivity());
        idle();
        PhoneSelectionDialog choice = (PhoneSelectionDialog) ShadowDialog.getLatestDialog();
        ListView numbers = (ListView) choice.findViewById(R.id.dialog_list);
        assertEquals(2, numbers.getCount());
        // Ticking the primary box before choosing the second number both dials it and stores it as
        // super-primary, which then closes the dialog.
        choice.findViewById(R.id.primary_check).performClick();
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        assertEquals(Uri.parse("tel:02087654321"), shadowOf(screen).getNextStartedActivity().getData());
        assertFalse(choice.isShowing());

        // The same button now dials the super-primary number directly and opens no new dialog.
        callZhang.performClick(); // the chosen number is now super-primary
        assertEquals(Uri.parse("tel:02087654321"), shadowOf(screen).getNextStartedActivity().getData());
        assertSame(choice, ShadowDialog.getLatestDialog()); // no second choice
    }

    /** The contacts screen, once SearchEngine's load task has read the seeded contacts. */
    private static IbohaoContactsActivity openWithSearchData() throws Exception {
        // Starts SearchEngine's load with a null second argument and 0. It then blocks until
        // ContactSource reports at least one load, so the built screen sees candidates.
        SearchEngine.getInstance().startTask(RuntimeEnvironment.getApplication(), null, 0);
        TestSupport.waitFor(() -> ContactSource.loadCount > 0);
        return Robolectric.buildActivity(IbohaoContactsActivity.class).setup().visible().get();
    }

    /**
     * Inserts one contact as three linked provider rows: the contact, a raw contact pointing at
     * its id, and a phone data row pointing at the raw contact. The sort_key value decides the
     * row's section, so "zz" lands under Z even with a null name.
     */
    private static void addContact(String name, String sortKey, String number) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put("sort_key", sortKey);
        // The id is parsed from the inserted URI, and the raw contact needs it as CONTACT_ID.
        long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, values));
        values.clear();
        values.put(RawContacts.CONTACT_ID, id);
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** The contact's starred column, -1 when the contact is gone. */
    private static int starred(long id) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, id), new String[] { "starred" }, null, null, null);
        // An empty cursor means the contact row no longer exists, which the delete test reads as
        // -1.
        int starred = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return starred;
    }

    /** Long-presses the row at position and picks the context-menu item with the title. */
    private static void pickMenuItem(ListView list, int position, int title) {
        // ListView children cover only the visible rows, so the adapter position is shifted by the
        // first visible position to find the child.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        idle();
        // The long press shows the context menu as an AlertDialog. Its list items are matched by
        // their string against the resolved title resource.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(list.getContext().getString(title))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Failing loudly keeps a renamed or hidden menu item from passing silently.
        throw new AssertionError("no menu item " + list.getContext().getString(title));
    }

    /** A quick horizontal swipe across the list. */
    private static void fling(ListView list, int fromX, int toX) {
        // Three events 10 ms apart at y = 100 move from fromX through the midpoint to toX. For
        // example, fling(list, 300, 50) passes x = 175 and swipes leftwards, which the screen
        // takes as a tab switch.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as adapter reloads and dialog shows
        // posted by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isSeededPhoto(Drawable d) {
        // The loaded photo is recognised by a bitmap width of 8, as opposed to whatever default
        // drawable the row holds before the photo worker reports.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 8;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
