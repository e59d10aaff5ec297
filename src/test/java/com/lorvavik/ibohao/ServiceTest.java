/*
 * Runs IbohaoService and its broadcast receivers under Robolectric and checks call-time behaviour.
 * This covers the location toast while ringing or dialling, auto-redial after an unanswered
 * outgoing call, the floating window over the home screen, and the observers that flag contact
 * changes. Call states are pushed through the shadow TelephonyManager, and the main looper is
 * idled so listeners run before each assertion. The service controller, DialerHelper statics, the
 * floating window and the thread's interrupt flag outlive a single test, so tearDown puts each
 * back.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bohao.zhineng.TestSupport;
import com.lorvavik.floatwindow.FloatWindowManager;
import com.lorvavik.floatwindow.FloatingView;
import com.lorvavik.search.ContactSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The application and its default preferences, which every test writes its settings into.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Held so tearDown can destroy a service a test left running; a test that destroys it itself
     * sets this to null.
     */
    private ServiceController<IbohaoService> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        FloatWindowManager.hide(app);
        DialerHelper.pendingNumber = "";
        // Clears any interrupt flag a test set to skip a sleep, so it cannot cut short a sleep in
        // a later test.
        Thread.interrupted();
        // Its cached window manager belongs to this test's application: drop it.
        Field windowManager = FloatWindowManager.class.getDeclaredField("windowManager");
        windowManager.setAccessible(true);
        windowManager.set(null, null);
    }

    private IbohaoService startService(boolean floatWindow) {
        // The float window setting is committed before the service is created and started.
        prefs.edit().putBoolean("float_window_enable", floatWindow).commit();
        // startCommand passes flags 0 and start id 1.
        controller = Robolectric.buildService(IbohaoService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private void setCallState(IbohaoService service, int state, String number) {
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow reports the new state and number. Idling the main looper delivers the change
        // to listeners before the caller asserts.
        shadowOf(tm).setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toastText() {
        // The latest toast's view must be a ViewGroup whose first child is the TextView holding
        // the text.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void ringingShowsCallerLocationUntilAnswered() throws Exception {
        TestSupport.reset(true);
        // A saved offset of "120" must reach the toast as y offset 120.
        prefs.edit().putString("attr_display_location", "120").commit();
        IbohaoService service = startService(false);

        setCallState(service, TelephonyManager.CALL_STATE_RINGING, "13812345678");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("北京", toastText());
        assertEquals(120, toast.getYOffset());
        assertTrue(service.hasLaunched);
        // Two seconds on, while the phone still rings, the toast has been shown a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ShadowToast.shownToastCount());

        // Answering cancels the toast, and 4 more seconds bring no repeat: the count stays 2.
        setCallState(service, TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertTrue(shadowOf(toast).isCancelled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, ShadowToast.shownToastCount());

        // A new ringing call adds toast 3. Going idle stops any repeat, so the count is still 3
        // after 4 s.
        setCallState(service, TelephonyManager.CALL_STATE_RINGING, "02087654321");
        assertEquals("广州", toastText());
        setCallState(service, TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, ShadowToast.shownToastCount());

        // This ring adds toast 4. After destroy, neither the wait nor a new ring adds another.
        setCallState(service, TelephonyManager.CALL_STATE_RINGING, "13812345678");
        controller.destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        setCallState(service, TelephonyManager.CALL_STATE_RINGING, "13812345678");
        assertEquals(4, ShadowToast.shownToastCount()); // nothing after the service is gone
    }

    @Test
    public void idleRedialsUnansweredOutgoingCall() throws Exception {
        TestSupport.reset(true);
        // Auto-redial is on, with a wait setting of "3".
        prefs.edit().putBoolean("auto_redial", true).putString("auto_redial_edittext", "3").commit();
        IbohaoService service = startService(false);
        DialerHelper.dial(app, "13956781234", false);
        // Consumes the first dial intent so the next one read is the redial.
        shadowOf(app).getNextStartedActivity();
        // Moves the dial 4 s into the past, beyond the 3 s wait, so going idle with an empty log
        // brings a redial.
        DialerHelper.lastDialTime -= 4000;

        setCallState(service, TelephonyManager.CALL_STATE_IDLE, null);
        Intent redial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, redial.getAction());
        // The redial is a direct ACTION_CALL to the same number.
        assertEquals("tel:13956781234", redial.getData().toString());
    }

    @Test
    public void redialSkipsAnsweredCallEarlyIdleAndSettingOff() throws Exception {
        TestSupport.reset(false);
        prefs.edit().putBoolean("auto_redial", true).putString("auto_redial_edittext", "3").commit();
        IbohaoService service = startService(false);

        // The wait (3 s) has not passed: no redial, and the number is dropped.
        DialerHelper.dial(app, "13956781234", false);
        shadowOf(app).getNextStartedActivity();
        // Only 2 s have passed against a 3 s wait.
        DialerHelper.lastDialTime -= 2000;
        setCallState(service, TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", DialerHelper.pendingNumber);

        // The latest call is an answered outgoing one. (An interrupted thread skips the 5 s sleep.)
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, "13956781234");
        call.put(Calls.TYPE, Calls.OUTGOING_TYPE);
        call.put(Calls.DURATION, 12);
        call.put(Calls.DATE, System.currentTimeMillis());
        // An outgoing call lasting 12 s and dated now becomes the latest log entry.
        app.getContentResolver().insert(Calls.CONTENT_URI, call);
        DialerHelper.pendingNumber = "13956781234";
        // Another 10 s back puts the dial well past the wait, so only the answered log entry can
        // stop the redial.
        DialerHelper.lastDialTime -= 10000;
        Thread.currentThread().interrupt();
        setCallState(service, TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The setting is off, even though the log is empty.
        app.getContentResolver().delete(Calls.CONTENT_URI, null, null);
        // The log is empty and a number is pending, so only the setting being off can prevent the
        // redial.
        prefs.edit().putBoolean("auto_redial", false).commit();
        DialerHelper.pendingNumber = "13956781234";
        // Set again because an interrupted Thread.sleep clears the flag when it throws.
        Thread.currentThread().interrupt();
        setCallState(service, TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void sendOutgoingCall(String number) {
        // The receiver runs when the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outgoingCallToastsLocationWithoutDialPrefix() throws Exception {
        TestSupport.reset(false);
        prefs.edit().putString("attr_display_location", "80").commit();
        // The 17951 prefix, the space and the dashes are removed before lookup, leaving
        // 13812345678.
        sendOutgoingCall("17951 138-1234-5678");
        assertEquals("北京", toastText());
        assertEquals(80, ShadowToast.getLatestToast().getYOffset());
    }

    @Test
    public void outgoingCallStripsOnlyKnownPrefixesAndHonoursSetting() throws Exception {
        TestSupport.reset(false);
        // 12593 is dropped, leaving 02087654321 for the lookup.
        sendOutgoingCall("1259302087654321");
        assertEquals("广州", toastText());
        sendOutgoingCall("1790013956781234"); // not a known prefix: looked up as it is
        // The unchanged number finds no city, so the toast shows the fallback text.
        assertEquals("正在呼叫", toastText());

        // With attr_outcall_option off, a third call shows no toast and the count stays at the two
        // above.
        prefs.edit().putBoolean("attr_outcall_option", false).commit();
        sendOutgoingCall("13812345678");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void phoneStateStartsServiceOnlyWhileRinging() throws Exception {
        TestSupport.reset(false);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While the shadow reports no ringing call, the broadcast starts no service.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Once the state is ringing, the same broadcast starts IbohaoService.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13812345678");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IbohaoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void setTopTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A single running task whose top activity belongs to packageName. The service's timer
        // decides from this list whether the window shows.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Starts the service with a home-screen app on top and waits for its timer to show the window. */
    private FloatingView startOverHomeScreen() throws Exception {
        TestSupport.reset(false);
        // Registers a launcher as the handler of MAIN with the HOME category, then makes it the
        // top task, so the home screen is in front.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        setTopTask("com.example.launcher");
        startService(true);
        TestSupport.waitFor(FloatWindowManager::isShowing);
        // The first and only view added to the window manager must be the floating view.
        return (FloatingView) windowViews().get(0);
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        // Calls onTouchEvent directly with the given x and y, bypassing dispatch; down and event
        // times are both 0.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void floatWindowShowsOnlyOverHomeScreen() throws Exception {
        startOverHomeScreen();
        assertEquals(1, windowViews().size());
        setTopTask("com.example.notes");
        // With another app on top, the timer hides the window and removes its view.
        TestSupport.waitFor(() -> !FloatWindowManager.isShowing());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void floatWindowFollowsDragAndTapOpensMainScreen() throws Exception {
        FloatingView view = startOverHomeScreen();
        touch(view, MotionEvent.ACTION_DOWN, 20, 30);
        // Dragging from (20,30) to (300,550) gives x = 300 - 20 = 280 and y = 550 - 24 - 30 = 496,
        // so the grabbed point stays under the finger.
        touch(view, MotionEvent.ACTION_MOVE, 300, 550);
        touch(view, MotionEvent.ACTION_UP, 300, 550);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(280, params.x);
        assertEquals(550 - 24 - 30, params.y); // less the 24 px status bar
        // A drag must not count as a tap.
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(view, MotionEvent.ACTION_DOWN, 20, 30);
        // A 10 px move on each axis still counts as a tap and opens IbohaoActivity.
        touch(view, MotionEvent.ACTION_UP, 30, 40);
        assertEquals(IbohaoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void observersMarkContactsAndNumbersChanged() throws Exception {
        TestSupport.reset(true);
        startService(false);
        assertFalse(ContactSource.contactsChanged || ContactSource.phoneNumbersChanged);
        ContentValues number = new ContentValues();
        // A phone data row for raw contact 1 must set both flags. Idling delivers the observers'
        // callbacks.
        number.put(Data.RAW_CONTACT_ID, 1);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, "13856780000");
        app.getContentResolver().insert(Data.CONTENT_URI, number);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContactSource.contactsChanged);
        assertTrue(ContactSource.phoneNumbersChanged);
    }
}
