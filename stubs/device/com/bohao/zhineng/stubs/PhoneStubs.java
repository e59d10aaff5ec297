// Stand-in for the phone around the app, for tests and the start: registers the stand-in contacts,
// call log, media and browser providers and fills them, and the launcher's app list, from
// stubs/device/seed.json.
package com.bohao.zhineng.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.Browser;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class PhoneStubs {
    private PhoneStubs() {
    }

    /** Registers the four stand-in providers over a fresh, empty database. */
    public static void install() {
        DeviceDatabase.current = new DeviceDatabase(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogStub.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(MediaStub.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(BrowserStub.class, Browser.BOOKMARKS_URI.getAuthority());
    }

    /** Fills the installed providers and the launcher's app list from stubs/device/seed.json. */
    public static void seed(Context context) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("user.dir"), "stubs", "device", "seed.json")), StandardCharsets.UTF_8));
        ContentResolver resolver = context.getContentResolver();

        JSONArray contacts = seed.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            JSONArray data = (JSONArray) contact.remove("data");
            long contactId = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, values(contact)));
            ContentValues raw = new ContentValues(1);
            raw.put(RawContacts.CONTACT_ID, contactId);
            long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
            for (int j = 0; j < data.length(); j++) {
                ContentValues row = values(data.getJSONObject(j));
                row.put(Data.RAW_CONTACT_ID, rawContactId);
                resolver.insert(Data.CONTENT_URI, row);
            }
        }

        long now = System.currentTimeMillis();
        JSONArray calls = seed.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            long minutesAgo = ((Number) call.remove("minutes_ago")).longValue();
            ContentValues row = values(call);
            // Call dates are worked out from minutes_ago at the moment of seeding rather than
            // stored, so minutes_ago 90 gives now minus 5,400,000 ms, whereas a real phone's call
            // log keeps the fixed time each call happened.
            row.put(Calls.DATE, now - minutesAgo * 60000L);
            resolver.insert(Calls.CONTENT_URI, row);
        }

        JSONArray songs = seed.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values(songs.getJSONObject(i)));
        }

        JSONArray bookmarks = seed.getJSONArray("bookmarks");
        for (int i = 0; i < bookmarks.length(); i++) {
            resolver.insert(Browser.BOOKMARKS_URI, values(bookmarks.getJSONObject(i)));
        }

        JSONArray apps = seed.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = app.getString("label");
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app.getString("package");
            info.activityInfo.name = app.getString("name");
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
            Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
            // Each seeded app shows up only as a resolve result for this launcher intent in
            // Robolectric's shadow package manager, whereas on a real device the launcher list
            // comes from installed packages.
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);
            // getLaunchIntentForPackage asks per package.
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                    new Intent(launcher).setPackage(info.activityInfo.packageName), info);
        }
    }

    /** The object's fields as column values; data15 holds a picture in base64. */
    private static ContentValues values(JSONObject object) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (key.equals(Data.DATA15)) {
                values.put(key, Base64.decode((String) value, Base64.DEFAULT));
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            } else {
                values.put(key, (String) value);
            }
        }
        return values;
    }
}
