/*
 * Stores and queries contacts in the Contacts table through one instance made when the class
 * loads. Queries run through the content resolver at DataProvider.CONTACT_URI and match the
 * contact type by its enum ordinal. saveContacts writes straight to the writable database in one
 * transaction and then notifies that URI. replaceContacts calls deleteContactsOfType and then
 * saveContacts to swap one type's rows for a new list.
 */
package com.garraren.core.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Contact;
import com.garraren.core.model.Contact.ContactType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ContactORM
{
    private static final String TAG = "Spool" + ContactORM.class.getSimpleName();

    private static ContactORM sORM = new ContactORM();

    public static ContactORM getInstance()
    {
        return sORM;
    }

    /**
     * Reads every row into a map keyed by getHashKey, and when two rows share a key the later row
     * wins.
     */
    public ConcurrentHashMap<String, Contact> getContactMap()
    {
        ConcurrentHashMap<String, Contact> contactsMap =
                new ConcurrentHashMap<String, Contact>();

        Cursor c = getContacts();

        Contact contact;
        // An empty table leaves the map empty rather than null.
        if(c.moveToFirst())
        {
            while(!c.isAfterLast())
            {
                contact = new Contact(c);
                contactsMap.put(contact.getHashKey(), contact);
                c.moveToNext();
            }
        }
        c.close();

        return contactsMap;
    }

    public Contact getContact(ContactType type, String id)
    {
        Contact contact = null;

        Uri uri = DataProvider.CONTACT_URI;
        String selection = ContactColumns.TYPE + "=? AND " + ContactColumns.CONTACT_ID + "=?";
        // The type is matched by its ordinal, so reordering the ContactType constants would stop
        // stored rows from matching. A null id becomes the text "null".
        String[] selectionArgs = new String[] { String.valueOf(type.ordinal()), String.valueOf(id) };
        Cursor c = CoreApp.getInstance().getContentResolver().query(
                uri, null, selection, selectionArgs, null);

        // Only the first matching row is used, and null means there was no match.
        if(c.moveToFirst())
            contact = new Contact(c);
        c.close();

        return contact;
    }

    public Cursor getContacts()
    {
        Uri uri = DataProvider.CONTACT_URI;
        return CoreApp.getInstance().getContentResolver().query(
                uri, null, null, null, null);
    }

    public Cursor getContactsOfType(ContactType type)
    {
        Uri uri = DataProvider.CONTACT_URI;
        // Only _ID is fetched, which is enough for counting as in hasContactsOfType.
        String[] projection = new String[] { ContactColumns._ID };
        String selection = ContactColumns.TYPE + "=?";
        String[] selectionArgs = new String[] { String.valueOf(type.ordinal()) };
        String sortOrder = null;
        return CoreApp.getInstance().getContentResolver().query(
                uri, projection, selection, selectionArgs, sortOrder);
    }

    public boolean hasContactsOfType(ContactType type)
    {
        Cursor c = getContactsOfType(type);
        boolean contactsExist = c.getCount() > 0;
        c.close();
        return contactsExist;
    }

    public Cursor getContactsWithNameLike(CharSequence constraint)
    {
        Uri uri = DataProvider.CONTACT_URI;
        String[] projection = null;
        String selection = ContactColumns.NAME + " LIKE ?";
        // Wrapping the text in % matches it anywhere in the name, so "an" finds "Dana". A % or _
        // inside the constraint also acts as a wildcard.
        String[] selectionArgs = new String[] { "%" + constraint + "%" };
        String sortOrder = ContactColumns.NAME + " ASC";
        return CoreApp.getInstance().getContentResolver().query(
                uri, projection, selection, selectionArgs, sortOrder);
    }

    public int replaceContacts(ContactType type, List<Contact> contacts)
    {
        // The delete runs first, so the list is saved into an emptied type, and the list is saved
        // as given whatever types it holds. The result is the net change, so 5 deleted and 3 added
        // gives -2.
        int deleted = deleteContactsOfType(type);
        int added = saveContacts(contacts);
        return added - deleted;
    }

    public int deleteContactsOfType(ContactType type)
    {
        Uri uri = DataProvider.CONTACT_URI;
        String selection = ContactColumns.TYPE + "=?";
        String[] selectionArgs = new String[] { String.valueOf(type.ordinal()) };
        return CoreApp.getInstance().getContentResolver().delete(
                uri, selection, selectionArgs);
    }

    public int saveContacts(List<Contact> contacts)
    {
        int numInserted = 0;

        SQLiteDatabase db = DataProvider.getInstance().getWritableDatabase();
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "Contacts");
        db.beginTransaction();

        try
        {
            ContentValues values;
            for (Contact contact : contacts)
            {
                values = ContactORM.putContactIntoContentValues(contact);
                // Insert-or-replace means a row that clashes with an existing key overwrites it,
                // and only positive row ids are counted.
                if(ih.replace(values) > 0)
                    numInserted++;
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            CoreApp.printStackTrace(e);
            // The rollback undoes the rows written so far, so none of them count as saved.
            numInserted = 0;
        }
        finally
        {
            ih.close();
            db.endTransaction();
            // Notifies observers even after a failure, because these writes bypass the content
            // resolver.
            DataProvider.getInstance().notifyChange(DataProvider.CONTACT_URI, null);
        }

        return numInserted;
    }

    private static ContentValues putContactIntoContentValues(Contact c)
    {
        ContentValues values = new ContentValues();
        // The type is stored as its ordinal, which matches the selections used by the queries.
        values.put(ContactColumns.TYPE, c.getType().ordinal());
        values.put(ContactColumns.CONTACT_ID, c.getId());
        values.put(ContactColumns.NAME, c.getName());
        return values;
    }
}
