/*
 * Lists the device's contacts under two tabs, all contacts and starred ones, and lets the user
 * view, call, text, star, edit, delete or add a contact. reloadContacts sets the text for an empty
 * list and starts the list query through queryHandler, shaped by displayMode and
 * showOnlyWithPhone. queryContacts runs a direct query filtered by name. The first onResume loads
 * the list once. onStop drops the cursor and onRestart loads it again. The context menu and the
 * call button read contact columns by their position in contactProjection.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bohao.zhineng.R;
import com.lorvavik.search.ContactSource;
import com.lorvavik.search.SearchEngine;

/**
 * 联系人管理处理类
 */
public class IbohaoContactsActivity extends Activity implements View.OnClickListener,
        View.OnCreateContextMenuListener, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener{

    /**
     * 联系人的列表字段
     */
    static final String[] contactProjection = new String[]{"_id", "display_name", "starred",
            "times_contacted", "photo_id", "lookup", "has_phone_number"};

    /**
     * adapter is both the list's data source and its scroll listener. getPhoneOnly decides whether
     * the pinned header is installed and whether buildFilterUri adds index extras.
     */
    ContactsCursorAdapter adapter;
    /**
     * Resumed in onResume and stopped in onDestroy.
     */
    ContactPhotoLoader photoLoader;
    private ContactsQueryHandler queryHandler;

    // 是否在显示时刷新列表
    private boolean refreshOnResume;

    // 是否只显示包含电话号码的联系人
    boolean showOnlyWithPhone;

    boolean loaded;
    
    // 固定标题栏的背景色
    int headerBackgroundColor;

    /**
     * The two display modes. reloadContacts and queryContacts accept only these values and throw
     * for any other, so a new mode must be added to both switches.
     */
    final static int DISPLAY_ALL_CONTACTS = 142606340;
    final static int DISPLAY_FAVORITES = 134217748;
    int displayMode = DISPLAY_ALL_CONTACTS;

    ListView listView = null;

    Parcelable savedListState = null;

    private final View.OnTouchListener touchListener = new ContactsTouchListener(this);

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_main);
        photoLoader = new ContactPhotoLoader(this);
        // Set here so the first reload already restricts the list to contacts with a phone number.
        showOnlyWithPhone = true;
        findViewById(R.id.all_contact).setOnClickListener(this);
        findViewById(R.id.my_favorites).setOnClickListener(this);
        findViewById(R.id.button_return).setOnClickListener(this);
        findViewById(R.id.button_add_contact).setOnClickListener(this);
        listView = (ListView)findViewById(R.id.list);
        final LayoutInflater layoutInflater = getLayoutInflater();
        listView.setOnCreateContextMenuListener(this);
        adapter = new ContactsCursorAdapter(this, this);
        listView.setAdapter(adapter);
        // The pinned section header is installed only when the layout's list really is a
        // PinnedHeaderListView and the adapter is phone-only; otherwise headerBackgroundColor
        // stays 0.
        if((listView instanceof PinnedHeaderListView) && adapter.getPhoneOnly()){
        	headerBackgroundColor = getResources().getColor(R.color.pinned_header_background);
            ((PinnedHeaderListView)listView).setPinnedHeaderView(layoutInflater.inflate(R.layout.list_section, listView,false));
        }
        listView.setOnScrollListener(adapter);
        listView.setOnFocusChangeListener(this);
        listView.setOnTouchListener(touchListener);
        listView.setOnItemClickListener(this);
        // Turns off the list's automatic saving of its own state.
        listView.setSaveEnabled(false);
        queryHandler = new ContactsQueryHandler(this);
        // Makes the first onResume after creation load the list.
        refreshOnResume = true;
    }

    /**
     * 当 Button 点击事件发生时调用
     * @param button 被点击的控件
     */
    @Override
    public void onClick(View button) {
        switch(button.getId()){
            // 当点击拨号键时
            case R.id.call_button: {
                // The tag is the Integer position stored by ContactListItemView.showCallButton,
                // and the cursor is moved there before callContact reads its columns.
                int position = (Integer)button.getTag();
                Cursor cursor = adapter.getCursor();
                // A null cursor, as left by onStop, makes the click do nothing.
                if(cursor != null){
                    cursor.moveToPosition(position);
                    callContact(cursor);
                }
            }
            break;
            case R.id.all_contact:{
            	// Each tab only sets displayMode; updateModeTabs restyles the tabs and reloads for
            	// the new mode.
            	displayMode = DISPLAY_ALL_CONTACTS;
            	updateModeTabs();
                break;
            }
            case R.id.my_favorites:{
            	displayMode = DISPLAY_FAVORITES;
            	updateModeTabs();
                break;
            }
            case R.id.button_return:{
                // Reports RESULT_OK to the activity that started this one, then closes.
                setResult(RESULT_OK);
                finish();
                break;
            }
            case R.id.button_add_contact:{
                // Opens the system screen for inserting a contact; any exception while starting it
                // is caught, and then the click does nothing.
                try{
                    Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    startActivity(intent);
                }catch(Exception e){
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Marks the tab matching displayMode with its sign icon and white text, hides the other tab's
     * sign and greys its text to rgb(94, 94, 94), then reloads. Any mode other than all contacts
     * styles the favorites tab as active.
     */
    final void updateModeTabs(){
    	ImageView allContactSign = (ImageView)findViewById(R.id.all_contact_sign);
    	ImageView favoritesSign = (ImageView)findViewById(R.id.my_favorites_sign);
    	TextView allContactText = (TextView)findViewById(R.id.all_contact_text);
    	TextView favoritesText = (TextView)findViewById(R.id.my_favorites_text);
        if(displayMode == DISPLAY_ALL_CONTACTS){
            allContactSign.setVisibility(View.VISIBLE);
            favoritesSign.setVisibility(View.GONE);
            allContactText.setTextColor(Color.WHITE);
            favoritesText.setTextColor(Color.rgb(94, 94, 94));
        }else{
            favoritesSign.setVisibility(View.VISIBLE);
            allContactSign.setVisibility(View.GONE);
            favoritesText.setTextColor(Color.WHITE);
            allContactText.setTextColor(Color.rgb(94, 94, 94));
        }
        reloadContacts();
    }

    /**
     * 当联系人 Activity 被销毁时的处理
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with photoLoader.resume in onResume.
        photoLoader.stop();
    }

    /**
     * 当联系人 Activity 恢复时的处理
     */
    @Override
    protected void onResume(){
        super.onResume();
        photoLoader.resume();
        // Trace: after onCreate the flag is true, so the first onResume reloads and clears it. A
        // return from the background runs onRestart, which reloads, and then onResume, which no
        // longer does, so each return queries once.
        if(refreshOnResume){
            reloadContacts();
        }
        refreshOnResume = false;
    }

    /**
     * 当联系人 Activity 重启时处理
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        reloadContacts();
    }

    /**
     * 当联系人 Activity 停止时的处理
     */
    @Override
    protected void onStop(){
        super.onStop();
        // Releases the list's cursor while the activity is hidden; onRestart loads a new one.
        adapter.changeCursor(null);
    }

    /**
     * 用于接收 Activity 返回的结果。
     * @param requestCode int 请求码
     * @param resultCode int 结果码
     * @param data Intent 数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
            // Request code 2 comes from onItemClick; a RESULT_OK from the contact screen makes the
            // adapter redraw.
            case 2:
                if(resultCode == RESULT_OK){
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 为列表创建上下文菜单
     * @param menu 上下文菜单对象
     * @param view 所在视图
     * @param menuInfo 上下文菜单信息
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        AdapterView.AdapterContextMenuInfo adaptMenuInfo;
        try{
            // A menu info of any other type is logged, and the menu gets no items.
            adaptMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        }catch(ClassCastException e){
            Log.e("IbohaoContactsActivity", "bad menuInfo", e);
            return;
        }
        Cursor cursor = (Cursor)adapter.getItem(adaptMenuInfo.position);
        if(cursor != null){
            // The row id serves as the contact id, both for the view URI and for finding the raw
            // contact whose URI the edit item opens.
            long contactId = adaptMenuInfo.id;
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            long rawContactId = DialerHelper.getRawContactId(getContentResolver(), contactId);
            Uri rawContactSpecificUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            // Column indices follow contactProjection: 1 is display_name, 2 is starred and 6 is
            // has_phone_number.
            menu.setHeaderTitle(cursor.getString(1));
            Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
            ContactIntentHelper.copyIntentExtras(intent, getIntent());
            // The menu starts these intents from its window's context, which is not the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // onContextItemSelected matches on these ids: 1 view and 6 edit carry intents, 2 call,
            // 4 SMS, 7 delete and 8 star toggle.
            menu.add(0, 1, 0, R.string.menu_viewContact).setIntent(intent);
            // Call and SMS are offered only when the contact has a phone number.
            if(cursor.getInt(6) != 0){
                menu.add(0, 2, 0, getString(R.string.menu_call));
                menu.add(0, 4, 0, getString(R.string.menu_sendSMS));
            }
            // Adding and removing a star share id 8; onContextItemSelected reads starred again to
            // decide which way to flip it.
            if(cursor.getInt(2) == 0){
                menu.add(0, 8, 0, R.string.menu_addStar);
            }else{
                menu.add(0, 8, 0, R.string.menu_removeStar);
            }
            Intent editIntent = new Intent(Intent.ACTION_EDIT, rawContactSpecificUri);
            editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            menu.add(0, 6, 0, R.string.menu_editContact).setIntent(editIntent);
            menu.add(0, 7, 0, R.string.menu_deleteContact);
        }
    }

    /**
     * 当在上下文菜单中选择项时
     * @param menuItem 菜单对象
     * @return boolean 是否处理
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem){
        AdapterView.AdapterContextMenuInfo adaptMenuInfo;
        try{
            // As in onCreateContextMenu, an unexpected menu info type leaves the selection
            // unhandled.
            adaptMenuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
        }catch(ClassCastException e){
            Log.e("IbohaoContactsActivity", "bad menuInfo", e);
            return false;
        }
        Cursor cursor = (Cursor)adapter.getItem(adaptMenuInfo.position);
        switch(menuItem.getItemId()){
            case 2:
                callContact(cursor);
                break;
            case 4:
                startCallOrSms(cursor, true);
                break;
            case 7:
                Uri contactUri = getContactUriAt(adaptMenuInfo.position);
                SearchEngine engine = SearchEngine.getInstance();
                ContactSource contacts = engine.getContacts();
                // DeleteConfirmListener handles the OK button with the contact's lookup URI and
                // the search engine's contact source; CancelClickListener handles the other
                // button.
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.context_menu_warning).setMessage(R.string.context_menu_delete_warning).setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this, contactUri, contacts)).setNegativeButton(android.R.string.no, new CancelClickListener(this)).create().show();
                // startTask runs as soon as the dialog is shown, without waiting for the user's
                // answer.
                engine.startTask(this, null, 0);
                break;
            case 8:
                // Flips the star: starred 0 becomes 1 and any other value becomes 0, written
                // through the contact's lookup URI.
                ContentValues content = new ContentValues(1);
                if(cursor.getInt(2) == 0){
                    content.put("starred", Integer.valueOf(1));
                }else{
                    content.put("starred", Integer.valueOf(0));
                }
                Uri uri = getContactUriAt(adaptMenuInfo.position);
                getContentResolver().update(uri, content, null, null);
                break;
            default:
                // Items 1 and 6 end up here; they carry intents, which the framework starts when
                // the item is not handled.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * 当焦点改变的时
     * @param view 控件对象
     * @param getFocus 是否获取焦点
     */
    @Override
    public void onFocusChange(View view, boolean getFocus){
        // Hides the soft keyboard each time the list itself gains focus.
        if(view == listView && getFocus){
            hideKeyboard();
        }
    }

    /**
     * 当列表项点击时
     * @param adapterView 适配器
     * @param view 所在视图
     * @param index 索引位置
     * @param id id
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int index, long id){
        // Opens the contact for viewing with request code 2, which onActivityResult checks.
        Uri contactUri = getContactUriAt(index);
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        ContactIntentHelper.copyIntentExtras(intent, getIntent());
        startActivityForResult(intent, 2);
    }

    /**
     * 隐藏软键盘
     */
    final void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    /**
     * 获取指定位置的联系人对应的 Uri
     * @param position 联系人索引位置
     * @return Uri
     */
    private Uri getContactUriAt(int position){
        // Position -1 means no row and is rejected. A null row gives a null URI. Otherwise the
        // lookup URI is built from column 0 (_id) and column 5 (lookup).
        if(position == -1){
            throw new IllegalArgumentException("Position not in list bounds");
        }
        Cursor cursor = (Cursor)adapter.getItem(position);
        return cursor == null ? null : ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(5));
    }

    /**
     * 获取选择条件字符串
     * @return 字符串
     */
    private String getSelection(){
        // Example: with showOnlyWithPhone true the result is "in_visible_group=1 AND
        // has_phone_number=1"; with it false, only contacts in visible groups are selected.
        String selectString = "in_visible_group=1";
        if(showOnlyWithPhone){
            selectString = selectString + " AND has_phone_number=1";
        }
        return selectString;
    }

    /**
     * 根据输入名字快速查找构造 Uri
     * @param name 名字
     * @return Uri
     */
    private Uri buildFilterUri(String name){
        Uri uri;
        // Example: the name "Li" gives the filter URI with "Li" appended as an encoded path
        // segment, while a null or empty name gives the plain contacts URI.
        if(!TextUtils.isEmpty(name)){
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name));
        }else{
            uri = ContactsContract.Contacts.CONTENT_URI;
        }
        // In phone-only mode, address_book_index_extras=true is added to either URI.
        if(adapter.getPhoneOnly()){
            uri = uri.buildUpon().appendQueryParameter("address_book_index_extras", "true").build();
        }
        return uri;
    }

    /**
     * 重新加载联系人信息
     */
    final void reloadContacts(){
        TextView emptyText = (TextView)findViewById(R.id.emptyText);
        emptyText.setVisibility(View.GONE);
        // showOnlyWithPhone is checked before displayMode, so while it is true the phone-number
        // message is used even for favorites; the SIM check runs only when both earlier branches
        // fail.
        if(showOnlyWithPhone){
            emptyText.setText(getText(R.string.noContactsWithPhoneNumbers));
        }else if(displayMode == DISPLAY_FAVORITES){
            emptyText.setText(getText(R.string.noFavoritesHelpText));
        }else{
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if(tm.hasIccCard()){
                emptyText.setText(getText(R.string.noContactsHelpText));
            }else{
                emptyText.setText(getText(R.string.noContactsNoSimHelpText));
            }
        }
        adapter.resetLoading();
        // Cancels any pending operation under token 42, the same token the new query uses, before
        // starting it.
        queryHandler.cancelOperation(42);
        String[] projection = contactProjection;
        switch(displayMode){
            case DISPLAY_FAVORITES:
            case DISPLAY_ALL_CONTACTS:
                // API 7 按显示名本地化排序，其余按 sort_key 排序
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                String allOrder = Build.VERSION.SDK_INT == 7 ? "display_name COLLATE LOCALIZED ASC" : "sort_key";
                switch(displayMode){
                    case DISPLAY_FAVORITES:
                        // Favorites filter only on starred=1, without the visible-group and phone
                        // filters that getSelection adds for all contacts.
                        queryHandler.startQuery(42, null, uri, projection, "starred=1", null, allOrder);
                        break;
                    case DISPLAY_ALL_CONTACTS:
                        queryHandler.startQuery(42, null, uri, projection, getSelection(), null, allOrder);
                        break;
                }
                break;
            default:
                // Reached only if displayMode holds neither mode.
                throw new IllegalStateException("Can't generate URI: Unsupported Mode.");
        }
    }

    /**
     * 根据输入名字查询联系人
     * @param name 输入名字
     * @return Cursor 查询结果
     */
    final Cursor queryContacts(String name){
        String[] projection = contactProjection;
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor;
        // Unlike reloadContacts, this queries directly through the content resolver, filters by
        // name through buildFilterUri and always sorts by sort_key, whatever the SDK level.
        switch(displayMode){
            case DISPLAY_FAVORITES: {
                cursor = contentResolver.query(buildFilterUri(name), projection, "starred=1", null, "sort_key");
            }
            break;
            case DISPLAY_ALL_CONTACTS: {
                cursor = contentResolver.query(buildFilterUri(name), projection, getSelection(), null, "sort_key");
            }
            break;
            default:
                // Any other mode throws, with the mode value in the message.
                throw new UnsupportedOperationException("filtering not allowed in mode " + displayMode);
        }
        return cursor;
    }

    /**
     * 打电话给联系人
     * @param cursor 联系人数据
     * @return 是否成功拨打
     */
    private boolean callContact(Cursor cursor){
        return startCallOrSms(cursor, false);
    }

    /**
     * 直接拨打或发短信给联系人
     * @param cursor 联系人数据
     * @param send 是否发短信
     * @return 是否成功拨打
     */
    private boolean startCallOrSms(Cursor cursor, boolean send){
    	// Returns false without acting when there is no row, when column 6 (has_phone_number) is
    	// 0, or when the contact has no phone data rows.
    	if(cursor == null){
            return false;
        }
        if(cursor.getInt(6) == 0){
            return false;
        }
        long contactId = cursor.getLong(0);
        // Queries the contact's data subdirectory and keeps only phone rows (mimetype phone_v2).
        Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), "data");
        Cursor dataCursor = getContentResolver().query(dataUri, new String[]{"_id", "data1", "is_super_primary", "account_type", "data2", "data3"}, "mimetype=?", new String[]{"vnd.android.cursor.item/phone_v2"}, null);
        if(dataCursor != null){
            // An empty result is closed and treated like a missing cursor, so the check below
            // returns false.
            if(!dataCursor.moveToFirst()){
                dataCursor.close();
                dataCursor = null;
            }
        }
        if(dataCursor == null || dataCursor.getCount() == 0){
            return false;
        }
        String phoneNumber = null;
        findNumber: {
            // A single phone row is used directly; with several, the loop takes the first row
            // whose is_super_primary is non-zero.
            if(dataCursor.getCount() == 1){
                phoneNumber = dataCursor.getString(dataCursor.getColumnIndex("data1"));
            }else{
                // Starting before the first row makes the first moveToNext land on row 0. Running
                // out of rows breaks out of findNumber with phoneNumber still null.
                dataCursor.moveToPosition(-1);
                do{
                    if(!dataCursor.moveToNext()){
                        break findNumber;
                    }
                }while(dataCursor.getInt(dataCursor.getColumnIndex("is_super_primary")) == 0);
                phoneNumber = dataCursor.getString(dataCursor.getColumnIndex("data1"));
            }
        }
        dataCursor.close();
        // Example: three numbers with none marked super-primary leave phoneNumber null, so
        // PhoneSelectionDialog lets the user pick one; this path still returns true.
        if(phoneNumber == null){
            PhoneSelectionDialog phoneDialog = new PhoneSelectionDialog(this, contactId);
            phoneDialog.show();
        }else{
            if(send){
                DialerHelper.sendSms(this, phoneNumber);
            }else{
                // For a call, the caller intent is passed to ContactIntentHelper before dialing.
                ContactIntentHelper.handleCallerIntent(this, getIntent());
                DialerHelper.dial(this, phoneNumber, false);
            }
        }
        return true;
    }

    /**
     * 格式化统计值的字符串
     * @param count 计数值
     * @param zeroResourceId 如果为 0 的字符串
     * @param pluralResourceId 一定形式对应的资源 Id
     * @return 格式化后的字符串
     */
    protected final String formatCountText(int count, int zeroResourceId, int pluralResourceId){
    	String countText;
    	// Example: count 0 returns the zero string unformatted; count 3 picks the quantity string
    	// for 3 and puts 3 into it with String.format.
    	if(count == 0){
            countText = getString(zeroResourceId);
        }else{
        	Resources resources = getResources();
        	countText = String.format(resources.getQuantityText(pluralResourceId, count).toString(), count);
        }
        return countText;
    }
}
