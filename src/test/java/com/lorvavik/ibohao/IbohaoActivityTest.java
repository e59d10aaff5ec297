/*
 * Starts the main activity after a test data reset and checks its first screen. The keypad is
 * visible, the list uses the call-log adapter, and the typed-digits bar stays hidden until a key
 * is pressed, after which it shows that digit.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bohao.zhineng.R;
import com.bohao.zhineng.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IbohaoActivityTest {

    @Test
    public void startsWithKeypadAndCallLogAndShowsTypedDigits() throws Exception {
        TestSupport.reset(true);
        IbohaoActivity activity = Robolectric.buildActivity(IbohaoActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keypad).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.contactlist);
        assertTrue(list.getAdapter() == activity.callLogAdapter);
        // Adding 2 and expecting 8 means the adapter must report exactly 6 rows.
        assertEquals(8, activity.callLogAdapter.getCount() + 2); // the group of three is one row
        assertEquals(View.GONE, activity.findViewById(R.id.dial_digits).getVisibility());

        // One press of key 5 must both reveal the digits bar and put "5" in its text field.
        activity.findViewById(R.id.button5).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dial_digits).getVisibility());
        assertEquals("5", ((EditText) activity.findViewById(R.id.digitsText)).getText().toString());
    }
}
