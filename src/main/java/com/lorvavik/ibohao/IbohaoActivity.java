/*
 * Runs a dialer screen that shows the call log until digits are typed, then switches the same list
 * to keypad-letter search results from SearchEngine. Key presses reach digitsText as synthetic key
 * events, and dialOrSearch queues each new text in pendingQueries. runSearch turns the oldest
 * queued text into per-key letter groups and starts the engine; the searching flag keeps one
 * search in flight until finishSearch runs the next one. Preferences loaded in onStart set static
 * flags that the search and highlighting code read. onResume reloads contacts when needed,
 * requeries the call log and marks new missed calls as seen.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bohao.zhineng.R;
import com.lorvavik.qywam.manager.SdkManager;
import com.lorvavik.search.Candidate;
import com.lorvavik.search.ContactSource;
import com.lorvavik.search.ListEntry;
import com.lorvavik.search.PhoneLocation;
import com.lorvavik.search.RankStore;
import com.lorvavik.search.SearchEngine;
import com.lorvavik.update.UpdateChecker;
import com.lorvavik.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Serves as its own text watcher for the number-location lookup, as click and long-click listener
 * for every keypad button, and as item-click listener for the shared list view, so each callback
 * has to check displayMode or the view id to know which list or button it is handling.
 */
public class IbohaoActivity extends Activity implements TextWatcher, View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Static, so the value from the last loadPreferences is shared across instances; playTone
     * returns at once while it is false.
     */
    private static boolean dialToneEnabled;
    private boolean hapticEnabled;
    /**
     * Built by loadVibratePattern from an int array resource and passed to the vibrator with
     * repeat index -1, so the pattern plays once per key press.
     */
    private long[] vibratePattern;
    /**
     * These static flags are set in loadPreferences and read by bindMatchText and the adapters;
     * highlightSpan is a single shared span, while matchedColor is used to create a new span for
     * each highlighted character.
     */
    static boolean showContactPictures;
    static boolean matchColour, matchHighlight;
    static ForegroundColorSpan highlightSpan;
    static Integer matchedColor;
    /**
     * The position in this array is the index into SearchEngine.sourceEnabled and
     * quickCheckChecked. The quick-check dialog also shows quickCheckChecked against
     * R.array.quick_check_items. Keep all of them the same length and order.
     */
    final static String[] SEARCH_PREF_KEYS = new String[] { "number_search", "name_search", "location_search", "company_search", "title_search",
            "nickname_search", "reversename_search", "address_search", "email_search", "im_search", "note_search", "app_search", "music_search",
            "bookmark_search" };

    /**
     * Column order matters: lookupCallLogNumber reads index 1 as the number, and the call-log
     * delete reads index 0 of the adapter's cursor as the row id, which holds because
     * startCallLogQuery uses this same projection.
     */
    final static String[] CALL_LOG_COLUMNS = new String[] { Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.CACHED_NAME,
            Calls.CACHED_NUMBER_TYPE, Calls.CACHED_NUMBER_LABEL, };

    final static String[] CONTACT_COLUMNS = new String[] { "_id", "display_name", "type", "label", "number", "photo_id", };
    /**
     * These values are overwritten from SearchEngine.sourceEnabled each time the quick-check
     * dialog opens.
     */
    static boolean quickCheckChecked[] = { true, true, false, true, true, false, false, false, false, false, false, true, true, true };

    /**
     * Guards toneGenerator, which onStart creates, onStop releases and playTone uses; all three
     * take this lock so a tone never starts on a released generator.
     */
    private Object lock = new Object();

    PopupWindow settingsPopup;

    SearchEngine searchEngine;
    ContactSource contactSource;
    /**
     * The contact list held by contactSource; onResume treats an empty list as "not loaded yet"
     * and starts a full load.
     */
    private ArrayList contacts;
    private SearchAdapter searchAdapter;
    CallLogAdapter callLogAdapter;
    private CallLogQueryHandler queryHandler;
    /**
     * Handed to the engine with setMatches in onCreate, so the engine fills this list and
     * refreshSearchList copies it into the adapter.
     */
    ArrayList<Candidate> matches;
    /**
     * Reused buffer, cleared and refilled by runSearch for each query before it goes to
     * setQueryWords.
     */
    private ArrayList keyLetters;
    /**
     * FIFO of input texts waiting to be searched; dialOrSearch appends, runSearch polls the
     * oldest, and clearing the input or an empty input empties it.
     */
    LinkedList pendingQueries;
    /**
     * True from startSearch until finishSearch; while it is set the delete and call buttons, and
     * contact item taps, are ignored.
     */
    boolean searching;
    /**
     * Set when the settings screen returns RESULT_OK; the next onResume uses it to start the
     * detail-loading task and then clears it.
     */
    private boolean needsReload;
    ListView listView;
    // 键盘是否隐藏了
    private boolean keypadHidden;
    /**
     * Lets hideProgress skip dismissDialog when the progress dialog was never shown.
     */
    boolean progressShowing;
    String yesterdayLabel;
    String dayBeforeYesterdayLabel;
    Drawable songIcon;
    Drawable bookmarkIcon;
    CallLogObserver callLogObserver;
    ContactPhotoLoader photoLoader;
    int scrollState;
    SectionIndexer sectionIndexer;
    /**
     * displayMode switches between CALL_LOG and SEARCH in this code; initialMode is fixed to
     * CALL_LOG in onCreate and only read by resetSearchList.
     */
    int displayMode, lookupState, initialMode;
    private ToneGenerator toneGenerator;

    private Vibrator vibrator;
    private ProgressDialog progressDialog = null;

    EditText digitsText;
    private ImageButton deleteButton;
    private View callButton;
    View digitsContainer;

    /**
     * 根据电话号码查询所属地
     */
    private TextView locationText;
    /**
     * One instance shared by every keypad button, the digits field and the call button.
     */
    private final View.OnTouchListener touchListener = new GestureTouchListener(this);

    /**
     * DEFAULT is the value onResume stores in lookupState, PROGRESS is the dialog id for
     * showDialog and onCreateDialog, and CALL_LOG and SEARCH are the two display modes.
     */
    final static int DEFAULT = 0;
    final static int CALL_LOG = 2;
    final static int SEARCH = 3;
    final static int PROGRESS = 1;
    int[] sectionCounts = new int[27];
    /**
     * Both formats are used only by formatCallTime: time of day for recent calls, month and day
     * for older ones.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
    // Activity request codes
    private static final int REQUEST_SETTINGS = 1;
    private static final int REQUEST_CONTACTS = 2;

    /**
     * Passed to the engine's tasks and searches, to UpdateChecker, and used to post the delayed
     * HideViewRunnable, so results come back on the main thread.
     */
    final Handler handler = new UpdateMessageHandler(this);

    /**
     * 今天的通话只显示时间，昨天和前天的加上前缀，更早的显示日期。
     */
    String formatCallTime(long time) {
        Calendar now = Calendar.getInstance();
        long elapsed = now.getTimeInMillis() - time;
        // Only calls within the last 259200000 ms, three days, can get a time-only or prefixed
        // label; anything older drops to the month-day format.
        if (elapsed <= 259200000L) {
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            // 从今天零点到现在经过的毫秒数
            long sinceMidnight = now.get(Calendar.SECOND) * 1000 + (hour * 3600000 + minute * 60000);
            // A call younger than the time since midnight happened today; at 09:30:15 a call at
            // 08:00 has elapsed 5415000, below 34215000, so it shows as "08:00".
            if (elapsed < sinceMidnight) {
                return timeFormat.format(Long.valueOf(time));
            }
            // Widens the window by one day for yesterday; at 09:30:15 a call at 23:00 yesterday
            // has elapsed 37815000, past 34215000 but under 120615000, so it gets yesterdayLabel
            // plus "23:00".
            if (elapsed < 86400000L + sinceMidnight) {
                return yesterdayLabel + timeFormat.format(Long.valueOf(time));
            }
            // Same test widened by two days for the day before yesterday; a call within three days
            // that is older than that still falls through to the date format.
            if (elapsed < sinceMidnight + 172800000L) {
                return dayBeforeYesterdayLabel + timeFormat.format(Long.valueOf(time));
            }
        }
        return dateFormat.format(Long.valueOf(time));
    }

    /**
     * Dispatches on the grid position; positions outside 0 to 8 fall to the default branch and do
     * nothing.
     */
    void onSettingsMenuItemClick(int position) {
        switch (position) {
        case 0:
            try {
                // Opens the system insert-contact screen with the typed digits as the phone
                // number; a failure to start it is only printed.
                Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, digitsText.getText().toString());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 1: {
            // Copies the engine's current flags into the dialog array first so the checkboxes
            // start from the live state; the loop length comes from SEARCH_PREF_KEYS, so both
            // arrays must be at least that long.
            int len = SEARCH_PREF_KEYS.length;
            for (int i = 0; i < len; i++) {
                quickCheckChecked[i] = SearchEngine.sourceEnabled[i];
            }
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_preferences).setTitle(R.string.title_quick_check_dialog)
                    .setMultiChoiceItems(R.array.quick_check_items, quickCheckChecked, new QuickCheckChoiceListener(this))
                    .setPositiveButton(android.R.string.ok, new SavePreferencesClickListener(this))
                    .setNegativeButton(android.R.string.no, new IgnoreClickListener(this)).create().show();
            break;
        }
        case 2:
            // The progress dialog is shown before the engine starts task 2, so the result path is
            // what has to call hideProgress.
            showProgress();
            searchEngine.startTask(this, handler, 2);
            break;
        case 3:
            // Launched for a result so onActivityResult can set needsReload when settings return
            // RESULT_OK.
            startActivityForResult(new Intent(this, IbohaoPreferenceActivity.class), REQUEST_SETTINGS);
            break;
        case 4:
            startActivity(new Intent(this, QueryLocationActivity.class));
            break;
        case 5: {
            // Opens an email chooser with a fixed recipient and subject for feedback.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "feedback");
            startActivity(Intent.createChooser(intent, "Send email..."));
            break;
        }
        case 6: {
            UpdateChecker.check(this, handler);
            // Records when the update check was started under "lastUpdateTime"; commit writes
            // synchronously before the branch ends.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putLong("lastUpdateTime", System.currentTimeMillis());
            editor.commit();
            break;
        }
        case 7: {
            String text = getString(R.string.friends_share_about);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
            break;
        }
        case 8: {
            View aboutView = getLayoutInflater().inflate(R.layout.about, null);
            TextView versionText = (TextView) aboutView.findViewById(R.id.about_ver_num);
            String version = AppUtils.getAppVersionName(this);
            // Fills the version name from AppUtils into the about_version_number format string
            // before the dialog is built.
            versionText.setText(String.format(getResources().getString(R.string.about_version_number), version));
            new AlertDialog.Builder(this).setView(aboutView).setIcon(R.drawable.icon).setTitle(R.string.summary_about_name)
                    .setPositiveButton(android.R.string.ok, null).show();
            break;
        }
        default:
            break;
        }
    }

    /**
     * 在搜索结果的条目中标出与输入匹配的部分。
     */
    void bindMatchText(ItemViewHolder holder) {
        try {
            // When lookupState is 2 the holder is left exactly as the adapter bound it.
            if (lookupState != 2) {
                if (!digitsText.getText().toString().equals("")) {
                    // Priority 1 items highlight the typed digits inside the number text, which
                    // may carry the location in parentheses; for title "13800138000" and digits
                    // "0013", indexOf gives 3 and end is 7.
                    if (holder.item.priority == 1) {
                        ListEntry entry = holder.item.getMatchedEntry();
                        String text;
                        if (!TextUtils.isEmpty(entry.location)) {
                            text = entry.title + " (" + entry.location + ")";
                        } else {
                            text = entry.title;
                        }
                        String digits = digitsText.getText().toString();
                        int start = text.indexOf(digits);
                        int end = digits.length() + start;
                        SpannableStringBuilder builder = new SpannableStringBuilder(text);
                        if (matchColour) {
                            // The same highlightSpan object is applied here for every number match
                            // rather than a new span per item.
                            builder.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.numberView.setText(builder);
                        holder.callTimeView.setText("");
                    } else {
                        // getMatchedText fills positions with the character indexes that matched;
                        // each index below the text length gets its own one-character colour span.
                        ArrayList<Integer> positions = new ArrayList<>();
                        String text = holder.item.getMatchedText(positions);
                        int length = text.length();
                        if (text != null) {
                            SpannableString spannable = new SpannableString(text);
                            if (matchHighlight) {
                                for (Integer position : positions) {
                                    int index = position;
                                    if (index < length) {
                                        spannable.setSpan(new ForegroundColorSpan(matchedColor.intValue()), index, index + 1,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                            }
                            // The entry type picks the target view: types other than 1 and below
                            // 11 write the matched text into callTimeView, the rest replace the
                            // name and clear the call time.
                            if (holder.item.entry.type != 1 && holder.item.entry.type < 11) {
                                holder.callTimeView.setText(spannable);
                            } else {
                                holder.nameView.setText(spannable);
                                holder.callTimeView.setText("");
                            }
                        }
                    }
                } else {
                    // With empty input nothing is highlighted and the call-time view is cleared.
                    holder.callTimeView.setText("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化-----------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.mobclick.android.b.a(new FeedbackResultListener(this));
        com.mobclick.android.b.c(this);
        com.mobclick.android.b.a();

        // Both flags start false so a fresh instance neither dismisses a dialog it never showed
        // nor reloads on its first resume.
        progressShowing = false;
        needsReload = false;
        setContentView(R.layout.ibohao_main);
        Resources r = getResources();
        // A missing resource stops the remaining lookups in this block and leaves those fields
        // null.
        try {
            yesterdayLabel = r.getString(R.string.time_yesterday);
            dayBeforeYesterdayLabel = r.getString(R.string.time_before_yesterday);
            songIcon = r.getDrawable(R.drawable.ic_mp_song_playback);
            bookmarkIcon = r.getDrawable(R.drawable.ic_launcher_shortcut_browser_bookmark);
        } catch (Exception e) {
        }

        // The matches list is handed to the engine before any search can start, so the engine and
        // refreshSearchList always work on the same list.
        matches = new ArrayList();
        keyLetters = new ArrayList();
        pendingQueries = new LinkedList();
        searchEngine = SearchEngine.getInstance();
        searchEngine.setMatches(matches);
        contactSource = searchEngine.getContacts();
        contacts = contactSource.getContacts();
        // The screen starts on the call log; dialOrSearch switches to SEARCH once there is input.
        displayMode = initialMode = CALL_LOG;

        // 点击工具栏中的设置按钮
        // 进入设置列表
        View settingsLayout = getLayoutInflater().inflate(R.layout.bohao_setting_menu_gridview, null);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // The popup is sized from the default display and then set to fill the parent, with a
        // semi-transparent background; setFocusable lets it take focus while shown.
        settingsPopup = new PopupWindow(settingsLayout, width, height);
        settingsPopup.setWindowLayoutMode(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        settingsPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b2000000")));
        settingsPopup.setFocusable(true);
        // 添加弹出、弹入的动画
        settingsPopup.setAnimationStyle(R.style.dialogWindowAnim);
        settingsLayout.setOnTouchListener(new DismissOnTouchListener(this));

        GridView gv = (GridView) settingsLayout.findViewById(R.id.gv_setting_menu);
        SettingsMenuAdapter settingsMenuAdapter = new SettingsMenuAdapter(this);
        gv.setAdapter(settingsMenuAdapter);
        gv.setOnItemClickListener(new PopupItemClickListener(this));

        photoLoader = new ContactPhotoLoader(this);
        searchAdapter = new SearchAdapter(this, this);
        callLogAdapter = new CallLogAdapter(this);
        queryHandler = new CallLogQueryHandler(this);
        callLogObserver = new CallLogObserver(this);

        callButton = findViewById(R.id.buttoncall);
        deleteButton = (ImageButton) findViewById(R.id.buttondelete);
        digitsText = (EditText) findViewById(R.id.digitsText);
        digitsContainer = findViewById(R.id.dial_digits);
        locationText = (TextView) findViewById(R.id.search_number_location);

        // Each keypad and toolbar button gets the shared click and touch listeners; setupKey also
        // adds long-click handling for button0, button1 and buttondelete.
        setupKey(R.id.button0);
        setupKey(R.id.button1);
        setupKey(R.id.button2);
        setupKey(R.id.button3);
        setupKey(R.id.button4);
        setupKey(R.id.button5);
        setupKey(R.id.button6);
        setupKey(R.id.button7);
        setupKey(R.id.button8);
        setupKey(R.id.button9);
        setupKey(R.id.buttonstar);
        setupKey(R.id.buttonpound);
        setupKey(R.id.buttondelete);
        setupKey(R.id.buttoncontacts);
        setupKey(R.id.buttonsettings);
        setupKey(R.id.popup_keypad);
        digitsText.setOnClickListener(this);
        // DialerKeyListener limits the field to dialer characters, and TYPE_NULL keeps the soft
        // keyboard from taking over, so the on-screen keypad is the input.
        digitsText.setKeyListener(DialerKeyListener.getInstance());
        digitsText.setInputType(InputType.TYPE_NULL);

        digitsText.setOnTouchListener(touchListener);
        // The digits row stays hidden until dialOrSearch sees non-empty input.
        digitsContainer.setVisibility(View.GONE);
        callButton.setOnClickListener(this);
        callButton.setOnTouchListener(touchListener);
        digitsText.addTextChangedListener(this);
        listView = (ListView) findViewById(R.id.contactlist);
        listView.setOnItemClickListener(this);
        // Registers the list for long-press menus, which onCreateContextMenu fills according to
        // displayMode.
        registerForContextMenu(listView);
        updateButtons();

        Intent serviceIntent = new Intent(this, IbohaoService.class);
        // Starts IbohaoService with the new-task flag set on the intent.
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(serviceIntent);

        SdkManager.init(this);

    }

    private void loadPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref != null) {
            dialToneEnabled = pref.getBoolean("dial_enable_dial_tone", true);
            hapticEnabled = pref.getBoolean("dial_enable_haptic", true);
            showContactPictures = pref.getBoolean("show_contact_pictures", true);
            SearchEngine.hotSort = pref.getBoolean("set_hot_sort", true);
            // The pinyin setting is stored as a string; only "1" turns pinyin search on, any other
            // number turns it off.
            String pinyinStr = pref.getString("pinyin_search", "1");
            int pinyinMode = Integer.parseInt(pinyinStr);
            if (pinyinMode == 1) {
                SearchEngine.pinyinSearch = true;
            } else {
                SearchEngine.pinyinSearch = false;
            }

            // Each key's default is the engine's current value, so an unset preference keeps the
            // built-in flag; name search is then re-read with a default of true.
            for (int i = 0, len = SEARCH_PREF_KEYS.length; i < len; i++) {
                SearchEngine.sourceEnabled[i] = pref.getBoolean(SEARCH_PREF_KEYS[i], SearchEngine.sourceEnabled[i]);
            }
            SearchEngine.sourceEnabled[1] = pref.getBoolean(SEARCH_PREF_KEYS[1], true);
            matchColour = pref.getBoolean("matched_colour", true);
            matchHighlight = pref.getBoolean("matched_highlight", true);
            // Both colours are stored as decimal strings of ARGB ints and parsed with
            // Integer.parseInt.
            highlightSpan = new ForegroundColorSpan(Integer.parseInt(pref.getString("matched_highlight_choice", "-16776961")));
            matchedColor = Integer.parseInt(pref.getString("matched_colour_choice", "-16776961"));

            // Runs after hapticEnabled is read because loadVibratePattern can turn it back off
            // when the pattern resource is missing.
            loadVibratePattern();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Creates the tone generator on the music stream at volume 80; if construction throws, the
        // field stays null and playTone stays silent until the next start.
        synchronized (lock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                    // Volume keys on this screen then adjust the same stream the key tones use.
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }
        }
        // Reloaded on every start so changes made in the settings screen take effect when the user
        // comes back.
        loadPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.mobclick.android.b.b(this);
        callLogObserver.register();
        lookupState = DEFAULT;
        // A full reload, task 0, runs when no contacts are loaded yet or ContactSource reports
        // changed contacts or numbers; the progress dialog is shown first.
        if (contacts.size() == 0 || ContactSource.contactsChanged || ContactSource.phoneNumbersChanged) {
            showProgress();
            searchEngine.startTask(this, handler, 0);
        }
        // After settings return OK, task 1 runs only if ContactSource says details are needed, and
        // the flag is cleared in either case.
        if (needsReload) {
            if (ContactSource.needsDetails()) {
                searchEngine.startTask(this, handler, 1);
            }
            needsReload = false;
        }

        // 重新显示通话记录列表
        displayMode = CALL_LOG;
        listView.setAdapter(callLogAdapter);
        listView.setOnScrollListener(callLogAdapter);
        searching = false;
        // Forced so the engine and query queue are reset even when the field is already empty.
        clearInput(true);
        updateButtons();
        if (callLogAdapter != null) {
            callLogAdapter.clearCache();
        }
        if (displayMode == CALL_LOG) {
            startCallLogQuery();
        }

        // Builds "type=<missed type> AND new=1" so only unseen missed calls are touched.
        StringBuilder where = new StringBuilder();
        where.append(Calls.TYPE);
        where.append("=");
        where.append(Calls.MISSED_TYPE);
        where.append(" AND ");
        where.append(Calls.NEW);
        where.append("=1");
        ContentValues values = new ContentValues(1);
        values.put(Calls.NEW, "0");
        // Sets new to 0 for those rows under token 54, separate from the call-log query token 53,
        // so startCallLogQuery's cancel does not drop this update.
        queryHandler.startUpdate(54, null, Calls.CONTENT_URI, values, where.toString(), null);
        callLogAdapter.preDrawListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.mobclick.android.b.a(this);
        // Stops the call-log adapter's worker while the screen is not in the foreground.
        callLogAdapter.stopWorker();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Released on stop, since onStart creates it again.
        synchronized (lock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: stop observing call-log changes, stop the adapter worker, detach its
        // cursor, then stop the photo loader.
        callLogObserver.unregister();
        callLogAdapter.stopWorker();
        callLogAdapter.updateCursor(null);
        photoLoader.stop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Only PROGRESS builds a dialog; any other id returns null.
        case PROGRESS:
            String msg = "";
            try {
                msg = getString(R.string.loading_contacts_data);
            } catch (Exception e) {
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the spinner stays up until hideProgress dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = progressDialog;
            break;
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ListEntry entry = null;
        AdapterView.AdapterContextMenuInfo info;
        String number;
        String label;
        long contactId;
        try {
            // A menu not opened from an adapter view has another info type; the cast fails and the
            // selection is reported unhandled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("ibohao", "bad menuInfoIn", e);
            return false;
        }
        // In call-log mode the number is read from the provider by row id and the contact comes
        // from the adapter's cache keyed by number; without a cache entry the contact id is 0 and
        // the label empty.
        if (displayMode == CALL_LOG) {
            number = lookupCallLogNumber(info.id);
            CallLogEntry ce = callLogAdapter.getCacheEntry(number);
            if (ce != null) {
                contactId = ce.id;
                label = ce.displayName != null ? ce.displayName : "";
            } else {
                contactId = 0;
                label = "";
            }
        } else {
            // In search mode the candidate at the pressed position supplies id, label, and number
            // from its first item; a null candidate ends the selection as handled.
            Candidate c = (Candidate) searchAdapter.getItem(info.position);
            if (c == null) {
                return true;
            }
            contactId = c.id;
            label = c.text;
            entry = c.getItem(0);
            number = entry.title;
        }
        boolean inserted;
        // Item ids here match those added in onCreateContextMenu: 0 view, 1 edit, 2 add, 3 call, 4
        // message, 5 send contact, 6 delete call log, 7 delete contact.
        switch (item.getItemId()) {
        case 0: // view contact
            if (contactId > 0) {
                Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(contactUri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fail silently
                }
            }
            return true;
        case 1: // edit contact
        {
            if (contactId > 0) {
                Uri rawContactUri = null;
                Cursor cursor = null;
                try {
                    // Editing needs a raw contact, so the first raw contact row found for the
                    // contact id is the one opened; the cursor is closed before the editor starts.
                    cursor = getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=" + contactId,
                            null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            long rawContactId = cursor.getLong(0);
                            rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
                        }
                        cursor.close();
                    }
                    if (rawContactUri != null) {
                        startActivity(new Intent(Intent.ACTION_EDIT, rawContactUri));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fail silently
                }
            }
            return true;
        }
        case 2: // add contact
            // Tries the insert-or-edit picker first; if no activity handles it, falls back to a
            // plain insert with the same number.
            inserted = false;
            try {
                Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                i.setType("vnd.android.cursor.item/contact");
                i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                startActivity(i);
                inserted = true;
            } catch (ActivityNotFoundException e) {
            }
            if (!inserted) {
                // Do a generic insert then
                try {
                    Intent i = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
                    i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fail silently
                }
            }
            return true;
        case 3: // call contact
            DialerHelper.dial(this, number, true);
            // Clearing the digits after dialing fires the text watcher, which clears the location
            // label.
            digitsText.setText("");
            return true;
        case 4: // send message
            try {
                Uri smsToUri = Uri.fromParts("smsto", number, null);
                startActivity(new Intent(Intent.ACTION_SENDTO, smsToUri));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        case 5: // send contact
            try {
                Uri smsToUri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                // The message has no recipient and the body is the label directly followed by the
                // number, so label "Ann" and number "123" give "Ann123".
                intent.putExtra("sms_body", label + number);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        case 6: // delete calllog
        {
            // Uses the adapter's own cursor at the pressed position; a group head covers groupSize
            // consecutive rows, whose ids are read from column 0.
            Cursor cursor = (Cursor) callLogAdapter.getItem(info.position);
            if (cursor != null) {
                int groupSize = 1;
                // Each row could potentially hold a group of logs, so we
                // collect and locally store all ids for which we'll like to delete all logs.
                if (callLogAdapter.isGroupHead(info.position)) {
                    groupSize = callLogAdapter.groupSize(info.position);
                }
                // For a group of three rows with ids 10, 11 and 12 this builds "10,11,12", giving
                // the selection "_id IN (10,11,12)".
                StringBuilder ids = new StringBuilder();
                // Concatenate a string representation of all ids in the group.
                for (int j = 0; j < groupSize; j++) {
                    // Move on to the next log of the group.
                    if (j != 0) {
                        ids.append(",");
                        cursor.moveToNext();
                    }
                    if (cursor != null) {
                        ids.append(cursor.getLong(0));
                    }
                }
                // The cursor is the adapter's own; it is replaced when the observer queries again.
                getContentResolver().delete(Calls.CONTENT_URI, Calls._ID + " IN (" + ids + ")", null);
            }
        }
            return true;
        case 7: // remove contacts
            // Deleting a contact asks for confirmation first; DeleteContactClickListener receives
            // the contact id chosen above.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.context_menu_warning)
                    .setMessage(R.string.context_menu_delete_warning).setPositiveButton(android.R.string.ok, new DeleteContactClickListener(this, contactId))
                    .setNegativeButton(android.R.string.no, new CancelClickListener(this)).create().show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        String number;
        // Cast without a check, unlike onContextItemSelected, so a menu from a view other than an
        // adapter view would throw here.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long contactId;
        String label = "";
        // Call-log rows for a known contact offer view, edit and delete contact with the contact
        // name as header; unknown numbers show the number and offer add. All rows offer call,
        // message, send and delete log.
        if (displayMode == CALL_LOG) {
            number = lookupCallLogNumber(info.id);
            CallLogEntry ce = callLogAdapter.getCacheEntry(number);
            if (ce != null) {
                contactId = ce.id;
                label = ce.displayName;
            } else {
                contactId = 0;
            }
            if (contactId > 0) {
                menu.setHeaderTitle(label);
                menu.add(2, 0, 0, R.string.context_menu_look_contact);
                menu.add(2, 1, 0, R.string.context_menu_edit_contact);
            } else {
                menu.setHeaderTitle(number);
                menu.add(2, 2, 0, R.string.context_menu_add_contact);
            }
            menu.add(2, 3, 0, R.string.context_menu_before_call_contact);
            menu.add(2, 4, 0, R.string.context_menu_send_message);
            menu.add(2, 5, 0, R.string.context_menu_send_contact);
            menu.add(2, 6, 0, R.string.context_menu_delete_calllog);
            if (contactId > 0) {
                menu.add(2, 7, 0, R.string.context_menu_delete_contact);
            }
        } else {
            Candidate c = (Candidate) searchAdapter.getItem(info.position);
            // In search mode only kind 0 candidates get items; they get no call or delete-log
            // entries.
            if (c.kind == 0) {
                contactId = c.id;
                label = c.text;
                if (contactId > 0) {
                    // For a known contact the number is only needed for the header, which uses the
                    // label, so it is left empty here.
                    number = "";
                    label = c.text;
                } else {
                    number = c.getItem(0).title;
                }
                if (contactId > 0) {
                    menu.setHeaderTitle(label);
                    menu.add(2, 0, 0, R.string.context_menu_look_contact);
                    menu.add(2, 1, 0, R.string.context_menu_edit_contact);
                    menu.add(2, 7, 0, R.string.context_menu_delete_contact);
                } else {
                    menu.setHeaderTitle(number);
                    menu.add(2, 2, 0, R.string.context_menu_add_contact);
                }
                menu.add(2, 4, 0, R.string.context_menu_send_message);
                menu.add(2, 5, 0, R.string.context_menu_send_contact);
            }
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results change state; cancelled returns leave needsReload and the digits
        // row as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_SETTINGS:
                needsReload = true;
                break;
            case REQUEST_CONTACTS:
                digitsContainer.setVisibility(View.GONE);
                break;
            }
        }
    }

    private boolean isDigitsEmpty() {
        return digitsText.length() == 0;
    }

    private void setupKey(int id) {
        View button = findViewById(id);
        button.setOnClickListener(this);
        button.setOnTouchListener(touchListener);

        // button0, button1 and buttondelete get long-click handling; only the delete case does
        // anything in onLongClick.
        if (id == R.id.button0 || id == R.id.button1 || id == R.id.buttondelete) {
            button.setOnLongClickListener(this);
        }
    }

    private void dialOrSearch() {
        String q = digitsText.getText().toString();
        // Empty input returns to the call log: engine reset, queue emptied, adapter and scroll
        // listener swapped back and the log requeried.
        if (q.length() == 0) {
            searchEngine.reset();
            pendingQueries.clear();
            displayMode = CALL_LOG;
            listView.setAdapter(callLogAdapter);
            listView.setOnScrollListener(callLogAdapter);
            startCallLogQuery();
        } else {
            digitsContainer.setVisibility(View.VISIBLE);
            // Each new text is queued rather than searched directly; typing "2" then "3" quickly
            // queues "2" and "23", and runSearch takes them in order.
            pendingQueries.add(q);
            // The adapter and scroll listener are swapped only on entering SEARCH, so later
            // keystrokes keep the same adapter and scroll position.
            if (displayMode != SEARCH) {
                displayMode = SEARCH;
                listView.setAdapter(searchAdapter);
                listView.setOnScrollListener(searchAdapter);
            }
            runSearch();
        }
    }

    /**
     * The search thread is done: the next queued text, if any, is searched.
     */
    final void finishSearch() {
        // Clearing the flag first lets runSearch take the poll branch instead of only setting
        // skipRanking.
        searching = false;
        runSearch();
    }

    /**
     * Drops the call log's contact cache and goes back to the refreshed call log.
     */
    void reloadContacts() {
        callLogAdapter.clearCache();
        clearInput(true);
        // The input was just cleared, so dialOrSearch takes its empty branch and requeries the
        // call log.
        dialOrSearch();
    }

    private void clearInput(boolean force) {
        // Without force, only non-empty input is cleared; with force the engine and queue are
        // reset even on an empty field.
        if (digitsText.getText().length() > 0 || force) {
            digitsText.getText().clear();
            searchEngine.reset();
            pendingQueries.clear();
        }
    }

    private void scheduleDeleteReset() {
        // Only an empty field after a delete schedules HideViewRunnable, 1500 ms later through the
        // shared handler.
        if (digitsText.getText().length() == 0) {
            HideViewRunnable runnable = new HideViewRunnable(this);
            handler.postDelayed(runnable, 1500);
        }
    }

    /**
     * 把输入的数字转换成对应的按键字母，然后开始搜索。
     */
    final void runSearch() {
        sectionIndexer = null;
        // The first typed character scrolls the list back to the top for the new results.
        if (digitsText.getText().length() == 1) {
            listView.setSelection(0);
        }
        if (pendingQueries.size() != 0) {
            // While a search runs, the queued text waits for finishSearch, and skipRanking is set
            // because newer input is already pending.
            if (searching) {
                searchEngine.skipRanking = true;
            } else {
                // Takes only the oldest text; with queue ["2", "23"] the search for "2" starts
                // with skipRanking true because "23" is still waiting.
                String q = (String) pendingQueries.poll();
                keyLetters.clear();
                int qlen = q.length();
                for (int i = 0; i < qlen; i++) {
                    char t = q.charAt(i);
                    // 只有2-9的数字对应3-4个字母，其他的字符只对应自己
                    switch (t) {
                    // '2' to '9' each become the digit followed by its letters, so "23" gives
                    // ["2abc", "3def"]. '0', '1', '*' and '#' stay single characters, so "1*"
                    // gives ["1", "*"].
                    case '2':// 2返回abc
                        keyLetters.add("2abc");
                        break;
                    case '3':// 3返回def
                        keyLetters.add("3def");
                        break;
                    case '4':// 4返回ghi
                        keyLetters.add("4ghi");
                        break;
                    case '5':// 5返回jkl
                        keyLetters.add("5jkl");
                        break;
                    case '6':// 6返回mno
                        keyLetters.add("6mno");
                        break;
                    case '7':// 7返回pqrs
                        keyLetters.add("7pqrs");
                        break;
                    case '8':// 8返回tuv
                        keyLetters.add("8tuv");
                        break;
                    case '9':// 9返回wxyz
                        keyLetters.add("9wxyz");
                        break;
                    default:
                        keyLetters.add(String.valueOf(t));
                        break;
                    }
                }
                // Both the letter groups and the raw text go to the engine before the search
                // starts.
                searchEngine.setQueryWords(keyLetters);
                searchEngine.setQuery(q);
                if (pendingQueries.size() > 0) {
                    searchEngine.skipRanking = true;
                } else {
                    searchEngine.skipRanking = false;
                }
                // The "*#06#" code shows the device id from TelephonyManager in a dialog instead
                // of searching, so searching stays false.
                if (q.equals("*#06#")) {
                    TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String imeiCode = tel.getDeviceId();
                    new AlertDialog.Builder(this).setTitle(R.string.imei_code).setMessage(imeiCode).show();
                } else {
                    searchEngine.startSearch(handler);
                    searching = true;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Digit keys play the DTMF tone with the same index, star and pound use tones 10 and 11,
        // then insert the character and run dialOrSearch on the new text.
        switch (view.getId()) {
        case R.id.button1:
            playTone(1);
            sendKeyEvent(KeyEvent.KEYCODE_1);
            dialOrSearch();
            break;
        case R.id.button2:
            playTone(2);
            sendKeyEvent(KeyEvent.KEYCODE_2);
            dialOrSearch();
            break;
        case R.id.button3:
            playTone(3);
            sendKeyEvent(KeyEvent.KEYCODE_3);
            dialOrSearch();
            break;
        case R.id.button4:
            playTone(4);
            sendKeyEvent(KeyEvent.KEYCODE_4);
            dialOrSearch();
            break;
        case R.id.button5:
            playTone(5);
            sendKeyEvent(KeyEvent.KEYCODE_5);
            dialOrSearch();
            break;
        case R.id.button6:
            playTone(6);
            sendKeyEvent(KeyEvent.KEYCODE_6);
            dialOrSearch();
            break;
        case R.id.button7:
            playTone(7);
            sendKeyEvent(KeyEvent.KEYCODE_7);
            dialOrSearch();
            break;
        case R.id.button8:
            playTone(8);
            sendKeyEvent(KeyEvent.KEYCODE_8);
            dialOrSearch();
            break;
        case R.id.button9:
            playTone(9);
            sendKeyEvent(KeyEvent.KEYCODE_9);
            dialOrSearch();
            break;
        case R.id.buttonstar:
            playTone(10);
            sendKeyEvent(KeyEvent.KEYCODE_STAR);
            dialOrSearch();
            break;
        case R.id.button0:
            playTone(0);
            sendKeyEvent(KeyEvent.KEYCODE_0);
            dialOrSearch();
            break;
        case R.id.buttonpound:
            playTone(11);
            sendKeyEvent(KeyEvent.KEYCODE_POUND);
            dialOrSearch();
            break;
        case R.id.digitsText:
            // The cursor is made visible only when there is text to place it in.
            if (!isDigitsEmpty()) {
                digitsText.setCursorVisible(true);
            }
            break;
        case R.id.buttondelete:
            // Delete is ignored while a search runs and returns before updateButtons; otherwise it
            // removes one character, searches the shorter text and may schedule the reset.
            if (!searching) {
                vibrate();
                sendKeyEvent(KeyEvent.KEYCODE_DEL);
                dialOrSearch();
                scheduleDeleteReset();
                break;
            }
            return;
        case R.id.buttoncontacts:
            // The digits are cleared before opening the contacts screen; its OK result hides the
            // digits row again.
            digitsText.setText("");
            digitsContainer.setVisibility(View.GONE);
            startActivityForResult(new Intent(this, IbohaoContactsActivity.class), REQUEST_CONTACTS);
            break;
        case R.id.buttonsettings:
            // update is called before showAsDropDown, which anchors the popup at the bottom tab
            // bar.
            settingsPopup.update();
            settingsPopup.showAsDropDown(findViewById(R.id.tab_bottom));
            break;
        case R.id.buttoncall:
            // Call is ignored while a search runs; with text it dials the digits, then clears the
            // field only if it had text.
            if (!searching) {
                if (!isDigitsEmpty()) {
                    DialerHelper.dial(this, digitsText.getText().toString(), false);
                }
                clearInput(false);
                break;
            }
            return;
        case R.id.popup_keypad:
            setKeypadVisible(true);
            break;
        case R.id.more_button:
            // Navigate to the selection menu for this item.
            ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
            new PhoneSelectionDialog(this, viewHolder.item.id).show();
            return;
        }
        // Every handled key changes the text, so call and delete button states are recomputed
        // here.
        updateButtons();
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        // Only delete is handled; button0 and button1 are registered for long clicks but fall
        // through with handled false. A long press of delete clears all input unless a search is
        // running.
        switch (view.getId()) {
        case R.id.buttondelete:
            if (!searching) {
                vibrate();
                clearInput(false);
                scheduleDeleteReset();
                handled = true;
                dialOrSearch();
            }
            break;
        }
        updateButtons();
        return handled;
    }

    private void playTone(int tone) {
        if (!dialToneEnabled) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // No tone in silent or vibrate ringer mode, even with dial tones enabled.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        // The generator is created in onStart and released in onStop under the same lock. A null
        // generator means no tone is played.
        synchronized (lock) {
            if (toneGenerator != null) {
                // Each tone lasts 150 ms.
                toneGenerator.startTone(tone, 150);
            }
        }
    }

    private void sendKeyEvent(int key) {
        vibrate();
        // Feeds a key-down straight into the field's onKeyDown, so DialerKeyListener inserts the
        // character or, for KEYCODE_DEL, deletes one; every call also vibrates.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, key);
        digitsText.onKeyDown(key, keyEvent);
    }

    /**
     * Synchronized on the activity; the vibrator service is looked up on first use and kept.
     */
    private synchronized void vibrate() {
        if (hapticEnabled) {
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(vibratePattern, -1);
        }
    }

    private void loadVibratePattern() {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(R.array.config_virtualKeyVibePattern);
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }
        // A missing pattern resource turns haptics off until loadPreferences reads the preference
        // again.
        if (pattern == null) {
            hapticEnabled = false;
        }
        if (hapticEnabled) {
            // Vibrator takes a long[] pattern, so the int resource values are copied one by one.
            vibratePattern = new long[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                vibratePattern[i] = pattern[i];
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Taps act only on search results; call-log rows are not handled here.
        if (displayMode != CALL_LOG) {
            ItemViewHolder vh = (ItemViewHolder) v.getTag();

            Candidate candidate = vh.item;

            // Kind 0 is a contact: a priority 1 match dials the entry whose number matched, others
            // dial the best item; nothing happens while a search runs.
            if (candidate.kind == 0) {
                if (!searching) {
                    ListEntry entry;
                    if (vh.item.priority == 1) {
                        entry = vh.item.getMatchedEntry();
                    } else {
                        entry = vh.item.getBestItem();
                    }
                    if (entry != null) {
                        DialerHelper.dial(this, entry.title, false);
                    }
                }
            } else if (candidate.kind == 1) {// 如果点击了程序
                try {
                    // App taps raise the candidate's frequency and save the top "app_hot" apps,
                    // default 5, before launching, so the count is kept even if the launch fails.
                    candidate.frequency++;

                    int programs = 5;

                    // 根据配置文件中设置的热门个数
                    // 储存排名的最新结果
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    if (prefs != null) {
                        programs = Integer.valueOf(prefs.getString("app_hot", String.valueOf(5)));
                    }
                    RankStore.saveRanks(this, searchEngine.appResults, "app_hot.txt", programs);

                    PackageManager pm = getPackageManager();
                    // A package with no launch intent yields null, the addFlags call throws
                    // NullPointerException, and the toast is shown.
                    Intent intent = pm.getLaunchIntentForPackage(candidate.key);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (NullPointerException e) {
                    Toast.makeText(this, "NO Activity can be launch", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }

            } else if (candidate.kind == 2) {
                // Music taps raise the frequency, save the top "music_hot" songs, default 3, then
                // play the key as a file path with type audio/mp3.
                candidate.frequency++;

                int musics = 3;
                // 根据配置文件中设置的热门个数
                // 储存排名的最新结果
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    musics = Integer.valueOf(prefs.getString("music_hot", String.valueOf(3)));
                }
                RankStore.saveRanks(this, searchEngine.musicResults, "music_hot.txt", musics);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("file://" + candidate.key);
                intent.setDataAndType(uri, "audio/mp3");
                startActivity(intent);
            } else if (candidate.kind == 3) {
                // Bookmark taps raise the frequency, save the top "bookmark_hot" bookmarks,
                // default 3, then open the key as a URL.
                candidate.frequency++;

                int bookmarks = 3;
                // 根据配置文件中设置的热门个数
                // 储存排名的最新结果
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    bookmarks = Integer.valueOf(prefs.getString("bookmark_hot", String.valueOf(3)));
                }
                RankStore.saveRanks(this, searchEngine.bookmarkResults, "bookmark_hot.txt", bookmarks);

                Uri webpage = Uri.parse(candidate.key);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(webIntent);
            }
        }
    }

    private void updateButtons() {
        // With text both buttons are enabled; with an empty field call is disabled and delete
        // stays usable only while the keypad is hidden.
        if (!isDigitsEmpty()) {
            callButton.setEnabled(true);
            deleteButton.setEnabled(true);
        } else {
            callButton.setEnabled(false);
            deleteButton.setEnabled(keypadHidden);
        }
    }

    void setKeypadVisible(boolean keypadVisible) {
        View keypad = findViewById(R.id.keypad);
        View showKeypadButton = findViewById(R.id.popup_keypad);
        if (keypadVisible) {
            keypadHidden = false;
            keypad.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.VISIBLE);
            // The digits row comes back only if there is text to show; hiding the keypad hides the
            // call button and digits row and shows the popup_keypad button.
            if (!isDigitsEmpty()) {
                digitsContainer.setVisibility(View.VISIBLE);
            }
            showKeypadButton.setVisibility(View.GONE);
        } else {
            keypadHidden = true;
            showKeypadButton.setVisibility(View.VISIBLE);
            keypad.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            digitsContainer.setVisibility(View.GONE);
        }
        updateButtons();
    }

    final void refreshSearchList() {
        // Change notifications are turned off while the adapter is cleared and refilled, then one
        // notifyDataSetChanged redraws once; outside SEARCH mode the list is left empty.
        searchAdapter.setNotifyOnChange(false);
        searchAdapter.clear();
        if (displayMode == SEARCH) {
            int matchSize = matches.size();
            for (int i = 0; i < matchSize; i++) {
                searchAdapter.add(matches.get(i));
            }
        }
        searchAdapter.notifyDataSetChanged();
    }

    void resetSearchList() {
        // Falls back to call-log mode only when the screen started in it, then clears the search
        // list.
        if (initialMode == CALL_LOG) {
            sectionIndexer = null;
            displayMode = CALL_LOG;
        }
        refreshSearchList();
    }

    final void showProgress() {
        progressShowing = true;
        showDialog(PROGRESS);
    }

    void hideProgress() {
        if (progressShowing) {
            progressShowing = false;
            try {
                // dismissDialog throws IllegalArgumentException for a dialog that was never shown;
                // that case is swallowed.
                dismissDialog(PROGRESS);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    void refreshHotList() {
        // Skipped while hot ranks are loading; the first three loads, loadCount 0 to 2, always
        // refresh, after that the "refresh_hot" preference decides, default false.
        if (!ContactSource.hotLoading) {
            boolean refresh;
            if (ContactSource.loadCount < 3) {
                refresh = true;
            } else {
                refresh = false;
            }
            if (!refresh) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    refresh = prefs.getBoolean("refresh_hot", false);
                }
            }
            searchEngine.refreshRanks(this, refresh);
        }
    }

    /**
     * Look-up the call log number based on a given id.
     * 
     * @param id
     * @return the call log number for the phone.
     */
    private String lookupCallLogNumber(long id) {
        // Queries the single call-log row for the id and returns its number, column 1 of
        // CALL_LOG_COLUMNS, or "" when the row is not found.
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Calls.CONTENT_URI, id), CALL_LOG_COLUMNS, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return "";
        }
        String number = cursor.getString(1);
        cursor.close();
        return number;
    }

    final void startCallLogQuery() {
        callLogAdapter.setLoading(true);
        // Cancels any pending query with token 53 so only the newest result reaches the adapter;
        // rows come newest first.
        queryHandler.cancelOperation(53);
        queryHandler.startQuery(53, null, Calls.CONTENT_URI, CALL_LOG_COLUMNS, null, null, "date DESC");
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The location is looked up only from seven characters, so "1380013" triggers a lookup
        // while "138" just clears the label.
        if (s.length() >= 7) {
            String location = PhoneLocation.lookup(this, s.toString());
            if (!TextUtils.isEmpty(location)) {
                locationText.setText(location);
                return;
            }
        }
        // Reached when the text is shorter or no location was found; the label is cleared only if
        // it holds text.
        if (!TextUtils.isEmpty(locationText.getText())) {
            locationText.setText("");
        }
    }

    /**
     * Required by TextWatcher; the work happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Required by TextWatcher; left empty for the same reason.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
