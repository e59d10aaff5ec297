// Stand-in for the phone's contacts provider (authority com.android.contacts): contacts, their raw
// contacts and data rows, the filter and lookup URIs, data/phones, emails and postals, and
// phone_lookup.
package com.bohao.zhineng.stubs;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

import java.util.List;

public final class ContactsStub extends StubProvider {
    /** Contacts with has_phone_number worked out from their phone rows. */
    private static final String CONTACTS = "(SELECT contacts.*, EXISTS (SELECT 1 FROM data"
            + " WHERE data.contact_id = contacts._id AND data.mimetype = ?) AS has_phone_number FROM contacts)";
    /** One row per phone number, with its contact, in the PhoneLookup columns. */
    private static final String PHONE_LOOKUP = "(SELECT contacts._id AS _id, display_name, data2 AS type,"
            + " data3 AS label, data1 AS number, photo_id, lookup FROM data JOIN contacts ON contacts._id = data.contact_id"
            + " WHERE mimetype = ?)";

    @Override
    Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        int size = path.size();
        Target t;
        switch (path.get(0)) {
        case "contacts":
            if (size == 3 && path.get(2).equals("data")) {
                return new Target("data", "contact_id = ?", path.get(1));
            }
            if (size == 1) {
                t = new Target("contacts", null);
            } else if (path.get(1).equals("filter")) {
                t = new Target("contacts", "display_name LIKE ?", "%" + path.get(2) + "%");
            } else if (path.get(1).equals("lookup")) {
                t = size > 3 ? new Target("contacts", "_id = ?", path.get(3)) : new Target("contacts", "lookup = ?", path.get(2));
            } else {
                t = new Target("contacts", "_id = ?", path.get(1));
            }
            t.source = CONTACTS;
            t.sourceArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
            return t;
        case "data":
            if (size == 1) {
                return new Target("data", null);
            }
            switch (path.get(1)) {
            case "phones":
                return new Target("data", "mimetype = ?", Phone.CONTENT_ITEM_TYPE);
            case "emails":
                return new Target("data", "mimetype = ?", Email.CONTENT_ITEM_TYPE);
            case "postals":
                return new Target("data", "mimetype = ?", StructuredPostal.CONTENT_ITEM_TYPE);
            default:
                return new Target("data", "_id = ?", path.get(1));
            }
        case "raw_contacts":
            return size == 1 ? new Target("raw_contacts", null) : new Target("raw_contacts", "_id = ?", path.get(1));
        case "phone_lookup":
            // Numbers are compared exactly here, so 555-1234 and 5551234 do not match, while the
            // phone's PhoneLookup also matches numbers that differ only in formatting.
            t = new Target(null, "number = ?", path.get(1));
            t.source = PHONE_LOOKUP;
            t.sourceArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
            return t;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** What observers of the contacts and of the phone numbers registered on. */
    @Override
    Uri[] alsoNotified() {
        return new Uri[] { Contacts.CONTENT_URI, Phone.CONTENT_URI };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A data row belongs to the contact of its raw contact.
        if (values.containsKey("raw_contact_id") && !values.containsKey("contact_id")) {
            values.put("contact_id", DatabaseUtils.longForQuery(db(), "SELECT contact_id FROM raw_contacts WHERE _id = ?",
                    new String[] { values.getAsString("raw_contact_id") }));
        }
        return super.insert(uri, values);
    }

    @Override
    void inserted(long id, ContentValues values) {
        // A new photo becomes its contact's photo.
        if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            ContentValues photo = new ContentValues(1);
            photo.put("photo_id", id);
            db().update("contacts", photo, "_id = ?", new String[] { values.getAsString("contact_id") });
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A new default number takes over from the contact's old one of the same kind, and is also primary.
        Integer superPrimary = values.getAsInteger("is_super_primary");
        if (superPrimary != null && superPrimary == 1 && uri.getPathSegments().get(0).equals("data")) {
            Target t = target(uri);
            ContentValues clear = new ContentValues(2);
            clear.put("is_primary", 0);
            clear.put("is_super_primary", 0);
            String rows = " FROM data WHERE " + where(t, selection) + ")";
            db().update("data", clear, "contact_id = (SELECT contact_id" + rows + " AND mimetype = (SELECT mimetype" + rows,
                    args(t.whereArgs, selectionArgs, t.whereArgs, selectionArgs));
            values.put("is_primary", 1);
        }
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting a contact deletes its raw contacts and data rows too.
        Target t = target(uri);
        if ("contacts".equals(t.table)) {
            String where = where(t, selection);
            String ofContacts = "contact_id IN (SELECT _id FROM contacts" + (where == null ? "" : " WHERE " + where) + ")";
            String[] args = args(t.whereArgs, selectionArgs);
            db().delete("data", ofContacts, args);
            // Raw contacts are removed outright here, while the phone's provider, for an ordinary
            // caller, only marks them deleted until a sync adapter removes them.
            db().delete("raw_contacts", ofContacts, args);
        }
        return super.delete(uri, selection, selectionArgs);
    }
}
