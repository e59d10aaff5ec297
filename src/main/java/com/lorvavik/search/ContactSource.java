/*
 * Keeps an in-memory index of phone contacts for search. Each contact becomes a candidate with its
 * phone numbers attached as list entries, and its name and optional details are registered as
 * suggestions. load builds everything from the contacts provider, and loadDetails adds each detail
 * type that is enabled and not yet loaded. sync and syncPhoneNumbers apply the changes signalled
 * by the static change flags without a full reload. Three maps shared by these methods link
 * contact ids, phone entry ids and stripped numbers to their objects, and they must be kept in
 * step whenever entries are added, renamed or removed. updateCallCounts recomputes contact
 * frequencies from recent call-log counts.
 */
package com.lorvavik.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class ContactSource extends RankStore {

  /**
   * sync reconciles contacts only while this is true and clears it afterwards; phoneNumbersChanged
   * plays the same role for syncPhoneNumbers.
   */
  public static boolean contactsChanged = false;
  public static boolean phoneNumbersChanged = false;
  /**
   * Largest times-contacted value seen by load; nothing in this class lowers or resets it.
   */
  public static int maxHot = 0;

  /**
   * Set by updateCallCounts when it finishes, whether or not its query succeeded.
   */
  public static boolean callLogLoaded = false;
  /**
   * Counts finished load calls; hotLoading is true while RefreshTask reads the ranks.
   */
  public static int loadCount = 0;
  public static boolean hotLoading = false;

  /**
   * Read by index: 0 contact id, 1 display name, 2 photo id, 3 times contacted, which load and
   * sync parse as an integer.
   */
  private static final String[] contactProjection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME,
      Contacts.PHOTO_ID, Contacts.TIMES_CONTACTED };

  /**
   * Read by index: 0 entry id, 1 raw number, 2 owning contact id, 3 primary flag; load and
   * syncPhoneNumbers both depend on this order.
   */
  private static final String[] phoneProjection = new String[] { Phone._ID, Phone.NUMBER, Data.CONTACT_ID,
      Data.IS_PRIMARY };

  private static final String[] organizationProjection = new String[] {
      Data.CONTACT_ID, ContactsContract.CommonDataKinds.Organization.TITLE,
      ContactsContract.CommonDataKinds.Organization.COMPANY };

  private static final String[] nicknameProjection = new String[] { Data.CONTACT_ID, Nickname.NAME };

  private static final String[] nameProjection = new String[] {
      Data.CONTACT_ID, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME };

  private static final String[] noteProjection = new String[] {
      Data.CONTACT_ID, Note.NOTE };

  private static final String[] postalProjection = new String[] {
      Data.CONTACT_ID, StructuredPostal.FORMATTED_ADDRESS };

  private static final String[] emailProjection = new String[] {
      Data.CONTACT_ID, Email.DATA };

  private static final String[] imProjection = new String[] {
      Data.CONTACT_ID, Im.PROTOCOL,
      Im.DATA };

  // indexed by suggestion type: whether that kind of detail is already loaded
  private static boolean syncedFlags[] = { true, true, false, false, false, false, false, false, false, false, false};

  /**
   * The third column counts calls per number once the selection in updateCallCounts groups the
   * rows; it is read at index 2.
   */
  private static final String callCountProjection[] = new String[] {
	    CallLog.Calls._ID, CallLog.Calls.NUMBER, "COUNT(*) AS a" };
  
  private HashMap contactsById = null; //id -> contact
  private HashMap numbersById = null; //id -> ListEntry
  private HashMap contactsByNumber = null; //number string -> contact

  /**
   * The caller's own list is stored, so contacts added or removed here show through the caller's
   * reference and through getContacts.
   */
  private ArrayList contacts;

  public ContactSource(ArrayList contacts) {
    this.contacts = contacts;
    contactsById = new HashMap();
    numbersById = new HashMap();
    contactsByNumber = new HashMap();
  }

  public final ArrayList getContacts() {
    return contacts;
  }

  public final HashMap getContactsById() {
    return contactsById;
  }

  public final void load(Context context) {
    ContentResolver res = context.getContentResolver();
    ResultRegistry registry = ResultRegistry.getInstance();

    // mark all as unsynced
    for (int i = 0; i < syncedFlags.length; i++) {
      // Types 0 and 1 stay marked as loaded because the display name is registered directly by
      // load; every type from 2 up is cleared so that loadDetails fetches it again.
      if (i < 2) {
        syncedFlags[i] = true;
      } else {
        syncedFlags[i] = false;
      }
    }

    contactsById.clear();
    numbersById.clear();
    contactsByNumber.clear();

    // Primary numbers go to the front of each contact's list and others are appended, so rows
    // non-primary X then primary Y give [Y, X]; the first number of a contact starts its list
    // whatever its flag.
    HashMap numbersOfContacts = new HashMap();  //contact id -> ArrayList of ListEntries
    ArrayList listOfNumbers = new ArrayList();
    Cursor cur = res.query(Phone.CONTENT_URI, phoneProjection, null, null, null);
    if (cur != null) {
      while (cur.moveToNext()) {
        String number = cur.getString(1);
        // Empty numbers are skipped here, so they never reach any index.
        if (!TextUtils.isEmpty(number)) {
          ListEntry e = new ListEntry();
          e.id = cur.getLong(0);
          long contactId = cur.getLong(2);
          // Titles are stored without hyphens or spaces, the same form that serves as the key of
          // contactsByNumber.
          e.title = stripNumber(number);
          if (cur.getInt(3) == 0) {
            e.primary = false;
          } else {
            e.primary = true;
          }

          Object obj = numbersOfContacts.get(contactId);
          if (obj != null) {
            ArrayList list = (ArrayList) obj;
            if (e.primary) {
              list.add(0, e);
            } else {
              list.add(e);
            }
          } else {
            ArrayList arraylist = new ArrayList();
            arraylist.add(e);
            numbersOfContacts.put(contactId, arraylist);
          }

          e.code = PhoneLocation.parsePrefix(e.title);

          listOfNumbers.add(e);
          numbersById.put(e.id, e);
        }
      }
      cur.close();
    }

    // The list is sorted in ListEntry's own order before PhoneLocation.fillLocations runs over it;
    // these are the same objects held in the per-contact lists, so anything set on them shows up
    // there too.
    Collections.sort(listOfNumbers);
    PhoneLocation.fillLocations(context, listOfNumbers);

    // Only contacts flagged as having a phone number are read; times contacted seeds each
    // frequency and may raise maxHot.
    cur = res.query(Contacts.CONTENT_URI, contactProjection, Contacts.HAS_PHONE_NUMBER + "=1", null, null);
    if (cur != null) {
      while (cur.moveToNext()) {
        Candidate contact = new Candidate();
        contact.id = cur.getLong(0);
        contact.text = cur.getString(1);
        contact.photoId = cur.getLong(2);
        contact.frequency = Integer.valueOf(cur.getString(3));
        
        if(contact.frequency > maxHot){
        	maxHot = contact.frequency;
        }

        // display name of the contact
        Suggestion sugg = new Suggestion();
        sugg.type = 1;
        sugg.text = contact.text;
        registry.register(contact.text, sugg);
        contact.addEntry(sugg);

        Object obj = numbersOfContacts.get(contact.id);
        // A contact joins contacts and contactsById only if the phone pass collected at least one
        // non-empty number for it; its name suggestion is registered either way.
        if (obj != null) {
          contact.items = (ArrayList) obj;
          int k = contact.items.size();
          for (int i = 0; i < k; i++) {
        	  ListEntry e = (ListEntry) contact.items.get(i);

        	  // index the contact by each of its phone numbers
              contactsByNumber.put(e.title, contact);
          }
          contacts.add(contact);
          contactsById.put(contact.id, contact);
        }
      }
      cur.close();
    }

    // Details come after every contact exists, because loadDetails walks the contacts list to
    // attach them.
    loadDetails(context);
    // The counter is raised only after details are loaded, so it counts complete loads.
    loadCount++;
  }

  /**
   * Contacts are reconciled first so that contacts created here are already in contactsById when
   * syncPhoneNumbers attaches new numbers to them.
   */
  public final void sync(Context context) {

    if (contactsChanged) {
      // A copy of the known ids. Each id the provider still returns is struck off, and whatever
      // remains at the end is treated as deleted.
      HashSet ids = new HashSet(contactsById.keySet());

      ContentResolver res = context.getContentResolver();
      Cursor cur = res.query(Contacts.CONTENT_URI, contactProjection, Contacts.HAS_PHONE_NUMBER
          + "=1", null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          Long id = cur.getLong(0);
          String name = cur.getString(1);

          if (ids.contains(id)) {
            Candidate existing = (Candidate) contactsById.get(id);

            // On a rename, only the first display-name suggestion is given the new text and
            // registered under the new name.
            if (!TextUtils.equals(name, existing.text)) {

              existing.text = name;

              // display names matched by search
              ResultRegistry registry = ResultRegistry.getInstance();
              int len = existing.entries.size();
              for (int j = 0; j < len; j++) {
                Suggestion sugg = (Suggestion) existing.entries.get(j);  
                if (sugg.type == 1) {
                  sugg.text = name;
                  registry.register(name, sugg);
                  break;
                }
              }
            }

            ids.remove(id);
          } else {
            ResultRegistry registry = ResultRegistry.getInstance();

            Candidate contact = new Candidate();
            contact.id = id;
            contact.text = name;
            contact.photoId = cur.getLong(2);
            // New contacts take times contacted as their frequency, but only load compares it with
            // maxHot.
            contact.frequency = Integer.valueOf(cur.getString(3));

            Suggestion sugg = new Suggestion();
            sugg.type = 1;
            sugg.text = contact.text;
            registry.register(contact.text, sugg);
            contact.addEntry(sugg);

            // A new contact starts with no numbers; syncPhoneNumbers attaches them when phone
            // changes are flagged.
            contact.items = new ArrayList();

            contacts.add(contact);
            contactsById.put(contact.id, contact);
          }
        }
        cur.close();
      } else {
        // Without a cursor nothing is known to be gone.
        ids.clear();
      }

      // Each leftover id is a contact the provider no longer returns; removeContact also drops its
      // numbers from both number indexes.
      Iterator keys = ids.iterator();
      while (keys.hasNext()) {
        removeContact((Long) keys.next());
      }

      contactsChanged = false;
    }
    
    if(phoneNumbersChanged){
    	syncPhoneNumbers(context);
    }
  }

  /**
   * Runs one provider query per type that is enabled in SearchEngine.sourceEnabled and not yet
   * loaded, each filling a map keyed by contact id, then adds suggestions to the contacts. A
   * HashMap keeps one value per key, so when a contact has several rows of one type, only the last
   * row read is used.
   */
  public final void loadDetails(Context context) {
    ContentResolver cr = context.getContentResolver();
    HashMap organizationsByContact = null;
    HashMap nicknamesByContact = null;
    HashMap namesByContact = null;
    HashMap notesByContact = null;
    HashMap postalsByContact = null;
    HashMap emailsByContact = null;
    HashMap imsByContact = null;

    // company (3) or job title (4)
    if ((SearchEngine.sourceEnabled[3] && !syncedFlags[3])
        || (SearchEngine.sourceEnabled[4] && !syncedFlags[4])) {
      // Company and job title come from the same organization row, so one query serves both types;
      // rows with neither are skipped.
      organizationsByContact = new HashMap();
      Cursor cur = cr.query(Data.CONTENT_URI,
          organizationProjection, Data.MIMETYPE + "='"
              + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          Organization org = new Organization();
          org.title = cur.getString(1);
          org.company = cur.getString(2);
          if (TextUtils.isEmpty(org.title) && TextUtils.isEmpty(org.company)) {
            continue;
          }

          organizationsByContact.put(cur.getLong(0), org);
        }
        cur.close();
      }
    }

    if (SearchEngine.sourceEnabled[5] && !syncedFlags[5]) {
      nicknamesByContact = new HashMap();
      Cursor cur = cr
          .query(Data.CONTENT_URI, nicknameProjection, Data.MIMETYPE + "='" + Nickname.CONTENT_ITEM_TYPE
              + "'", null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String nickname = cur.getString(1);
          if (!TextUtils.isEmpty(nickname)) {
            nicknamesByContact.put(cur.getLong(0), nickname);
          }
        }
        cur.close();
      }
    }

    if (SearchEngine.sourceEnabled[6] && !syncedFlags[6]) {
      namesByContact = new HashMap();
      Cursor cur = cr.query(Data.CONTENT_URI,
          nameProjection, Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String familyName = cur.getString(1);
          String givenName = cur.getString(2);
          // A structured name is kept only when both the family name and the given name are
          // present.
          if ((!TextUtils.isEmpty(familyName)) && (!TextUtils.isEmpty(givenName))) {
            NameParts names = new NameParts();
            names.familyName = familyName;
            names.givenName = givenName;
            namesByContact.put(cur.getLong(0), names);
          }
        }
        cur.close();
      }
    }

    if (SearchEngine.sourceEnabled[10] && !syncedFlags[10]) {
      notesByContact = new HashMap();
      Cursor cur = cr.query(Data.CONTENT_URI,
          noteProjection, Data.MIMETYPE + "='" + Note.CONTENT_ITEM_TYPE + "'", null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String note = cur.getString(1);
          if (!TextUtils.isEmpty(note)) {
            // Notes are cut to their first 40 characters, so a 55-character note keeps its first
            // 40; shorter notes are kept whole.
            int len = note.length();
            if (len >= 40) {
              len = 40;
            }
            notesByContact.put(cur.getLong(0), note.substring(0, len));
          }
        }
        cur.close();
      }
    }

    if (SearchEngine.sourceEnabled[7] && !syncedFlags[7]) {
      postalsByContact = new HashMap();
      // Postal addresses and emails have their own content URIs, so these queries need no MIME
      // type filter.
      Cursor cur = cr.query(StructuredPostal.CONTENT_URI, postalProjection, null, null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String postal = cur.getString(1);
          if (!TextUtils.isEmpty(postal)) {
            postalsByContact.put(cur.getLong(0), postal);
          }
        }
        cur.close();
      }
    }

    if (SearchEngine.sourceEnabled[8] && !syncedFlags[8]) {
      emailsByContact = new HashMap();
      Cursor cur = cr.query(Email.CONTENT_URI, emailProjection, null, null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String email = cur.getString(1);
          if (!TextUtils.isEmpty(email)) {
            emailsByContact.put(cur.getLong(0), email);
          }
        }
        cur.close();
      }
    }

    if (SearchEngine.sourceEnabled[9] && !syncedFlags[9]) {
      imsByContact = new HashMap();

      Cursor cur = cr.query(Data.CONTENT_URI,
          imProjection, Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "'", null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String im = cur.getString(2);
          if (!TextUtils.isEmpty(im)) {
            // A recognised protocol puts a short label and a space before the handle; any other
            // protocol leaves the bare handle.
            String prefix = "";
            switch (cur.getInt(1)) {
            case Im.PROTOCOL_AIM:
              prefix = "AIM ";
              break;

            case Im.PROTOCOL_MSN:
              prefix = "MSN ";
              break;

            case Im.PROTOCOL_YAHOO:
              prefix = "YAHOO ";
              break;

            case Im.PROTOCOL_SKYPE:
              prefix = "SKYPE ";
              break;

            case Im.PROTOCOL_QQ:
              prefix = "QQ ";
              break;

            case Im.PROTOCOL_GOOGLE_TALK:
              prefix = "GTalk ";
              break;

            case Im.PROTOCOL_ICQ:
              prefix = "ICQ ";
              break;

            case Im.PROTOCOL_JABBER:
              prefix = "JABBER ";
              break;

            case Im.PROTOCOL_NETMEETING:
              prefix = "NM ";
              break;
            }
            imsByContact.put(cur.getLong(0), prefix + im);
          }
        }
        cur.close();
      }
    }

    ResultRegistry registry = ResultRegistry.getInstance();
    // A map is null when its type was not fetched this time, and then that type adds nothing to
    // any contact.
    int len = contacts.size();
    for (int i = 0; i < len; i++) {
      Candidate contact = (Candidate) contacts.get(i);
      // only person entries carry contact details
      if (contact.kind == 0) {
        Long id = Long.valueOf(contact.id);
        if (organizationsByContact != null) {
          Organization org = (Organization) organizationsByContact.get(id);
          if (org != null) {
            if (!TextUtils.isEmpty(org.company)) {
              Suggestion info = new Suggestion();
              info.type = 3;
              info.text = org.company;
              registry.register(org.company, info);
              contact.addEntry(info);
            }

            if (!TextUtils.isEmpty(org.title)) {
              Suggestion info = new Suggestion();
              info.type = 4;
              info.text = org.title;
              registry.register(org.title, info);
              contact.addEntry(info);
            }
          }
        }

        if (nicknamesByContact != null) {
          String nick = (String) nicknamesByContact.get(id);
          if (nick != null) {
            Suggestion info = new Suggestion();
            info.type = 5;
            info.text = nick;
            registry.register(nick, info);
            contact.addEntry(info);
          }
        }

        if (namesByContact != null) {
          NameParts names = (NameParts) namesByContact.get(id);
          if (names != null) {
            // Both name orders are offered, except any that equals the display name. Family name
            // Kim and given name Jo give "Kim Jo" and "Jo Kim", and for a contact displayed as "Jo
            // Kim" only "Kim Jo" is added.
            String name0 = names.familyName + " " + names.givenName;
            String name1 = names.givenName + " " + names.familyName;

            if (!contact.text.equals(name0)) {
              Suggestion info = new Suggestion();
              info.type = 6;
              info.text = name0;
              registry.register(name0, info);
              contact.addEntry(info);
            }

            if (!contact.text.equals(name1)) {
              Suggestion info = new Suggestion();
              info.type = 6;
              info.text = name1;
              registry.register(name1, info);
              contact.addEntry(info);
            }
          }
        }

        if (notesByContact != null) {
          String note = (String) notesByContact.get(id);
          if (note != null) {
            Suggestion info = new Suggestion();
            info.type = 10;
            info.text = note;
            registry.register(note, info);
            contact.addEntry(info);
          }
        }

        if (postalsByContact != null) {
          String postal = (String) postalsByContact.get(id);
          if (postal != null) {
            Suggestion info = new Suggestion();
            info.type = 7;
            info.text = postal;
            registry.register(postal, info);
            contact.addEntry(info);
          }
        }

        if (emailsByContact != null) {
          String email = (String) emailsByContact.get(id);
          if (email != null) {
            Suggestion info = new Suggestion();
            info.type = 8;
            info.text = email;
            registry.register(email, info);
            contact.addEntry(info);
          }
        }

        if (imsByContact != null) {
          String im = (String) imsByContact.get(id);
          if (im != null) {
            Suggestion info = new Suggestion();
            info.type = 9;
            info.text = im;
            registry.register(im, info);
            contact.addEntry(info);
          }
        }

        // phone locations, skipping consecutive duplicates
        if (SearchEngine.sourceEnabled[2]
            && !syncedFlags[2]) {
          int phoneNumberCount = contact.items.size();
          if (phoneNumberCount > 0) {
            String locationText = "";
            for (int k = 0; k < phoneNumberCount; k++) {
              ListEntry e = (ListEntry) contact.items.get(k);
              String location = e.location;

              // A location is added only when it is non-empty and differs from the last one added,
              // so locations A, A, empty, B give suggestions A and B.
              if (location.length() == 0 || location.equals(locationText)) {
                continue;
              } else {
                locationText = location;
              }

              Suggestion info = new Suggestion();
              info.type = 2;
              info.text = locationText;
              registry.register(locationText, info);
              contact.addEntry(info);
            }
          }
        }
      }
    }

    // Every enabled type from 2 up is marked as loaded, and company and title are marked together
    // because they share one query. Disabled types stay unloaded, so enabling one later makes
    // needsDetails true.
    for (int i = 2; i < syncedFlags.length; i++) {
      if (SearchEngine.sourceEnabled[i]) {
        syncedFlags[i] = true;
      }
    }
    if (SearchEngine.sourceEnabled[3]
        || SearchEngine.sourceEnabled[4]) {
      syncedFlags[3] = true;
      syncedFlags[4] = true;
    }
  }

  /**
   * True when some enabled detail type from 2 up is still unloaded, meaning loadDetails has work
   * left.
   */
  public static boolean needsDetails() {
    for (int i = 2; i < syncedFlags.length; i++) {
      if (SearchEngine.sourceEnabled[i] && !syncedFlags[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlinks each of the contact's numbers from numbersById and contactsByNumber, then drops the
   * contact; an unknown id changes nothing.
   */
  public final void removeContact(Long id) {
    Candidate contact = (Candidate) contactsById.get(id);
    if (contact != null) {
      int phoneNumberCount = contact.items.size();
      for (int i = 0; i < phoneNumberCount; i++) {
        ListEntry entry = (ListEntry) contact.items.get(i);
        numbersById.remove(Long.valueOf(entry.id));
        contactsByNumber.remove(entry.title);
      }

      contacts.remove(contact);
      contactsById.remove(id);
    }
  }

  /**
   * Reconciles phone entries with the provider by the same snapshot-and-strike scheme as sync,
   * keeping contactsByNumber keyed by each entry's current stripped number.
   */
  private void syncPhoneNumbers(Context context) {
    ContentResolver cr = context.getContentResolver();
    HashSet ids = new HashSet(numbersById.keySet());

    Cursor cursor = cr.query(Phone.CONTENT_URI, phoneProjection, null, null, null);
    if (cursor != null) {
      while (cursor.moveToNext()) {
        Long id = cursor.getLong(0);
        String number = stripNumber(cursor.getString(1));
        
        // An empty number counts as seen, so an existing entry with that id is kept unchanged
        // rather than deleted.
        if (TextUtils.isEmpty(number)) {
          ids.remove(id);
          continue;
        }

       if (ids.contains(id)) {
          // is not new phone numbers

          ListEntry entry = (ListEntry) numbersById.get(id);
          // The contact is moved to the new key before the entry's title changes, because the old
          // title is the only key that finds it.
          if (!TextUtils.equals(number, entry.title)) {
            Candidate contact = (Candidate) contactsByNumber.get(entry.title);
            if (contact != null) {
              contactsByNumber.remove(entry.title);
              contactsByNumber.put(number, contact);
            }
            entry.title = number;
          }

          ids.remove(id);
        } else { // new phone numbers
          ListEntry e = new ListEntry();
          e.id = id;
          e.title = number;

          long contactId = cursor.getLong(2);
          if (cursor.getInt(3) == 0) {
            e.primary = false;
          } else {
            e.primary = true;
          }

          // attach the number to its contact
          Candidate contact = (Candidate) contactsById.get(contactId);
          if (contact != null) {
            // As in load, a primary number goes to the front of the contact's list.
            if (e.primary) {
              contact.items.add(0, e);
            } else {
              contact.items.add(e);
            }
          }

          numbersById.put(id, e);
          contactsByNumber.put(e.title, contact);
        }
      }
      cursor.close();
    } else {
      // With no cursor the snapshot is emptied, so this pass deletes no number.
      ids.clear();
    }

    // Leftover ids are numbers the provider no longer returns. The owning contact is found through
    // the entry's title in contactsByNumber before that key is removed.
    Iterator keys = ids.iterator();
    while (keys.hasNext()) {
      Long id = (Long) keys.next();
      ListEntry entry = (ListEntry) numbersById.get(id);

      Candidate contact = entry != null ? (Candidate) contactsByNumber.get(entry.title) : null;
      if (contact != null && entry != null) {
        contact.items.remove(entry);
      }
      if (entry != null) {
        contactsByNumber.remove(entry.title);
      }
      numbersById.remove(id);
    }

    phoneNumbersChanged = false;
  }
  
  /**
   * Removes every hyphen and every space, so "555-12 34" becomes "5551234". Each search restarts
   * at the point of deletion, so runs of the same character are removed completely.
   */
  public static String stripNumber(String number) {
	  StringBuffer s = new StringBuffer(number);
	  int i = 0;
	  int k = 0;

	  while ((i = s.indexOf("-", i)) != -1) {
		  s.delete(i, i + 1);
	  }
	  
	  while ((k = s.indexOf(" ", k)) != -1) {
		  s.delete(k, k + 1);
	  }

	  return s.toString();
  }

  /**
   * Sets each contact's frequency to its number of calls within the window, summed over all its
   * numbers.
   */
  public final void updateCallCounts(Context context) {
	  // only count calls from the last 24 weeks
	  final long period = (long)1000 * 3600 * 24 * 7 * 24;
	  long now = System.currentTimeMillis();
	  try {
		  ContentResolver res = context.getContentResolver();
		  // The selection closes the parenthesis that the provider puts around it, so the query
		  // becomes date > ? followed by GROUP BY number, giving one row per number with its call
		  // count.
		  Cursor cur = res.query(CallLog.Calls.CONTENT_URI,
				  callCountProjection, "date > ?) GROUP BY (number ",
				  new String[] { Long.toString(now - period) },
				  "date DESC");
		  if(cur != null){
			    Iterator ita = contacts.iterator();
			    while(ita.hasNext()){
			    	Candidate candidate = (Candidate) ita.next();
			    	// Frequencies are reset only after a cursor is obtained, so a failed query
			    	// leaves the old counts in place.
			    	candidate.frequency = 0; //clear all
			    }
			    
			    while(cur.moveToNext()){
			        // Call-log numbers must match a stripped key of contactsByNumber exactly; rows
			        // with no matching contact are ignored.
			        Candidate contact = (Candidate) contactsByNumber.get(cur.getString(1));
			        if(contact != null){
		        		contact.frequency += cur.getInt(2);
			        }
			    }
			    cur.close();
		  }
	  } catch (Exception err) {
	  }
	  
	  // Set even when the query threw, because the catch above swallows every exception.
	  callLogLoaded = true;
  }
}
