/*
 * Runs in the background to watch contacts, phone-number data and the call state, and to show an
 * incoming-call overlay. onCreate registers the two content observers and a CallStateListener, and
 * onDestroy removes them, hides the overlay and stops the timer. When the float window setting is
 * on, onStartCommand starts, at most once, a timer that runs FloatWindowCheckTask every 500 ms.
 * The overlay is the shared toast refreshed by refreshTask on the main-thread handler, and its
 * text comes from displayText via createView. redialIfNeeded redials a number left in
 * DialerHelper.pendingNumber when the last outgoing call was not answered.
 */
package com.lorvavik.ibohao;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bohao.zhineng.R;
import com.lorvavik.observer.CallLogObserver;
import com.lorvavik.observer.ContactsObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class IbohaoService extends Service {
    private static final String[] CALL_LOG_COLUMNS = new String[]{
            Calls._ID, Calls.NUMBER, Calls.TYPE, Calls.DURATION};

    private ContactsObserver contactsObserver;
    private CallLogObserver phoneObserver;
    private CallStateListener callStateListener;
    private Timer timer;
    /**
     * Created once in onCreate and reused, so hideOverlay can cancel whatever it is showing.
     */
    Toast toast;
    /**
     * Text for the overlay; when it is null or empty, createView uses the show_incoming_call
     * string.
     */
    String displayText;
    boolean hasLaunched = false;
    /**
     * Built while the service is constructed on the main thread, so the tasks posted to it run
     * there.
     */
    Handler handler = new Handler();
    private final IBinder binder = new ServiceBinder(this);
    Runnable refreshTask = new LocationToastRunnable(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        contactsObserver = new ContactsObserver(handler);
        resolver.registerContentObserver(Contacts.CONTENT_URI, false, contactsObserver);

        phoneObserver = new CallLogObserver(handler);
        // Passing false means changes reported only on descendant URIs do not reach this observer
        // or the one above.
        resolver.registerContentObserver(Phone.CONTENT_URI, false, phoneObserver);

        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener(this);
        tMgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        toast = new Toast(IbohaoService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // timer stays non-null after the first start, so repeated start commands never schedule a
        // second task. With the setting off no timer is made, and each later start checks the
        // setting again.
        if (timer == null) {
            SharedPreferences sharedPre = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            if (sharedPre != null && sharedPre.getBoolean("float_window_enable", true)) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new FloatWindowCheckTask(this), 0L, 500L);
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(contactsObserver);
        resolver.unregisterContentObserver(phoneObserver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_NONE);
        // Cancels both the pending refresh and the toast, so no overlay outlives the service.
        hideOverlay();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

    final View createView() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(this);
        textView.setBackgroundResource(R.drawable.homewo);
        if (TextUtils.isEmpty(displayText)) {
            try {
                textView.setText(getResources().getString(R.string.show_incoming_call));
            } catch (Exception ex) {
            }
        } else {
            textView.setText(displayText);
        }
        textView.setTextSize(20);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(textView, params);
        return linearLayout;
    }

    /**
     * The pending number is consumed first, so each stored number is handled by at most one call,
     * even when no redial follows.
     */
    public final void redialIfNeeded() {
        if (!TextUtils.isEmpty(DialerHelper.pendingNumber)) {
            final String number = DialerHelper.pendingNumber;
            DialerHelper.pendingNumber = "";
            Context context = getApplicationContext();
            SharedPreferences sharedPre = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The wait defaults to 4 seconds, and a non-numeric or non-positive setting also falls
            // back to 4: "10" gives 10, while "0" gives 4.
            int waitTime = 4;
            if (sharedPre != null) {
                String valueStr = sharedPre.getString("auto_redial_edittext", "4");
                try {
                    waitTime = Integer.parseInt(valueStr);
                } catch (Exception ex) {
                }
                if (waitTime <= 0) {
                    waitTime = 4;
                }
            }
            // Acts only when more than waitTime seconds have passed since the last dial. With 4
            // seconds and a dial 3 s ago, 3000 > 4000 fails and the number is dropped without a
            // redial.
            if ((System.currentTimeMillis() - DialerHelper.lastDialTime) > (waitTime*1000)) {
                try {
                    // Blocks the calling thread for five seconds before the call log is read.
                    Thread.sleep(5000);
                } catch (Exception ex) {
                }
                if (sharedPre != null && sharedPre.getBoolean("auto_redial", false)) {
                    ContentResolver cr = context.getContentResolver();
                    Cursor cursor = cr.query(Calls.CONTENT_URI, CALL_LOG_COLUMNS, null, null,
                            "date DESC");
                    boolean answered = false;
                    if (cursor != null) {
                        // Only the newest row counts. An empty log, or a newest call that is not
                        // outgoing or lasted 0 seconds, leads to a redial. Columns 2 and 3 are
                        // TYPE and DURATION, in the order of CALL_LOG_COLUMNS.
                        if (cursor.moveToNext()) {
                            int type = cursor.getInt(2);
                            int duration = cursor.getInt(3);

                            // The latest outgoing call was answered, so no redial is needed
                            if (duration > 0 && type == Calls.OUTGOING_TYPE) {
                                answered = true;
                            }
                        }
                        cursor.close();
                    }
                    if (!answered) {
                        Log.d(
                                "IbohaoService",
                                "ibohao start redial...");
                        DialerHelper.dial(IbohaoService.this, number, false);

                    }
                }

            }
        }
    }

    /**
     * Marks that the overlay was launched for this ringing call; CALL_STATE_IDLE reads it.
     */
    final void onRinging() {
        hasLaunched = true;
    }

    public final void showOverlay() {
        // Removing first keeps at most one refreshTask queued, so repeated calls restart the
        // refresh instead of stacking.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    public final void hideOverlay() {
        handler.removeCallbacks(refreshTask);
        toast.cancel();
    }

    // Whether the task on top belongs to one of the installed home screen apps
    boolean isLauncherOnTop() {
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        List<String> homePackages = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Collects the package of every activity that answers ACTION_MAIN with CATEGORY_HOME, then
        // compares them with the top activity of the single most recent task.
        for (ResolveInfo info : packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            homePackages.add(info.activityInfo.packageName);
        }
        return homePackages.contains(runningTasks.get(0).topActivity.getPackageName());
    }

}
