package ch.elletia.ajoy.storage;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import ch.elletia.ajoy.storage.database.TableChat;
import ch.elletia.ajoy.storage.database.TableContact;
import ch.elletia.ajoy.storage.database.TableGroup;
import ch.elletia.ajoy.storage.database.TableMessage;
import ch.elletia.ajoy.storage.database.TableNumber;
import ch.elletia.ajoy.storage.database.TableOccupant;
import ch.elletia.ajoy.storage.database.TableSendStatus;
import ch.elletia.ajoy.utilities.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Access layer over the app's ContentResolver tables. Failures are logged and reported as null,
 * false, 0 or an empty list rather than thrown, except for parse and null-field errors noted
 * below. Every cursor is closed on each return path.
 */
public class DbStorage
{
    // log tag
    private static final String LOG_TAG = "DbStorage";

    // application context
    private final Context m_context;

    // members
    private final ContentResolver m_contentResolver;


    ////////////////////////////////////////////////////////////////////////////////////////////////////


    public DbStorage(Context context)
    {
        // init members
        m_context = context;
        // The context is kept for file lookups through StorageHelper and for the notification
        // service, and also supplies the resolver.
        m_contentResolver = context.getContentResolver();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // contact table


    /**
     * Get all contacts.
     * Numbers sorted ascending by contact.
     *
     * @param onlyJabber If true, just return contacts that use an existing Jabber number,
     *                   otherwise return all contacts.
     * @return List of contacts; empty list if no contact available.
     */
    public List<DbContact> getContactList(boolean onlyJabber)
    {
        List<DbContact> contactList = new ArrayList<>();

        // get entries from contact table and chat (private part)
        String[] projection = {
                TableContact.TABLE_NAME + "." + TableContact._ID,
                TableContact.TABLE_NAME + "." + TableContact.COLUMN_NAME,
                TableContact.TABLE_NAME + "." + TableContact.COLUMN_JABBER_NUM_ID,
                // the following 2 are necessary to put number fields in same query
                // => sort with respect to number unavailable
                TableNumber.TABLE_NAME + "." + TableNumber.COLUMN_NUMBER,
                TableChat.TABLE_NAME + "." + TableChat._ID + " AS chat_id"};
        String contactOrder = TableContact.TABLE_NAME + "." + TableContact._ID + " ASC";
        final Cursor cContact = m_contentResolver.query(TableContact.CONTENT_URI, projection, null, null, contactOrder);
        if (null == cContact)
        {
            Log.e(LOG_TAG, "getContactList failed with URI: " + TableContact.CONTENT_URI);
            return contactList;
        }

        // get column indices from contact
        int iCol_C_ContactId = cContact.getColumnIndex(TableContact._ID);
        int iCol_C_Name = cContact.getColumnIndex(TableContact.COLUMN_NAME);
        int iCol_C_JabNumId = cContact.getColumnIndex(TableContact.COLUMN_JABBER_NUM_ID);
        // The chat _ID is aliased to chat_id in the projection because the contact _ID shares the
        // same column name. Looking up the alias keeps the two apart. A contact without a chat
        // gives NULL here.
        int iCol_C_ChatId = cContact.getColumnIndex("chat_id");
        cContact.moveToFirst();

        // get entries from number table
        projection = new String[]{
                TableNumber._ID,
                TableNumber.COLUMN_CONTACT_ID,
                TableNumber.COLUMN_LABEL,
                TableNumber.COLUMN_NUMBER};
        String numberOrder = TableNumber.COLUMN_CONTACT_ID + " ASC";
        final Cursor cNumber = m_contentResolver.query(TableNumber.CONTENT_URI, projection, null, null, numberOrder);
        if (null == cNumber)
        {
            Log.e(LOG_TAG, "getContactList failed with URI: " + TableNumber.CONTENT_URI);
            cContact.close();
            return contactList;
        }

        // get column indices from number
        int iCol_N_NumberId = cNumber.getColumnIndex(TableNumber._ID);
        int iCol_N_ContactId = cNumber.getColumnIndex(TableNumber.COLUMN_CONTACT_ID);
        int iCol_N_Label = cNumber.getColumnIndex(TableNumber.COLUMN_LABEL);
        int iCol_N_Number = cNumber.getColumnIndex(TableNumber.COLUMN_NUMBER);
        // From here the contact cursor and the number cursor are walked in step, like a merge.
        // This only works because both are ordered by contact ID ascending: all numbers of the
        // current contact then form one run at the number cursor. If either ORDER BY changes,
        // numbers stop lining up and are silently left off their contacts. Empty cursors are fine,
        // since isAfterLast() is already true after moveToFirst() and neither loop runs.
        cNumber.moveToFirst();

        // create entries
        while (false == cContact.isAfterLast())
        {
            long contactId = cContact.getLong(iCol_C_ContactId);
            // A skipped contact must still consume its run of numbers. Otherwise the number cursor
            // would sit on this contact's ID, the next contact's inner loop would stop at once,
            // and that contact and all later ones would get no numbers.
            if ((true == onlyJabber) && (true == cContact.isNull(iCol_C_JabNumId)))
            {
                // just get contacts with existing Jabber number
                // => skip all numbers of this contact
                while ((false == cNumber.isAfterLast()) && (contactId == cNumber.getLong(iCol_N_ContactId)))
                    cNumber.moveToNext();
                cContact.moveToNext();
                continue;
            }

            // contact
            DbContact contact = new DbContact(contactId);
            contact.setName(cContact.getString(iCol_C_Name));
            // no foreign key, so may be null (and when compare to Long => NPE)
            contact.setJabberNumId(cContact.isNull(iCol_C_JabNumId) ? -1L : cContact.getInt(iCol_C_JabNumId));
            contact.setChatId(cContact.isNull(iCol_C_ChatId) ? -1L : cContact.getLong(iCol_C_ChatId));
            contactList.add(contact);

            // assign all numbers for this contact
            while ((false == cNumber.isAfterLast()) && (contactId == cNumber.getLong(iCol_N_ContactId)))
            {
                DbNumber number = new DbNumber(contactId);
                number.setNumberId(cNumber.getLong(iCol_N_NumberId));
                number.setLabel(cNumber.getString(iCol_N_Label));
                number.setNumber(cNumber.getString(iCol_N_Number));
                contact.getNumbers().add(number);

                // Only the number whose ID equals the stored Jabber number ID fills in the Jabber
                // number string. If none of the contact's numbers matches, the ID stays set but
                // the number string keeps its default.
                if (number.getNumberId() == contact.getJabberNumId())
                {
                    // add number to contact
                    contact.setJabberNumId(number.getNumberId());
                    contact.setJabberNumber(number.getNumber());
                }

                cNumber.moveToNext();
            } // while()

            cContact.moveToNext();
        } // while()

        // clean up
        cContact.close();
        cNumber.close();

        // sort contacts
        Collections.sort(contactList);

        return contactList;
    }


    /**
     * Get contact by ID.
     *
     * @param contactId   Item ID.
     * @param withNumbers If true, the numbers of the contact are added as well.
     * @return Contact object or null if not exists.
     */
    public DbContact getContact(long contactId, boolean withNumbers)
    {
        Cursor c;

        // get only contact table info
        String[] projection = {
                TableContact.TABLE_NAME + "." + TableContact._ID,
                TableContact.TABLE_NAME + "." + TableContact.COLUMN_NAME,
                TableContact.TABLE_NAME + "." + TableContact.COLUMN_JABBER_NUM_ID,
                // the following 2 are necessary to put number & chat fields in same query
                // => sort with respect to number unavailable
                TableNumber.TABLE_NAME + "." + TableNumber.COLUMN_NUMBER,
                TableChat.TABLE_NAME + "." + TableChat._ID + " AS chat_id"};
        Uri uri = ContentUris.withAppendedId(TableContact.CONTENT_URI, contactId);
        c = m_contentResolver.query(uri, projection, null, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getContact failed with URI: " + uri);
            return null; // error
        }

        if (false == c.moveToFirst())
        {
            c.close();
            return null;            // no entry in DB
        }

        // get column indices
        int iCol_ContactId = c.getColumnIndex(TableContact._ID);
        int iCol_Name = c.getColumnIndex(TableContact.COLUMN_NAME);
        int iCol_JabNumId = c.getColumnIndex(TableContact.COLUMN_JABBER_NUM_ID);
        int iCol_ChatId = c.getColumnIndex("chat_id");
        c.moveToFirst();

        // create entry for contact table
        DbContact contact = new DbContact();
        contact.setContactId(c.getLong(iCol_ContactId));
        contact.setName(c.getString(iCol_Name));
        contact.setJabberNumId(c.isNull(iCol_JabNumId) ? -1 : c.getInt(iCol_JabNumId));
        contact.setChatId(c.isNull(iCol_ChatId) ? -1 : c.getLong(iCol_ChatId));

        c.close(); // close the cursor

        if (true == withNumbers)
        {
            // add list of numbers
            uri = TableNumber.CONTENT_URI;
            projection = new String[]{
                    TableNumber._ID,
                    TableNumber.COLUMN_LABEL,
                    TableNumber.COLUMN_NUMBER};
            String selection = TableNumber.COLUMN_CONTACT_ID + "=" + contactId;
            String order = TableNumber.COLUMN_NUMBER + " ASC";
            c = m_contentResolver.query(uri, projection, selection, null, order);
            if (null == c)
            {
                Log.e(LOG_TAG, "getContact failed with URI: " + uri);
                // A failure of the number query discards the contact already read and returns
                // null, the same as a missing contact.
                return null; // error
            }

            // get column indeces
            int iCol_NumberId = c.getColumnIndex(TableNumber._ID);
            int iCol_Label = c.getColumnIndex(TableNumber.COLUMN_LABEL);
            int iCol_Number = c.getColumnIndex(TableNumber.COLUMN_NUMBER);
            c.moveToFirst();

            // create entries
            while (false == c.isAfterLast())
            {
                DbNumber number = new DbNumber(contactId);
                number.setNumberId(c.getLong(iCol_NumberId));
                number.setLabel(c.getString(iCol_Label));
                number.setNumber(c.getString(iCol_Number));
                contact.getNumbers().add(number);

                if (number.getNumberId() == contact.getJabberNumId())
                {
                    contact.setJabberNumId(number.getNumberId());
                    contact.setJabberNumber(number.getNumber());
                }

                c.moveToNext();
            }

            c.close(); // close the cursor
        } // if (true == withNumbers)

        return contact;
    }


    /**
     * Insert a contact.
     *
     * @param contact Contact.
     *                JabNumId must be -1 when inserted, since inserted numbers for a contact
     *                  need to know the contact ID.
     * @return True on success. ContactId of given object is set.
     */
    public boolean insertContact(DbContact contact)
    {
        ContentValues values = new ContentValues();
        values.put(TableContact.COLUMN_NAME, contact.getName());
        // foreign key may not be set to -1 => set to null
        values.put(TableContact.COLUMN_JABBER_NUM_ID, contact.getJabberNumId() < 0 ? null : contact.getJabberNumId());

        // insert into DB.
        Uri uri = m_contentResolver.insert(TableContact.CONTENT_URI, values);
        if ((null == uri) || (null == uri.getLastPathSegment()))
        {
            Log.e(LOG_TAG, "insertContact failed (fatal) for contact Name=" + contact.getName());
            return false;
        }
        // Long.parseLong throws NumberFormatException if the last path segment is not numeric. A
        // negative ID in the returned URI is treated as a failed insert and leaves the contact's
        // ID unchanged.
        long newId = Long.parseLong(uri.getLastPathSegment());

        // check success
        if (0 > newId)
        {
            Log.e(LOG_TAG, "insertContact failed for contact Name=" + contact.getName());
            return false;
        }

        // keep new ID
        contact.setContactId(newId);

        return true;
    }


    /**
     * Updates a contact.
     *
     * @param contact Contact.
     * @return True on success.
     */
    public boolean updateContact(DbContact contact)
    {
        // The update writes every column, so fields left unset on the object overwrite stored
        // values. A negative Jabber number ID is written as NULL. Zero affected rows, such as an
        // unknown contact ID, still returns true, since only a negative count is treated as
        // failure.
        Uri uri = ContentUris.withAppendedId(TableContact.CONTENT_URI, contact.getContactId());

        ContentValues values = new ContentValues();
        values.put(TableContact.COLUMN_NAME, contact.getName());
        // foreign key may not be set to -1 => set to null
        values.put(TableContact.COLUMN_JABBER_NUM_ID, contact.getJabberNumId() < 0 ? null : contact.getJabberNumId());

        // Update
        int rowsAffected = m_contentResolver.update(uri, values, null, null);

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "updateContact failed for contact ID=" + contact.getContactId() + " Name=" + contact.getName());
            return false;
        }

        return true;
    }


    /**
     * Deletes contact with all information from DB (numbers and chat...)
     *
     * @param contactId Contact ID.
     * @return True on success.
     */
    public boolean deleteContact(long contactId)
    {
        //////////
        // get chat for contact (if there is any)
        DbChat chat = getChatForContact(contactId);

        // get out-of-band file list
        List<String> outOfBandFiles = new ArrayList<>();
        // The chat's file list is read before the contact row is deleted, because the message rows
        // holding the file names go with the contact. If the contact has no chat, the list stays
        // empty and only the row delete happens. A list failure aborts before anything is deleted.
        if (null != chat)
        {
            outOfBandFiles = getOutOfBandFileListForChat(chat.getChatId());
            if (null == outOfBandFiles)
            {
                Log.e(LOG_TAG, "deleteContact failed for contact ID=" + contactId + " due to out-of-band file list failure");
                return false;
            }
        }

        //////////
        // delete from DB.
        //   messages will be deleted via foreign key constraints
        Uri uri = ContentUris.withAppendedId(TableContact.CONTENT_URI, contactId);
        // Deleting an ID that does not exist (0 rows) counts as failure, and any exception from
        // the provider is caught and reported as false.
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(uri, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteContact failed for contact ID=" + contactId + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteContact failed for contact ID=" + contactId);
            return false;
        }

        // DB transaction successful => delete all out-of-band files
        for (String file : outOfBandFiles)
            (new File(file)).delete();

        return true;
    }


    /**
     * Deletes all contacts with all information from DB (numbers and chat...)
     *
     * @return Amount of deleted entries or 0 on failure.
     */
    public int deleteAllContacts()
    {
        //////////
        // get out-of-band files
        List<String> outOfBandFiles = new ArrayList<>();

        // get all chats for private contacts (consequent deletion)
        List<Long> chatList = getPrivateChatList();
        // Only chats bound to a contact are collected, because only those go away with the
        // contacts. A returned 0 cannot be told apart from a run that deleted no rows because
        // there were none.
        if (null == chatList)
        {
            Log.e(LOG_TAG, "deleteAllContacts failed due to private chat list failure");
            return 0;
        }

        // get all out-of-band data for all chats individually (due to cascading deletion)
        for (long chatId : chatList)
        {
            List<String> chatOutOfBandFiles = getOutOfBandFileListForChat(chatId);
            if (null != chatOutOfBandFiles)
                outOfBandFiles.addAll(chatOutOfBandFiles);
            else
            {
                Log.e(LOG_TAG, "deleteAllContacts failed for chat ID=" + chatId + " due to out-of-band file list failure");
                return 0;
            }
        }

        //////////
        // delete all contacts (and therewith chat data) from DB
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(TableContact.CONTENT_URI, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteAllContacts failed fatal: " + e.getMessage());
            return 0;
        }

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "deleteAllContacts failed");
            return 0;
        }

        // DB transaction successful => delete all out-of-band files
        for (String file : outOfBandFiles)
            (new File(file)).delete();

        return rowsAffected;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // number table


    /**
     * Get all numbers of all contacts.
     * Content returned sorted ascending with respect to number.
     *
     * @return List of numbers; empty list if no number available.
     */
    public List<DbNumber> getNumberList()
    {
        List<DbNumber> numberList = new ArrayList<>();

        // get entries
        String[] projection = {
                TableNumber._ID,
                TableNumber.COLUMN_CONTACT_ID,
                TableNumber.COLUMN_LABEL,
                TableNumber.COLUMN_NUMBER};
        String order = TableNumber.COLUMN_NUMBER + " ASC";
        final Cursor c = m_contentResolver.query(TableNumber.CONTENT_URI, projection, null, null, order);
        if (null == c)
        {
            Log.e(LOG_TAG, "getNumberList failed with URI: " + TableNumber.CONTENT_URI);
            return numberList; // error
        }

        // get column indeces
        int iColNumberId = c.getColumnIndex(TableNumber._ID);
        int iColContactId = c.getColumnIndex(TableNumber.COLUMN_CONTACT_ID);
        int iColLabel = c.getColumnIndex(TableNumber.COLUMN_LABEL);
        int iColNumber = c.getColumnIndex(TableNumber.COLUMN_NUMBER);
        c.moveToFirst();

        // create entries
        while (false == c.isAfterLast())
        {
            DbNumber number = new DbNumber(c.getLong(iColContactId));
            number.setNumberId(c.getLong(iColNumberId));
            number.setLabel(c.getString(iColLabel));
            number.setNumber(c.getString(iColNumber));
            numberList.add(number);

            c.moveToNext();
        }

        // close the cursor
        c.close();

        return numberList;
    }


    /**
     * Gets a number.
     *
     * @param numberId Number ID.
     * @return Number object or null.
     */
    public DbNumber getNumber(long numberId)
    {
        // get entry
        Uri uri = ContentUris.withAppendedId(TableNumber.CONTENT_URI, numberId);
        final Cursor c = m_contentResolver.query(uri, null, null, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getNumber failed with URI: " + uri);
            return null; // error
        }

        // get column indeces
        int iColNumberId = c.getColumnIndex(TableNumber._ID);
        int iColContactId = c.getColumnIndex(TableNumber.COLUMN_CONTACT_ID);
        int iColLabel = c.getColumnIndex(TableNumber.COLUMN_LABEL);
        int iColNumber = c.getColumnIndex(TableNumber.COLUMN_NUMBER);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.i(LOG_TAG, "getNumber failed for number ID=" + numberId);
            return null;            // no entry with this ID in DB
        }

        // create entry
        DbNumber number = new DbNumber(c.getLong(iColContactId));
        number.setNumberId(c.getLong(iColNumberId));
        number.setLabel(c.getString(iColLabel));
        number.setNumber(c.getString(iColNumber));

        // close the cursor
        c.close();

        return number;
    }


    /**
     * Gets a number by searching for a specific number.
     *
     * @param number Number.
     * @return Number object or null.
     */
    public DbNumber getNumber(String number)
    {
        // query for this number (quotes escaped for the SQL string literal)
        String[] projection = {
                TableNumber._ID,
                TableNumber.COLUMN_CONTACT_ID,
                TableNumber.COLUMN_LABEL,
                TableNumber.COLUMN_NUMBER};
        // Single quotes are doubled so the value stays inside the SQL string literal. Example:
        // O'Neil becomes 'O''Neil'. String.valueOf turns a null argument into the text "null",
        // which is then searched for literally. Only the first matching row is returned.
        String selection = TableNumber.COLUMN_NUMBER + "='" + String.valueOf(number).replace("'", "''") + "'";
        final Cursor c = m_contentResolver.query(TableNumber.CONTENT_URI, projection, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getNumber failed with URI: " + TableNumber.CONTENT_URI);
            return null; // error
        }

        // get column indeces
        int iColNumberId = c.getColumnIndex(TableNumber._ID);
        int iColContactId = c.getColumnIndex(TableNumber.COLUMN_CONTACT_ID);
        int iColLabel = c.getColumnIndex(TableNumber.COLUMN_LABEL);
        int iColNumber = c.getColumnIndex(TableNumber.COLUMN_NUMBER);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.d(LOG_TAG, "Number " + number + " not found in database");
            return null;            // not found
        }

        // create entrys
        DbNumber dbNumber = new DbNumber(c.getLong(iColContactId));
        dbNumber.setNumberId(c.getLong(iColNumberId));
        dbNumber.setLabel(c.getString(iColLabel));
        dbNumber.setNumber(c.getString(iColNumber));

        // close the cursor
        c.close();

        return dbNumber;
    }


    /**
     * Insert a number.
     *
     * @param number Number object
     * @return True on success
     */
    public boolean insertNumber(DbNumber number)
    {
        ContentValues values = new ContentValues();
        values.put(TableNumber.COLUMN_CONTACT_ID, number.getContactId());
        values.put(TableNumber.COLUMN_LABEL, number.getLabel());
        values.put(TableNumber.COLUMN_NUMBER, number.getNumber());

        // insert into DB.
        Uri uri = m_contentResolver.insert(TableNumber.CONTENT_URI, values);
        if ((null == uri) || (null == uri.getLastPathSegment()))
        {
            Log.e(LOG_TAG, "insertNumber failed (fatal) for number No=" + number.getNumber());
            return false;
        }
        long newId = Long.parseLong(uri.getLastPathSegment());

        // check success
        if (0 > newId)
        {
            Log.e(LOG_TAG, "insertNumber failed for number No=" + number.getNumber());
            return false;
        }

        // remember new ID
        number.setNumberId(newId);

        return true;
    }


    /**
     * Update a number.
     *
     * @param number Number object.
     * @return True on success.
     */
    public boolean updateNumber(DbNumber number)
    {
        Uri uri = ContentUris.withAppendedId(TableNumber.CONTENT_URI, number.getNumberId());

        ContentValues values = new ContentValues();
        values.put(TableNumber.COLUMN_CONTACT_ID, number.getContactId());
        values.put(TableNumber.COLUMN_LABEL, number.getLabel());
        values.put(TableNumber.COLUMN_NUMBER, number.getNumber());

        // Update
        int rowsAffected = m_contentResolver.update(uri, values, null, null);

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "updateNumber failed for number ID=" + number.getNumberId() + " No=" + number.getNumber());
            return false;
        }

        return true;
    }


    /**
     * Delete a number.
     *
     * @param numberId Number ID.
     * @return True on success.
     */
    public boolean deleteNumber(long numberId)
    {
        // delete from DB.
        Uri uri = ContentUris.withAppendedId(TableNumber.CONTENT_URI, numberId);
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(uri, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteNumber failed for number ID=" + numberId + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteNumber failed for number ID=" + numberId);
            return false;
        }

        return true;
    }


    /**
     * Delete all numbers from contact.
     *
     * @param contactId Contact ID.
     * @return Amount of deleted rows on success. (Contact ID is valid.)
     */
    public int deleteAllNumbers(long contactId)
    {
        // delete from DB.
        String selection = TableNumber.COLUMN_CONTACT_ID + "=" + contactId;
        // A contact without numbers deletes 0 rows and returns 0, the same as a failure.
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(TableNumber.CONTENT_URI, selection, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteAllNumbers failed for contact=" + contactId + " fatal: " + e.getMessage());
            return 0;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteAllNumbers failed for contact=" + contactId);
            return 0;
        }

        return rowsAffected;
    }


    /**
     * Delete all numbers from all contacts.
     *
     * @return Amount of deleted rows on success.
     */
    public int deleteAllNumbers()
    {
        int rowsAffected;

        // delete from DB.
        try
        {
            // An empty number table also returns 0, indistinguishable from a failure.
            rowsAffected = m_contentResolver.delete(TableNumber.CONTENT_URI, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteAllNumbers failed fatal: " + e.getMessage());
            return 0;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteAllNumbers failed");
            return 0;
        }

        return rowsAffected;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // group table


    /**
     * Gets a group.
     *
     * @param groupId Group ID.
     * @return Group object or null.
     */
    public DbGroup getGroup(long groupId)
    {
        // get entry
        Uri uri = ContentUris.withAppendedId(TableGroup.CONTENT_URI, groupId);
        final Cursor c = m_contentResolver.query(uri, null, null, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getGroup failed with URI: " + uri);
            return null; // error
        }

        // get column indices
        int iColGroupId = c.getColumnIndex(TableGroup._ID);
        int iColTimeCreated = c.getColumnIndex(TableGroup.COLUMN_TIME_CREATED);
        int iColCreator = c.getColumnIndex(TableGroup.COLUMN_CREATOR);
        int iColName = c.getColumnIndex(TableGroup.COLUMN_NAME);
        int iColKey = c.getColumnIndex(TableGroup.COLUMN_KEY);
        int iColImage = c.getColumnIndex(TableGroup.COLUMN_IMAGE);

        int iColPushMode = c.getColumnIndex(TableGroup.COLUMN_PUSH_MODE);
        int iColPushUntil = c.getColumnIndex(TableGroup.COLUMN_PUSH_UNTIL);
        int iColPushMute = c.getColumnIndex(TableGroup.COLUMN_PUSH_MUTE);
        int iColPushCustom = c.getColumnIndex(TableGroup.COLUMN_PUSH_CUSTOM);
        int iColSound = c.getColumnIndex(TableGroup.COLUMN_SOUND);
        int iColLight = c.getColumnIndex(TableGroup.COLUMN_LIGHT);
        int iColVibration = c.getColumnIndex(TableGroup.COLUMN_VIBRATION);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.i(LOG_TAG, "getGroup failed for group ID=" + groupId);
            return null;            // no entry with this ID in DB
        }

        // create entry
        DbGroup group = new DbGroup();

        group.setGroupId(c.getLong(iColGroupId));
        // Times are stored as epoch milliseconds. NULL stays a null Date rather than becoming
        // epoch zero.
        group.setTimeCreated(c.isNull(iColTimeCreated) ? null : new Date(c.getLong(iColTimeCreated)));
        group.setCreator(c.isNull(iColCreator) ? null : c.getString(iColCreator));
        group.setName(c.getString(iColName));
        group.setKey(c.getString(iColKey));
        group.setImage(c.isNull(iColImage) ? null : c.getString(iColImage));

        // The stored integer is mapped back through PushModeType.getType. Mute and custom are
        // stored as 0/1 and read back with any non-zero value as true.
        group.setPushMode(DbGroup.PushModeType.getType(c.getInt(iColPushMode)));
        group.setPushUntil(c.isNull(iColPushUntil) ? null : new Date(c.getLong(iColPushUntil)));
        group.setPushMute(0 != c.getInt(iColPushMute));
        group.setPushCustom(0 != c.getInt(iColPushCustom));
        group.setSound(c.isNull(iColSound) ? null : c.getString(iColSound));
        // NULL light or vibration becomes -1, and insert and update write -1 back as NULL, so the
        // value round-trips.
        group.setLight(c.isNull(iColLight) ? -1 : c.getInt(iColLight));
        group.setVibration(c.isNull(iColVibration) ? -1 : c.getInt(iColVibration));

        // close the cursor
        c.close();

        return group;
    }


    /**
     * Gets a group by search for a group key.
     *
     * @param groupKey Group key.
     * @return Group object or null.
     */
    public DbGroup getGroupForKey(String groupKey)
    {
        // quotes escaped for the SQL string literal
        final String selection = TableGroup.COLUMN_KEY + "='" + String.valueOf(groupKey).replace("'", "''") + "'";
        // Same quoting as in getNumber(String). A null key searches for the literal text "null".
        // If several groups share a key, only the first row is used.
        final Cursor c = m_contentResolver.query(TableGroup.CONTENT_URI, null, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getGroupForKey failed with URI: " + TableGroup.CONTENT_URI);
            return null; // error
        }

        // get column indices
        int iColGroupId = c.getColumnIndex(TableGroup._ID);
        int iColTimeCreated = c.getColumnIndex(TableGroup.COLUMN_TIME_CREATED);
        int iColCreator = c.getColumnIndex(TableGroup.COLUMN_CREATOR);
        int iColName = c.getColumnIndex(TableGroup.COLUMN_NAME);
        int iColKey = c.getColumnIndex(TableGroup.COLUMN_KEY);
        int iColImage = c.getColumnIndex(TableGroup.COLUMN_IMAGE);

        int iColPushMode = c.getColumnIndex(TableGroup.COLUMN_PUSH_MODE);
        int iColPushUntil = c.getColumnIndex(TableGroup.COLUMN_PUSH_UNTIL);
        int iColPushMute = c.getColumnIndex(TableGroup.COLUMN_PUSH_MUTE);
        int iColPushCustom = c.getColumnIndex(TableGroup.COLUMN_PUSH_CUSTOM);
        int iColSound = c.getColumnIndex(TableGroup.COLUMN_SOUND);
        int iColLight = c.getColumnIndex(TableGroup.COLUMN_LIGHT);
        int iColVibration = c.getColumnIndex(TableGroup.COLUMN_VIBRATION);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.d(LOG_TAG, "Group for key " + groupKey + " not found");
            return null;
        }

        // create entry
        DbGroup group = new DbGroup();

        group.setGroupId(c.getLong(iColGroupId));
        group.setTimeCreated(c.isNull(iColTimeCreated) ? null : new Date(c.getLong(iColTimeCreated)));
        group.setCreator(c.isNull(iColCreator) ? null : c.getString(iColCreator));
        group.setName(c.getString(iColName));
        group.setKey(c.getString(iColKey));
        group.setImage(c.isNull(iColImage) ? null : c.getString(iColImage));

        group.setPushMode(DbGroup.PushModeType.getType(c.getInt(iColPushMode)));
        group.setPushUntil(c.isNull(iColPushUntil) ? null : new Date(c.getLong(iColPushUntil)));
        group.setPushMute(0 != c.getInt(iColPushMute));
        group.setPushCustom(0 != c.getInt(iColPushCustom));
        group.setSound(c.isNull(iColSound) ? null : c.getString(iColSound));
        group.setLight(c.isNull(iColLight) ? -1 : c.getInt(iColLight));
        group.setVibration(c.isNull(iColVibration) ? -1 : c.getInt(iColVibration));

        // close the cursor
        c.close();

        return group;
    }


    /**
     * Insert a group.
     *
     * @param group Group object.
     * @return True on success.
     */
    public boolean insertGroup(DbGroup group)
    {
        ContentValues values = new ContentValues();
        // A null Date is stored as NULL. A non-null one is stored as getTime() milliseconds.
        // getPushMode() must not be null, since its value is read without a check.
        values.put(TableGroup.COLUMN_TIME_CREATED, group.getTimeCreated() == null ? null : group.getTimeCreated().getTime());
        values.put(TableGroup.COLUMN_CREATOR, group.getCreator());
        values.put(TableGroup.COLUMN_NAME, group.getName());
        values.put(TableGroup.COLUMN_KEY, group.getKey());
        values.put(TableGroup.COLUMN_IMAGE, group.getImage());

        values.put(TableGroup.COLUMN_PUSH_MODE, group.getPushMode().getValue());
        values.put(TableGroup.COLUMN_PUSH_UNTIL, group.getPushUntil() == null ? null : group.getPushUntil().getTime());
        values.put(TableGroup.COLUMN_PUSH_MUTE, group.getPushMute() ? 1 : 0);
        values.put(TableGroup.COLUMN_PUSH_CUSTOM, group.getPushCustom() ? 1 : 0);
        values.put(TableGroup.COLUMN_SOUND, group.getSound());
        values.put(TableGroup.COLUMN_LIGHT, group.getLight() == -1 ? null : group.getLight());
        values.put(TableGroup.COLUMN_VIBRATION, group.getVibration() == -1 ? null : group.getVibration());

        // Insert
        Uri uri = m_contentResolver.insert(TableGroup.CONTENT_URI, values);
        if ((null == uri) || (null == uri.getLastPathSegment()))
        {
            Log.e(LOG_TAG, "insertGroup failed (fatal)");
            return false;
        }
        long newId = Long.parseLong(uri.getLastPathSegment());

        // check success
        if (0 > newId)
        {
            Log.e(LOG_TAG, "insertGroup failed");
            return false;
        }

        // store new ID
        group.setGroupId(newId);

        return true;
    }


    /**
     * Updates a group.
     *
     * @param group Group object.
     * @return True on success.
     */
    public boolean updateGroup(DbGroup group)
    {
        Uri uri = ContentUris.withAppendedId(TableGroup.CONTENT_URI, group.getGroupId());

        ContentValues values = new ContentValues();
        // Full overwrite of all columns, with the same NULL and -1 mapping as insertGroup. Zero
        // matched rows still returns true.
        values.put(TableGroup.COLUMN_TIME_CREATED, group.getTimeCreated() == null ? null : group.getTimeCreated().getTime());
        values.put(TableGroup.COLUMN_CREATOR, group.getCreator());
        values.put(TableGroup.COLUMN_NAME, group.getName());
        values.put(TableGroup.COLUMN_KEY, group.getKey());
        values.put(TableGroup.COLUMN_IMAGE, group.getImage());

        values.put(TableGroup.COLUMN_PUSH_MODE, group.getPushMode().getValue());
        values.put(TableGroup.COLUMN_PUSH_UNTIL, group.getPushUntil() == null ? null : group.getPushUntil().getTime());
        values.put(TableGroup.COLUMN_PUSH_MUTE, group.getPushMute() ? 1 : 0);
        values.put(TableGroup.COLUMN_PUSH_CUSTOM, group.getPushCustom() ? 1 : 0);
        values.put(TableGroup.COLUMN_SOUND, group.getSound());
        values.put(TableGroup.COLUMN_LIGHT, group.getLight() == -1 ? null : group.getLight());
        values.put(TableGroup.COLUMN_VIBRATION, group.getVibration() == -1 ? null : group.getVibration());

        // Update
        int rowsAffected = m_contentResolver.update(uri, values, null, null);

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "updateGroup failed");
            return false;
        }

        return true;
    }


    /**
     * Deletes group with all information from DB (occupants, default user and chat...)
     *
     * @param groupId Group ID.
     * @return True on success.
     */
    public boolean deleteGroup(long groupId)
    {
        int rowsAffected;

        //////////
        // get group object
        DbGroup group = getGroup(groupId);
        // The group is read first because its image name and key (the notification channel ID) are
        // needed after the row is gone. An unknown group ID fails here, before any delete.
        if (null == group)
        {
            Log.e(LOG_TAG, "deleteGroup failed for group ID=" + groupId + " due to invalid ID");
            return false;
        }

        // get chat for group (if there is any)
        DbChat chat = getChatForGroup(groupId);

        // get out-of-band file list
        List<String> outOfBandFiles = new ArrayList<>();
        if (null != chat)
        {
            // An empty chat file list and a group without a chat both lead to no file deletions.
            // Null means the query failed and aborts before any row is touched.
            outOfBandFiles = getOutOfBandFileListForChat(chat.getChatId());
            if (null == outOfBandFiles)
            {
                Log.e(LOG_TAG, "deleteGroup failed for group ID=" + groupId + " due to out-of-band file list failure");
                return false;
            }
        }

        //////////
        // delete group (and all related data) from DB.
        Uri uri = ContentUris.withAppendedId(TableGroup.CONTENT_URI, groupId);
        try
        {
            rowsAffected = m_contentResolver.delete(uri, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteGroup failed for group ID=" + groupId + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteGroup failed for group ID=" + groupId);
            return false;
        }

        //////////
        // delete group image file on storage
        final String fileName = group.getImage();
        if (null != fileName)
        {
            // The stored image value is a bare file name, resolved against the group file
            // location. A null result skips the delete. File delete results are not checked.
            final File imageFile = StorageHelper.getGroupFile(m_context, fileName);
            if (null != imageFile)
                imageFile.delete();
        }

        // DB transaction successful => delete out-of-band files
        for (String file : outOfBandFiles)
            (new File(file)).delete();

        // delete notification channel for this group
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Notification channels exist only from API 26 (Android O), so older devices skip this
            // step.
            NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager)
            {
                // The group key is the ID of the group's notification channel, so the channel goes
                // with the group.
                notificationManager.deleteNotificationChannel(group.getKey());
            }
        }

        return true;
    }


    /**
     * Deletes all groups with all information from DB (occupants, default user and chat...)
     *
     * @return Amount of deleted entries or 0.
     */
    public int deleteAllGroups()
    {
        //////////
        // get group keys and group images
        List<String> groupKeys = getGroupsKeyList();
        // Both helpers return an empty list when their query fails. A lookup failure then just
        // skips image and channel cleanup, while a chat list failure below aborts the whole call.
        // They run before the delete for the same reason as the file list.
        List<String> groupImages = getGroupsImageList();

        //////////
        // get all group chats
        List<String> outOfBandFiles = new ArrayList<>();
        List<Long> chatList = getGroupChatList();
        if (null == chatList)
        {
            Log.e(LOG_TAG, "deleteAllGroups failed due to group chat list failure");
            return 0;
        }

        // get all out-of-band data for all chats individually (due to cascading deletion)
        for (long chatId : chatList)
        {
            List<String> chatOutOfBandFiles = getOutOfBandFileListForChat(chatId);
            if (null != chatOutOfBandFiles)
                outOfBandFiles.addAll(chatOutOfBandFiles);
            else
            {
                Log.e(LOG_TAG, "deleteAllGroups failed for chat ID=" + chatId + " due to out-of-band file list failure");
                return 0;
            }
        }

        //////////
        // delete all groups (and therewith chat data) from DB
        int rowsAffected;
        try
        {
            // Zero deleted rows is accepted, unlike the single-group delete. It returns 0, the
            // same value as a failure.
            rowsAffected = m_contentResolver.delete(TableGroup.CONTENT_URI, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteAllGroups failed fatal: " + e.getMessage());
            return 0;
        }

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "deleteAllGroups failed");
            return 0;
        }

        // DB transaction successful => delete all group images files
        for (String file : groupImages)
        {
            // Image names were read before the rows were deleted. They are resolved to files only
            // now that the delete has succeeded.
            File currImage = StorageHelper.getGroupFile(m_context, file);
            if (null != currImage)
                currImage.delete();
        }

        // DB transaction successful => delete all out-of-band files
        for (String file : outOfBandFiles)
            (new File(file)).delete();

        // delete notification channels of all groups
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager)
            {
                // A failed key lookup gave an empty list, so no channel is deleted in that case.
                for (String groupKey : groupKeys)
                    notificationManager.deleteNotificationChannel(groupKey);
            }
        }

        return rowsAffected;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // occupant table


    /**
     * Gets list of occupants for given group.
     *
     * @param groupId Group ID.
     * @return List of occupants; empty list if no occupant available.
     */
    public List<DbOccupant> getOccupantList(long groupId)
    {
        List<DbOccupant> occupantList = new ArrayList<>();

        // get entries
        String selection = TableOccupant.COLUMN_GROUP_ID + "=" + groupId;
        // The group ID is a long concatenated into the selection, so no quoting is needed. An
        // unknown group gives an empty list, just as a failed query does.
        final Cursor c = m_contentResolver.query(TableOccupant.CONTENT_URI, null, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getOccupantList failed with URI: " + TableOccupant.CONTENT_URI);
            return occupantList; // error
        }

        // get column indices
        int iColOccupantId = c.getColumnIndex(TableOccupant._ID);
        int iColGroupId = c.getColumnIndex(TableOccupant.COLUMN_GROUP_ID);
        int iColUser = c.getColumnIndex(TableOccupant.COLUMN_USER);
        int iColIsAdmin = c.getColumnIndex(TableOccupant.COLUMN_IS_ADMIN);
        c.moveToFirst();

        // create entries
        while (false == c.isAfterLast())
        {
            // An is-admin value of any non-zero integer reads as true. Insert and update store it
            // as 1 or 0.
            DbOccupant occupant = new DbOccupant();
            occupant.setOccupantId(c.getLong(iColOccupantId));
            occupant.setGroupId(c.getLong(iColGroupId));
            occupant.setUser(c.getString(iColUser));
            occupant.setIsAdmin(0 != c.getInt(iColIsAdmin));
            occupantList.add(occupant);

            c.moveToNext();
        }

        // close the cursor
        c.close();

        return occupantList;
    }


    /**
     * Gets an occupant.
     *
     * @param occupantId Occupant ID.
     * @return Occupant object or null.
     */
    public DbOccupant getOccupant(long occupantId)
    {
        // get entry
        Uri uri = ContentUris.withAppendedId(TableOccupant.CONTENT_URI, occupantId);
        final Cursor c = m_contentResolver.query(uri, null, null, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getOccupant failed with URI: " + uri);
            return null; // error
        }

        // get column indices
        int iColOccupantId = c.getColumnIndex(TableOccupant._ID);
        int iColGroupId = c.getColumnIndex(TableOccupant.COLUMN_GROUP_ID);
        int iColUser = c.getColumnIndex(TableOccupant.COLUMN_USER);
        int iColIsAdmin = c.getColumnIndex(TableOccupant.COLUMN_IS_ADMIN);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.i(LOG_TAG, "getOccupant failed for occupant ID=" + occupantId);
            return null;            // no entry with this ID in DB
        }

        // create entry
        DbOccupant occupant = new DbOccupant();
        occupant.setOccupantId(c.getLong(iColOccupantId));
        occupant.setGroupId(c.getLong(iColGroupId));
        occupant.setUser(c.getString(iColUser));
        occupant.setIsAdmin(0 != c.getInt(iColIsAdmin));

        // close the cursor
        c.close();

        return occupant;
    }


    /**
     * Insert an occupant.
     *
     * @param occupant Occupant object.
     * @return True on success.
     */
    public boolean insertOccupant(DbOccupant occupant)
    {
        // An occupant without a group ID (-1) or without a user is rejected before any DB access,
        // and nothing is logged.
        if ((-1 == occupant.getGroupId()) || (null == occupant.getUser()))
            return false;

        ContentValues values = new ContentValues();
        values.put(TableOccupant.COLUMN_GROUP_ID, occupant.getGroupId());
        values.put(TableOccupant.COLUMN_USER, occupant.getUser());
        values.put(TableOccupant.COLUMN_IS_ADMIN, occupant.getIsAdmin() ? 1 : 0);

        // Insert
        Uri uri = m_contentResolver.insert(TableOccupant.CONTENT_URI, values);
        if ((null == uri) || (null == uri.getLastPathSegment()))
        {
            Log.e(LOG_TAG, "insertOccupant failed (fatal)");
            return false;
        }
        long newId = Long.parseLong(uri.getLastPathSegment());

        // check success
        if (0 > newId)
        {
            Log.e(LOG_TAG, "insertOccupant failed");
            return false;
        }

        // store new ID
        occupant.setOccupantId(newId);

        return true;
    }


    /**
     * Updates an occupant.
     *
     * @param occupant Occupant object.
     * @return True on success.
     */
    public boolean updateOccupant(DbOccupant occupant)
    {
        // All columns are overwritten. Zero matched rows still returns true.
        Uri uri = ContentUris.withAppendedId(TableOccupant.CONTENT_URI, occupant.getOccupantId());

        ContentValues values = new ContentValues();
        values.put(TableOccupant.COLUMN_GROUP_ID, occupant.getGroupId());
        values.put(TableOccupant.COLUMN_USER, occupant.getUser());
        values.put(TableOccupant.COLUMN_IS_ADMIN, occupant.getIsAdmin() ? 1 : 0);

        // Update
        int rowsAffected = m_contentResolver.update(uri, values, null, null);

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "updateOccupant failed");
            return false;
        }

        return true;
    }


    /**
     * Deletes occupant.
     *
     * @param occupantId Occupant ID.
     * @return True on success.
     */
    public boolean deleteOccupant(long occupantId)
    {
        // delete from DB.
        Uri uri = ContentUris.withAppendedId(TableOccupant.CONTENT_URI, occupantId);
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(uri, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteOccupant failed for occupant ID=" + occupantId + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteOccupant failed for occupant ID=" + occupantId);
            return false;
        }

        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // chat table


    /**
     * Gets a chat.
     *
     * @param chatId Chat ID.
     * @return Chat object or null.
     */
    public DbChat getChat(long chatId)
    {
        Uri uri;
        Cursor c;

        // get chat
        uri = ContentUris.withAppendedId(TableChat.CONTENT_URI, chatId);
        String[] projection = {
                TableChat.TABLE_NAME + "." + TableChat._ID,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_CONTACT_ID,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_GROUP_ID,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_TIME_CREATED,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_TIME_MODIFIED,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_NEW_MSG_COUNT,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_LAST_MSG_ID,
                // contact name
                TableContact.TABLE_NAME + "." + TableContact.COLUMN_NAME,
                // last message fields
                TableMessage.TABLE_NAME + "." + TableMessage.COLUMN_CONTENT_TYPE,
                TableMessage.TABLE_NAME + "." + TableMessage.COLUMN_TEXT};
        c = m_contentResolver.query(uri, projection, null, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getChat failed with URI: " + uri);
            return null; // error
        }

        // get column indices
        int iColChatId = c.getColumnIndex(TableChat._ID);
        int iColContactId = c.getColumnIndex(TableChat.COLUMN_CONTACT_ID);
        int iColGroupId = c.getColumnIndex(TableChat.COLUMN_GROUP_ID);
        int iColTimeCreated = c.getColumnIndex(TableChat.COLUMN_TIME_CREATED);
        int iColTimeModified = c.getColumnIndex(TableChat.COLUMN_TIME_MODIFIED);
        int iColNewMsgCount = c.getColumnIndex(TableChat.COLUMN_NEW_MSG_COUNT);
        int iColLastMsgId = c.getColumnIndex(TableChat.COLUMN_LAST_MSG_ID);
        int iColContactName = c.getColumnIndex(TableContact.COLUMN_NAME);
        int iColLastMsgContent = c.getColumnIndex(TableMessage.COLUMN_CONTENT_TYPE);
        int iColLastMsgText = c.getColumnIndex(TableMessage.COLUMN_TEXT);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.i(LOG_TAG, "getChat failed for chat ID=" + chatId);
            return null;            // no entry with this ID in DB
        }

        // create entry
        DbChat chat = new DbChat();

        // 1st row => chat object
        chat.setChatId(c.getLong(iColChatId));
        // no foreign key, so may be null (and when compare to Long => NPE)
        chat.setContactId(c.isNull(iColContactId) ? -1 : c.getLong(iColContactId));
        // Contact and group IDs are nullable. NULL becomes -1, the value insertChat and updateChat
        // map back to NULL.
        chat.setGroupId(c.isNull(iColGroupId) ? -1 : c.getLong(iColGroupId));
        chat.setContactName(c.getString(iColContactName));
        // Created and modified times are read without a NULL check.
        chat.setTimeCreated(new Date(c.getLong(iColTimeCreated)));
        chat.setTimeModified(new Date(c.getLong(iColTimeModified)));
        chat.setNewMsgCount(c.getInt(iColNewMsgCount));
        chat.setLastMsgId(c.isNull(iColLastMsgId) ? -1 : c.getLong(iColLastMsgId));
        chat.setLastMsgContent(DbMessage.ContentType.getType(c.getInt(iColLastMsgContent)));
        // A chat without a last message gets an empty string, not null. getMessage keeps a NULL
        // text as null instead.
        chat.setLastMsgText(c.isNull(iColLastMsgText) ? "" : c.getString(iColLastMsgText));

        c.close(); // close the cursor

        return chat;
    }


    /**
     * Gets a chat with respect to a contact.
     *
     * @param contactId Contact ID.
     * @return Chat object or null.
     */
    public DbChat getChatForContact(long contactId)
    {
        // The column is qualified with the chat table name because the chat query joins tables
        // that may share column names. If several chats match, only the first row is used.
        final String selection = TableChat.TABLE_NAME + "." + TableChat.COLUMN_CONTACT_ID + "=" + contactId;
        return getChatForSelection(selection);
    }


    /**
     * Gets a chat with respect to a group.
     *
     * @param groupId Group ID.
     * @return Chat object or null.
     */
    public DbChat getChatForGroup(long groupId)
    {
        final String selection = TableChat.TABLE_NAME + "." + TableChat.COLUMN_GROUP_ID + "=" + groupId;
        return getChatForSelection(selection);
    }


    /**
     * Get list of private chats
     *
     * @return List of chat IDs. Empty if no contacts respectively null on error.
     */
    public List<Long> getPrivateChatList()
    {
        List<Long> chatList = new ArrayList<>();

        // get list
        final String[] projection = {TableChat.TABLE_NAME + "." + TableChat._ID};
        // A chat counts as private exactly when its contact ID is set. Null means the query
        // failed, which callers treat as abort. An empty list just means there are no such chats.
        final String selection = TableChat.TABLE_NAME + "." + TableChat.COLUMN_CONTACT_ID + " IS NOT NULL";
        Cursor c = m_contentResolver.query(TableChat.CONTENT_URI, projection, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getPrivateChatList failed");
            return null;
            // error
        }

        // get column indices
        int iColChatId = c.getColumnIndex(TableChat._ID);
        c.moveToFirst();

        while (false == c.isAfterLast())
        {
            // get entry
            chatList.add(c.getLong(iColChatId));

            // next chat
            c.moveToNext();
        }

        // close the cursor
        c.close();

        return chatList;
    }


    /**
     * Get list of group chats
     *
     * @return List of chat IDs. Empty if no groups respectively null on error.
     */
    public List<Long> getGroupChatList()
    {
        List<Long> chatList = new ArrayList<>();

        // get list
        final String[] projection = {TableChat.TABLE_NAME + "." + TableChat._ID};
        // A chat counts as a group chat exactly when its group ID is set.
        final String selection = TableChat.TABLE_NAME + "." + TableChat.COLUMN_GROUP_ID + " IS NOT NULL";
        Cursor c = m_contentResolver.query(TableChat.CONTENT_URI, projection, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getGroupChatList failed");
            return null;
            // error
        }

        // get column indices
        int iColChatId = c.getColumnIndex(TableChat._ID);
        c.moveToFirst();

        while (false == c.isAfterLast())
        {
            // get entry
            chatList.add(c.getLong(iColChatId));

            // next chat
            c.moveToNext();
        }

        // close the cursor
        c.close();

        return chatList;
    }


    /**
     * Insert a chat - Either contactId or groupId must be set.
     *
     * @param chat Chat object
     * @return True on success.
     */
    public boolean insertChat(DbChat chat)
    {
        ContentValues values = new ContentValues();
        // -1 means unset and is stored as NULL. Created and modified times must be non-null, since
        // getTime() is called on them without a check.
        values.put(TableChat.COLUMN_CONTACT_ID, chat.getContactId() == -1L ? null : chat.getContactId()); // no foreign key, so may be null
        values.put(TableChat.COLUMN_GROUP_ID, chat.getGroupId() == -1L ? null : chat.getGroupId()); // no foreign key, so may be null
        values.put(TableChat.COLUMN_TIME_CREATED, chat.getTimeCreated().getTime());
        values.put(TableChat.COLUMN_TIME_MODIFIED, chat.getTimeModified().getTime());
        values.put(TableChat.COLUMN_NEW_MSG_COUNT, chat.getNewMsgCount());
        // no foreign key, so may be null (and when compare to Long => NPE)
        values.put(TableChat.COLUMN_LAST_MSG_ID, chat.getLastMsgId() != -1L ? chat.getLastMsgId() : null);

        // Insert
        Uri uri = m_contentResolver.insert(TableChat.CONTENT_URI, values);
        if ((null == uri) || (null == uri.getLastPathSegment()))
        {
            // error
            Log.e(LOG_TAG, "insertChat failed (fatal)");
            return false;
        }
        long newId = Long.parseLong(uri.getLastPathSegment());

        // check if succeeds
        if (0 > newId)
        {
            Log.e(LOG_TAG, "insertChat failed");
            return false;
        }

        // store new ID
        chat.setChatId(newId);

        return true;
    }


    /**
     * Update chat.
     *
     * @param chat Chat object.
     * @return True on success.
     */
    public boolean updateChat(DbChat chat)
    {
        Uri uri = ContentUris.withAppendedId(TableChat.CONTENT_URI, chat.getChatId());

        ContentValues values = new ContentValues();
        // Full overwrite of all columns with the same -1 to NULL mapping as insertChat. Zero
        // matched rows still returns true.
        values.put(TableChat.COLUMN_CONTACT_ID, chat.getContactId() == -1L ? null : chat.getContactId());
        values.put(TableChat.COLUMN_GROUP_ID, chat.getGroupId() == -1L ? null : chat.getGroupId());
        values.put(TableChat.COLUMN_TIME_CREATED, chat.getTimeCreated().getTime());
        values.put(TableChat.COLUMN_TIME_MODIFIED, chat.getTimeModified().getTime());
        values.put(TableChat.COLUMN_NEW_MSG_COUNT, chat.getNewMsgCount());
        values.put(TableChat.COLUMN_LAST_MSG_ID, chat.getLastMsgId() == -1L ? null : chat.getLastMsgId());

        // Update
        int rowsAffected = m_contentResolver.update(uri, values, null, null);

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "updateChat failed");
            return false;
        }

        return true;
    }


    /**
     * Deletes chat with all information from DB (messages, send stati...)
     *
     * @param chatId Chat ID.
     * @return True on success.
     */
    public boolean deleteChat(long chatId)
    {
        //////////
        // get out-of-band data
        List<String> outOfBandFiles = getOutOfBandFileListForChat(chatId);
        // The file list is read before the delete, since the chat's message rows hold the file
        // names. Files go only after the delete removed a row.
        if (null == outOfBandFiles)
        {
            Log.e(LOG_TAG, "deleteChat failed for chat ID=" + chatId + " due to out-of-band file list failure");
            return false;
        }

        //////////
        // delete from DB.
        //   assigned messages will be deleted via foreign key constraints
        Uri uri = ContentUris.withAppendedId(TableChat.CONTENT_URI, chatId);
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(uri, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteChat failed for chat ID=" + chatId + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteChat failed for chat ID=" + chatId);
            return false;
        }

        // DB transaction successful => delete out-of-band files
        for (String file : outOfBandFiles)
            (new File(file)).delete();

        return true;
    }


    /**
     * Deletes all chats with all information from DB (messages, send stati... including out-of-band data)
     *
     * @return Amount of deleted entries or 0 on failure.
     */
    public int deleteAllChats()
    {
        //////////
        // delete all chat entries (therewith coherent data via cascading deletion)
        int rowsAffected;
        // Nothing is listed beforehand. After the rows are gone, the entire out-of-band store is
        // cleared through StorageHelper.
        try
        {
            rowsAffected = m_contentResolver.delete(TableChat.CONTENT_URI, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteAllChats failed fatal: " + e.getMessage());
            return 0;
        }

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "deleteAllChats failed");
            return 0;
        }

        //////////
        // delete all out-of-band data
        StorageHelper.deleteAllOutOfBandFiles(m_context);

        return rowsAffected;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // message table


    /**
     * Get a specific message.
     *
     * @param messageId Message ID
     * @return Message object or null if not exists.
     */
    public DbMessage getMessage(long messageId)
    {
        Uri uri;
        Cursor c;

        // get message
        uri = ContentUris.withAppendedId(TableMessage.CONTENT_URI, messageId);
        c = m_contentResolver.query(uri, null, null, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getMessage failed with URI: " + uri);
            return null; // error
        }

        // get column indeces
        int iColId = c.getColumnIndex(TableMessage._ID);
        int iColChatId = c.getColumnIndex(TableMessage.COLUMN_CHAT_ID);
        int iColTime = c.getColumnIndex(TableMessage.COLUMN_TIME);
        int iColVersion = c.getColumnIndex(TableMessage.COLUMN_VERSION);
        int iColContentType = c.getColumnIndex(TableMessage.COLUMN_CONTENT_TYPE);
        int iColStatus = c.getColumnIndex(TableMessage.COLUMN_STATUS);
        int iColOutbound = c.getColumnIndex(TableMessage.COLUMN_OUTBOUND);
        int iColOutOfBandFile = c.getColumnIndex(TableMessage.COLUMN_OUTOFBAND_FILE);
        int iColText = c.getColumnIndex(TableMessage.COLUMN_TEXT);
        int iColContentData = c.getColumnIndex(TableMessage.COLUMN_CONTENT_DATA);
        int iColThumbnailData = c.getColumnIndex(TableMessage.COLUMN_THUMBNAIL_DATA);
        int iColFromUser = c.getColumnIndex(TableMessage.COLUMN_FROM_USER);
        int iColCountDelivered = c.getColumnIndex(TableMessage.COLUMN_COUNT_DELIVERED);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.i(LOG_TAG, "getMessage failed for message ID=" + messageId);
            return null;            // no entry with this ID in DB
        }

        // create entry
        // 1st row => message object
        DbMessage dbMessage = new DbMessage(c.getLong(iColChatId));
        dbMessage.setMsgId(c.getLong(iColId));
        dbMessage.setTime(new Date(c.getLong(iColTime)));
        dbMessage.setVersion(c.getInt(iColVersion));
        dbMessage.setContentType(DbMessage.ContentType.getType(c.getInt(iColContentType)));
        dbMessage.setStatus(DbMessage.Status.getType(c.getInt(iColStatus)));
        dbMessage.setOutbound(0 != c.getInt(iColOutbound));
        dbMessage.setOutOfBandFile(c.isNull(iColOutOfBandFile) ? null : c.getString(iColOutOfBandFile));
        dbMessage.setText(c.isNull(iColText) ? null : c.getString(iColText));
        dbMessage.setContentData(c.isNull(iColContentData) ? null : c.getBlob(iColContentData));
        dbMessage.setThumbnailData(c.isNull(iColThumbnailData) ? null : c.getBlob(iColThumbnailData));
        dbMessage.setFromUser(c.isNull(iColFromUser) ? null : c.getString(iColFromUser));
        // NULL becomes -1, which insert and update store back as NULL.
        dbMessage.setCountDelivered(c.isNull(iColCountDelivered) ? -1 : c.getInt(iColCountDelivered));

        c.close(); // close the cursor

        return dbMessage;
    }


    /**
     * Gets last message ID for a specific chat.
     *
     * @param chatId Chat ID.
     * @return Last message ID or 0 if chat empty or on failure.
     */
    public long getLastMessageId(long chatId)
    {
        // query highest ID
        final String[] projection = {"MAX(" + TableMessage._ID + ")"};
        final String selection = TableMessage.COLUMN_CHAT_ID + "=" + chatId;
        final Cursor cursor = m_contentResolver.query(TableMessage.CONTENT_URI, projection, selection, null, null);
        if (null == cursor)
        {
            Log.e(LOG_TAG, "getLastMessageId failed with URI: " + TableMessage.CONTENT_URI);
            return 0;
        }

        // get single message ID (check count - just for debugging)
        long id = 0;
        // An aggregate without GROUP BY always yields exactly one row, even for an empty chat, so
        // this check does not tell empty apart from non-empty.
        if (1 == cursor.getCount())
        {
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }

        // close the cursor
        cursor.close();

        return id;
    }


    /**
     * Gets overall count of messages in a single chat.
     * Only considers messages of given type.
     *
     * @param chatId Chat ID.
     * @param type   Content type of the messages to count.
     * @return Count of messages or 0 on failure.
     */
    public int getMessageCount(long chatId, DbMessage.ContentType type)
    {
        // query message count
        final String[] projection = {"COUNT(" + TableMessage._ID + ")"};
        // The content type goes into the selection as its integer value. The chat ID is a numeric
        // long, so neither part needs quoting.
        final String selection = TableMessage.COLUMN_CHAT_ID + "=" + chatId + " AND " + TableMessage.COLUMN_CONTENT_TYPE + "=" + type.getValue();
        final Cursor cursor = m_contentResolver.query(TableMessage.CONTENT_URI, projection, selection, null, null);
        if (null == cursor)
        {
            Log.e(LOG_TAG, "getMessageCount failed with URI: " + TableMessage.CONTENT_URI);
            return 0;
        }

        // get single count (check count - just for debugging)
        int cnt = 0;
        if (1 == cursor.getCount())
        {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
        }

        // close the cursor
        cursor.close();

        return cnt;
    }


    /**
     * Insert new message.
     * Note:
     *  ChatId must be valid!
     *  In case of outOfBandFile set, it is assumed that the content was already saved on the device.
     *
     * @param message Message object.
     * @return True on success. Message ID of given object is set.
     */
    public boolean insertMessage(DbMessage message)
    {
        // Besides a valid chat ID, the time, content type and status must be non-null, since they
        // are dereferenced without a check. A count-delivered value of -1 is stored as NULL.
        long messageId;

        // check validity of chat ID
        if (-1 == message.getChatId())
            return false;

        ContentValues values = new ContentValues();
        values.put(TableMessage.COLUMN_CHAT_ID, message.getChatId());
        values.put(TableMessage.COLUMN_TIME, message.getTime().getTime());
        values.put(TableMessage.COLUMN_VERSION, message.getVersion());
        values.put(TableMessage.COLUMN_CONTENT_TYPE, message.getContentType().getValue());
        values.put(TableMessage.COLUMN_STATUS, message.getStatus().getValue());
        values.put(TableMessage.COLUMN_OUTBOUND, message.isOutbound() ? 1 : 0);
        values.put(TableMessage.COLUMN_OUTOFBAND_FILE, message.getOutOfBandFile());
        values.put(TableMessage.COLUMN_TEXT, message.getText());
        values.put(TableMessage.COLUMN_CONTENT_DATA, message.getContentData());
        values.put(TableMessage.COLUMN_THUMBNAIL_DATA, message.getThumbnailData());
        values.put(TableMessage.COLUMN_FROM_USER, message.getFromUser());
        values.put(TableMessage.COLUMN_COUNT_DELIVERED, message.getCountDelivered() == -1 ? null : message.getCountDelivered());

        // insert into DB.
        Uri uri = m_contentResolver.insert(TableMessage.CONTENT_URI, values);
        if ((null == uri) || (null == uri.getLastPathSegment()))
        {
            // error
            Log.e(LOG_TAG, "insertMessage failed (fatal)");
            return false;
        }
        // Parsing throws NumberFormatException on a non-numeric segment. Any ID of 0 or above
        // counts as success and is written back to the message.
        messageId = Long.parseLong(uri.getLastPathSegment());

        // check success
        if (0 <= messageId)
        {
            // update message object
            message.setMsgId(messageId);

            return true;
        }
        // else

        Log.e(LOG_TAG, "insertMessage failed");

        return false;
    }


    /**
     * Update message.
     *
     * @param message Message object.
     * @return True on success.
     */
    public boolean updateMessage(DbMessage message)
    {
        // All columns are overwritten, including the blobs. Zero matched rows still returns true.
        Uri uri = ContentUris.withAppendedId(TableMessage.CONTENT_URI, message.getMsgId());

        ContentValues values = new ContentValues();
        values.put(TableMessage.COLUMN_CHAT_ID, message.getChatId());
        values.put(TableMessage.COLUMN_TIME, message.getTime().getTime());
        values.put(TableMessage.COLUMN_VERSION, message.getVersion());
        values.put(TableMessage.COLUMN_CONTENT_TYPE, message.getContentType().getValue());
        values.put(TableMessage.COLUMN_STATUS, message.getStatus().getValue());
        values.put(TableMessage.COLUMN_OUTBOUND, message.isOutbound() ? 1 : 0);
        values.put(TableMessage.COLUMN_OUTOFBAND_FILE, message.getOutOfBandFile());
        values.put(TableMessage.COLUMN_TEXT, message.getText());
        values.put(TableMessage.COLUMN_CONTENT_DATA, message.getContentData());
        values.put(TableMessage.COLUMN_THUMBNAIL_DATA, message.getThumbnailData());
        values.put(TableMessage.COLUMN_FROM_USER, message.getFromUser());
        values.put(TableMessage.COLUMN_COUNT_DELIVERED, message.getCountDelivered() == -1 ? null : message.getCountDelivered());

        // Update
        int rowsAffected = m_contentResolver.update(uri, values, null, null);

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "updateMessage failed");
            return false;
        }

        return true;
    }


    /**
     * Delete message.
     *
     * @param messageId Message ID.
     * @return True on success.
     */
    public boolean deleteMessage(long messageId)
    {
        //////////
        // load message (out-of-band data)
        DbMessage message = getMessage(messageId);
        // The message is loaded first because its out-of-band file name is needed after the row is
        // deleted. A missing message fails here, before any delete.
        if (null == message)
        {
            Log.e(LOG_TAG, "deleteMessage failed for message ID=" + messageId + ". Message does not exist.");
            return false;
        }

        //////////
        // delete from DB.
        Uri uri = ContentUris.withAppendedId(TableMessage.CONTENT_URI, messageId);
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(uri, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteMessage failed for message ID=" + messageId + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteMessage failed for message ID=" + messageId);
            return false;
        }

        // DB transaction successful => delete out-of-band file
        if (null != message.getOutOfBandFile())
        {
            // The file is resolved and deleted only after the row delete succeeded. A null result
            // from StorageHelper skips it.
            final File outOfBandFile = StorageHelper.getOutOfBandFile(m_context, message.getOutOfBandFile());
            if (null != outOfBandFile)
                outOfBandFile.delete();
        }

        return true;
    }


    /**
     * Deletes all messages of a chat but last given count of messages and corresponding send stati.
     *
     * @param chatId         Chat ID.
     * @param maxMessageNums Maximum amount of messages to keep.
     * @return True on success.
     */
    public boolean deleteMessages(long chatId, long maxMessageNums)
    {
        // subquery to find message of chat ID, order them descending last X IDs
        final String selection =
                TableMessage.COLUMN_CHAT_ID + "=" + chatId +
                        " AND " + TableMessage._ID +
                        " NOT IN (SELECT " + TableMessage._ID + " FROM " +
                        TableMessage.TABLE_NAME + " WHERE " + TableMessage.COLUMN_CHAT_ID + "=" + chatId +
                        " ORDER BY " + TableMessage._ID + " DESC LIMIT " + maxMessageNums + ")";

        // Overload trap: this is the count-based variant only when the second argument is a long.
        // A call like deleteMessages(chatId, 100) picks the int overload and deletes by age in
        // days instead, so callers must pass 100L here. The subquery keeps the maxMessageNums
        // highest message IDs of the chat, so "last" means by ID, not by time. Example: IDs 1..10
        // with maxMessageNums 3 keeps 8, 9 and 10 and deletes 1..7. A value of 0 makes the
        // subquery empty and deletes every message of the chat. A negative value means no limit in
        // SQLite, so nothing is deleted.
        return deleteMessages(selection);
    }


    /**
     * Deletes all messages of a chat and corresponding send stati older than given amount of days.
     *
     * @param chatId  Chat ID.
     * @param maxDays Amount of days to keep messages.
     * @return True on success.
     */
    public boolean deleteMessages(long chatId, int maxDays)
    {
        // Cut-off is now minus maxDays whole days, in epoch milliseconds. The 1000L forces long
        // arithmetic, so large day counts do not overflow int. Example: maxDays 7 gives 7 *
        // 86,400,000 = 604,800,000 ms before now. Rows whose time is strictly less than that are
        // removed. maxDays 0 removes everything older than this instant.
        Date now = new Date();
        long delMsgTime = now.getTime() - maxDays * 1000L/*ms*/ * 60/*sec*/ * 60/*min*/ * 24/*h*/;
        Date delMsgDate = new Date(delMsgTime);

        final String selection =
                TableMessage.COLUMN_CHAT_ID + "=" + chatId +
                        " AND " + TableMessage.COLUMN_TIME + " < " + delMsgDate.getTime();

        // Builds only the time condition. File cleanup and the row delete happen in the shared
        // helper.
        return deleteMessages(selection);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // send status table


    /**
     * Gets all send status for the given message.
     *
     * @param messageId Message ID.
     * @return List - Empty list if messageId not valid.
     */
    public List<DbSendStatus> getSendStatusList(long messageId)
    {
        List<DbSendStatus> sendStatusList = new ArrayList<>();

        // get all send stati of the message
        String selection = TableSendStatus.COLUMN_MESSAGE_ID + "=" + messageId;
        // Passing a null projection returns all columns of the send status table. An unknown
        // message ID gives an empty list, just as a failed query does.
        final Cursor c = m_contentResolver.query(TableSendStatus.CONTENT_URI, null, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getSendStatusList failed with URI: " + TableSendStatus.CONTENT_URI);
            return sendStatusList; // error
        }

        // get column indeces
        int iColSendStatusId = c.getColumnIndex(TableSendStatus._ID);
        int iColMessageId = c.getColumnIndex(TableSendStatus.COLUMN_MESSAGE_ID);
        int iColToUser = c.getColumnIndex(TableSendStatus.COLUMN_TO_USER);
        int iColStatus = c.getColumnIndex(TableSendStatus.COLUMN_STATUS);
        int iColTime = c.getColumnIndex(TableSendStatus.COLUMN_TIME);

        c.moveToFirst();

        // create entries
        while (false == c.isAfterLast())
        {
            DbSendStatus sendStatus = new DbSendStatus();
            sendStatus.setSendStatusId(c.getLong(iColSendStatusId));
            sendStatus.setMessageId(c.getLong(iColMessageId));
            sendStatus.setToUser(c.getString(iColToUser));
            sendStatus.setStatus(DbMessage.Status.getType(c.getInt(iColStatus)));
            sendStatus.setTime(new Date(c.getLong(iColTime)));

            sendStatusList.add(sendStatus);

            c.moveToNext();
        }

        // close the cursor
        c.close();

        return sendStatusList;
    }


    /**
     * Get the count of send stati set for a message representing so far how often a message was already sent.
     *
     * @param messageId Message ID.
     * @return Counter.
     */
    public int getSendStatusCount(long messageId)
    {
        // query for specific message ID
        final String[] projection = {"COUNT(" + TableSendStatus._ID + ")"};
        final String selection = TableSendStatus.COLUMN_MESSAGE_ID + "=" + messageId;
        final Cursor cursor = m_contentResolver.query(TableSendStatus.CONTENT_URI, projection, selection, null, null);
        if (null == cursor)
        {
            Log.e(LOG_TAG, "getSendStatusCount failed with URI: " + TableSendStatus.CONTENT_URI);
            return 0;
        }

        // get single count (check count - just for debugging)
        int cnt = 0;
        // COUNT without GROUP BY yields one row, 0 when the message has no send status.
        if (1 == cursor.getCount())
        {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
        }

        // close the cursor
        cursor.close();

        return cnt;
    }


    /**
     * Gets specific send status for message and user.
     *
     * @param messageId Message ID.
     * @param toUser    User.
     * @return Send status object or null.
     */
    public DbSendStatus getSendStatus(long messageId, String toUser)
    {
        // get send status (quotes escaped for the SQL string literal)
        String selection = TableSendStatus.COLUMN_MESSAGE_ID + "=" + messageId +
                " AND " + TableSendStatus.COLUMN_TO_USER + "='" + String.valueOf(toUser).replace("'", "''") + "'";
        // The user name is quoted with doubled single quotes. A null user is searched for as the
        // literal text "null".
        final Cursor c = m_contentResolver.query(TableSendStatus.CONTENT_URI, null, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getSendStatus failed with URI: " + TableSendStatus.CONTENT_URI);
            return null; // error
        }

        // get column indeces
        int iColSendStatusId = c.getColumnIndex(TableSendStatus._ID);
        int iColMessageId = c.getColumnIndex(TableSendStatus.COLUMN_MESSAGE_ID);
        int iColToUser = c.getColumnIndex(TableSendStatus.COLUMN_TO_USER);
        int iColStatus = c.getColumnIndex(TableSendStatus.COLUMN_STATUS);
        int iColTime = c.getColumnIndex(TableSendStatus.COLUMN_TIME);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            // Not finding a row is an expected outcome here, so it is logged at debug level and
            // null is returned.
            Log.d(LOG_TAG, "SendStatus not found for message ID=" + messageId + " and user=" + toUser + " - OK in case of private message in group chat.");
            return null;            // not found
        }

        // create entry
        DbSendStatus sendStatus = new DbSendStatus();
        sendStatus.setSendStatusId(c.getLong(iColSendStatusId));
        sendStatus.setMessageId(c.getLong(iColMessageId));
        sendStatus.setToUser(c.getString(iColToUser));
        sendStatus.setStatus(DbMessage.Status.getType(c.getInt(iColStatus)));
        sendStatus.setTime(new Date(c.getLong(iColTime)));

        // close the cursor
        c.close();

        return sendStatus;
    }


    /**
     * Gets specific send status for send status ID.
     *
     * @param sendStatusId Send status ID.
     * @return Send status object or null.
     */
    public DbSendStatus getSendStatus(long sendStatusId)
    {
        // get send status
        Uri uri = ContentUris.withAppendedId(TableSendStatus.CONTENT_URI, sendStatusId);
        final Cursor c = m_contentResolver.query(uri, null, null, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getSendStatus failed with URI: " + uri);
            return null; // error
        }

        // get column indeces
        int iColSendStatusId = c.getColumnIndex(TableSendStatus._ID);
        int iColMessageId = c.getColumnIndex(TableSendStatus.COLUMN_MESSAGE_ID);
        int iColToUser = c.getColumnIndex(TableSendStatus.COLUMN_TO_USER);
        int iColStatus = c.getColumnIndex(TableSendStatus.COLUMN_STATUS);
        int iColTime = c.getColumnIndex(TableSendStatus.COLUMN_TIME);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.i(LOG_TAG, "getSendStatus failed for send status ID=" + sendStatusId);
            return null;            // no entry with this ID in DB
        }

        // create entry
        DbSendStatus sendStatus = new DbSendStatus();
        sendStatus.setSendStatusId(c.getLong(iColSendStatusId));
        sendStatus.setMessageId(c.getLong(iColMessageId));
        sendStatus.setToUser(c.getString(iColToUser));
        sendStatus.setStatus(DbMessage.Status.getType(c.getInt(iColStatus)));
        sendStatus.setTime(new Date(c.getLong(iColTime)));

        // close the cursor
        c.close();

        return sendStatus;
    }


    /**
     * Insert a send status.
     * (Message's ID and to user must be valid!)
     *
     * @param sendStatus Send status object.
     * @return True on success.
     */
    public boolean insertSendStatus(DbSendStatus sendStatus)
    {
        // Rejected before any DB access and without logging: an unset message ID, a missing user,
        // or an UNDEFINED status.
        if ((-1 == sendStatus.getMessageId()) ||
                (null == sendStatus.getToUser()) ||
                (DbMessage.Status.UNDEFINED == sendStatus.getStatus()))
        {
            // missing data or invalid values set
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(TableSendStatus.COLUMN_MESSAGE_ID, sendStatus.getMessageId());
        values.put(TableSendStatus.COLUMN_TO_USER, sendStatus.getToUser());
        values.put(TableSendStatus.COLUMN_STATUS, sendStatus.getStatus().getValue());
        // The time must be non-null, since getTime() is called without a check.
        values.put(TableSendStatus.COLUMN_TIME, sendStatus.getTime().getTime());

        // Insert
        Uri uri = m_contentResolver.insert(TableSendStatus.CONTENT_URI, values);
        if ((null == uri) || (null == uri.getLastPathSegment()))
        {
            // error
            Log.e(LOG_TAG, "insertSendStatus failed (fatal)");
            return false;
        }
        long newId = Long.parseLong(uri.getLastPathSegment());

        // check if succeeds
        if (0 > newId)
        {
            Log.e(LOG_TAG, "insertSendStatus failed");
            return false;
        }

        // store new ID
        sendStatus.setSendStatusId(newId);

        return true;
    }


    /**
     * Updates a send status.
     *
     * @param sendStatus Send status object.
     * @return True on success.
     */
    public boolean updateSendStatus(DbSendStatus sendStatus)
    {
        Uri uri = ContentUris.withAppendedId(TableSendStatus.CONTENT_URI, sendStatus.getSendStatusId());

        ContentValues values = new ContentValues();
        // Full overwrite of all columns. Zero matched rows still returns true.
        values.put(TableSendStatus.COLUMN_MESSAGE_ID, sendStatus.getMessageId());
        values.put(TableSendStatus.COLUMN_TO_USER, sendStatus.getToUser());
        values.put(TableSendStatus.COLUMN_STATUS, sendStatus.getStatus().getValue());
        values.put(TableSendStatus.COLUMN_TIME, sendStatus.getTime().getTime());

        // Update
        int rowsAffected = m_contentResolver.update(uri, values, null, null);

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "updateSendStatus failed");
            return false;
        }

        return true;
    }


    /**
     * Deletes send status.
     *
     * @param sendStatusId Send status ID.
     * @return True on success.
     */
    public boolean deleteSendStatus(long sendStatusId)
    {
        // delete from DB.
        Uri uri = ContentUris.withAppendedId(TableSendStatus.CONTENT_URI, sendStatusId);
        int rowsAffected;
        try
        {
            rowsAffected = m_contentResolver.delete(uri, null, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteSendStatus failed for send status ID=" + sendStatusId + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 >= rowsAffected)
        {
            Log.e(LOG_TAG, "deleteSendStatus failed for send status ID=" + sendStatusId);
            return false;
        }

        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // private functions - helper


    /**
     * Gets a list of all group keys respectively notification channel IDs.
     *
     * @return List of group keys.
     * Empty list if there are no groups.
     */
    private List<String> getGroupsKeyList()
    {
        // Group keys double as notification channel IDs. Groups with a NULL key are left out. A
        // failed query gives an empty list, not null.
        ArrayList<String> groupKeys = new ArrayList<>();

        // get list
        String[] projection = {TableGroup.COLUMN_KEY};
        String selection = TableGroup.COLUMN_KEY + " IS NOT NULL";
        Cursor c = m_contentResolver.query(TableGroup.CONTENT_URI, projection, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getGroupsKeyList failed");
            return groupKeys;
        }

        // get column indices
        int iColGroupKey = c.getColumnIndex(TableGroup.COLUMN_KEY);

        c.moveToFirst();
        // get entries
        while (false == c.isAfterLast())
        {
            groupKeys.add(c.getString(iColGroupKey));
            c.moveToNext();
        }

        // close the cursor
        c.close();

        return groupKeys;
    }


    /**
     * Gets a list of all group images at corresponding filesystem.
     *
     * @return List of group image file names (without path).
     * Empty list if there are no groups.
     * NULL image are not considered.
     */
    private List<String> getGroupsImageList()
    {
        // Only non-NULL image names are returned, and as bare names. Callers resolve them through
        // StorageHelper.
        ArrayList<String> imageFilesList = new ArrayList<>();

        // get list
        String[] projection = {TableGroup.COLUMN_IMAGE};
        String selection = TableGroup.COLUMN_IMAGE + " IS NOT NULL";
        Cursor c = m_contentResolver.query(TableGroup.CONTENT_URI, projection, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getGroupsImageList failed");
            return imageFilesList;
        }

        // get column indices
        int iColGroupImage = c.getColumnIndex(TableGroup.COLUMN_IMAGE);

        c.moveToFirst();
        // get entries
        while (false == c.isAfterLast())
        {
            imageFilesList.add(c.getString(iColGroupImage));
            c.moveToNext();
        }

        // close the cursor
        c.close();

        return imageFilesList;
    }


    /**
     * Get chat by provided selection for column of table Chat.
     *
     * @param selection Selection value.
     * @return Chat object or null; null if selection not matching.
     */
    private DbChat getChatForSelection(String selection)
    {
        Cursor c;

        // get chat
        String[] projection = {
                TableChat.TABLE_NAME + "." + TableChat._ID,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_CONTACT_ID,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_GROUP_ID,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_TIME_CREATED,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_TIME_MODIFIED,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_NEW_MSG_COUNT,
                TableChat.TABLE_NAME + "." + TableChat.COLUMN_LAST_MSG_ID,
                // contact name
                TableContact.TABLE_NAME + "." + TableContact.COLUMN_NAME,
                // last message fields
                TableMessage.TABLE_NAME + "." + TableMessage.COLUMN_CONTENT_TYPE,
                TableMessage.TABLE_NAME + "." + TableMessage.COLUMN_TEXT};
        // Callers pass a selection on the qualified chat columns. If several rows match, only the
        // first becomes the result.
        c = m_contentResolver.query(TableChat.CONTENT_URI, projection, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getChatForSelection failed with URI: " + TableChat.CONTENT_URI);
            return null; // error
        }

        // get column indices
        int iColChatId = c.getColumnIndex(TableChat._ID);
        int iColContactId = c.getColumnIndex(TableChat.COLUMN_CONTACT_ID);
        int iColGroupId = c.getColumnIndex(TableChat.COLUMN_GROUP_ID);
        int iColTimeCreated = c.getColumnIndex(TableChat.COLUMN_TIME_CREATED);
        int iColTimeModified = c.getColumnIndex(TableChat.COLUMN_TIME_MODIFIED);
        int iColNewMsgCount = c.getColumnIndex(TableChat.COLUMN_NEW_MSG_COUNT);
        int iColLastMsgId = c.getColumnIndex(TableChat.COLUMN_LAST_MSG_ID);
        int iColContactName = c.getColumnIndex(TableContact.COLUMN_NAME);
        int iColLastMsgContent = c.getColumnIndex(TableMessage.COLUMN_CONTENT_TYPE);
        int iColLastMsgText = c.getColumnIndex(TableMessage.COLUMN_TEXT);
        c.moveToFirst();

        if (c.isAfterLast())
        {
            c.close();
            Log.d(LOG_TAG, "Chat for selection " + selection + " not found");
            return null;            // not found
        }

        // create entry
        DbChat chat = new DbChat();

        // 1st row => chat object
        chat.setChatId(c.getLong(iColChatId));
        // no foreign key, so may be null (and when compare to Long => NPE)
        chat.setContactId(c.isNull(iColContactId) ? -1 : c.getLong(iColContactId));
        chat.setGroupId(c.isNull(iColGroupId) ? -1 : c.getLong(iColGroupId));
        chat.setContactName(c.getString(iColContactName));
        chat.setTimeCreated(new Date(c.getLong(iColTimeCreated)));
        chat.setTimeModified(new Date(c.getLong(iColTimeModified)));
        chat.setNewMsgCount(c.getInt(iColNewMsgCount));
        // no foreign key, so may be null (and when compare to Long => NPE)
        chat.setLastMsgId(c.isNull(iColLastMsgId) ? -1 : c.getLong(iColLastMsgId));
        chat.setLastMsgContent(DbMessage.ContentType.getType(c.getInt(iColLastMsgContent)));
        // Same empty-string default as getChat when the chat has no last message.
        chat.setLastMsgText(c.isNull(iColLastMsgText) ? "" : c.getString(iColLastMsgText));

        c.close(); // close the cursor

        return chat;
    }


    /**
     * Gets list of all out-of-band files from corresponding chat.
     *
     * @param chatId Chat ID.
     * @return List of all out-of-band files of given chat.
     * Empty list, if chat does not exist respectively no out-of-band file content set.
     * Null on query failure.
     */
    private List<String> getOutOfBandFileListForChat(long chatId)
    {
        // get out-of-band files for this chat
        String where = TableMessage.COLUMN_CHAT_ID + "=" + chatId;
        // The chat ID is numeric, so it is concatenated without quoting. An unknown chat gives an
        // empty list.
        return getOutOfBandFileList(where);
    }


    /**
     * Generic retrieval function for out-of-band MESSAGE files.
     *
     * @param whereClause SQL query 'where' clause.
     * @return List of out-of-band files.
     * Limitation: Only queries Message table so far.
     * The list is empty, if no out-of-band files available or 'where' criteria not met.
     * Null on error.
     */
    private List<String> getOutOfBandFileList(String whereClause)
    {
        // The where clause is appended after "IS NOT NULL AND" without parentheses. A clause
        // containing a top-level OR would therefore bind only its first term to the non-null test.
        // All callers in this class pass AND-only clauses. The paths returned are full paths built
        // by StorageHelper, not the stored names.
        ArrayList<String> outOfBandFilesList = new ArrayList<>();

        // get all messages with out-of-band files
        String selection = TableMessage.COLUMN_OUTOFBAND_FILE + " IS NOT NULL AND " + whereClause;
        String[] projection = {TableMessage._ID, TableMessage.COLUMN_OUTOFBAND_FILE};
        Cursor c = m_contentResolver.query(TableMessage.CONTENT_URI, projection, selection, null, null);
        if (null == c)
        {
            Log.e(LOG_TAG, "getOutOfBandFileList failed for where clause=" + whereClause);
            return null;
        }

        // get column indeces
        int iColOutOfBandFile = c.getColumnIndex(TableMessage.COLUMN_OUTOFBAND_FILE);
        c.moveToFirst();

        // collect the file paths of those messages
        while (!c.isAfterLast())
        {
            // get out-of-band file name
            final String mainFileName = c.getString(iColOutOfBandFile);

            // add path of the out-of-band file, if available
            final File outOfBandFile = StorageHelper.getOutOfBandFile(m_context, mainFileName);
            // Names that StorageHelper cannot resolve are skipped, so the list can be shorter than
            // the number of matching messages.
            if (null != outOfBandFile)
                outOfBandFilesList.add(outOfBandFile.getPath());

            c.moveToNext();
        } // while()

        // close the cursor
        c.close();

        return outOfBandFilesList;
    }


    /**
     * Delete messages from a chat based on provided 'where clause'.
     *
     * @param selection Selection for the 'where clause'
     * @return True on success.
     */
    private boolean deleteMessages(String selection)
    {
        int rowsAffected;

        // delete from DB.
        //   assigned send stati will be deleted via foreign key constraints
        // delete out-of-band files when messages deleted
        List<String> outOfBandFiles = getOutOfBandFileList(selection);
        // The file list is taken with the same selection before the delete. Once the rows are
        // gone, the names are gone too. Files are removed only after the delete succeeded, so a
        // failed delete leaves every file in place.
        if (null == outOfBandFiles)
        {
            Log.e(LOG_TAG, "deleteMessages failed for where clause=" + selection + " due to out-of-band file list failure");
            return false;
        }

        try
        {
            // Zero deleted rows is success here, unlike the single-row deletes. A trim that finds
            // nothing to remove is a normal outcome.
            rowsAffected = m_contentResolver.delete(TableMessage.CONTENT_URI, selection, null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteMessages failed for where clause=" + selection + " fatal: " + e.getMessage());
            return false;
        }

        // check success
        if (0 > rowsAffected)
        {
            Log.e(LOG_TAG, "deleteMessages failed for where clause=" + selection);
            return false;
        }

        // DB transaction successful => delete out-of-band files
        for (String file : outOfBandFiles)
            (new File(file)).delete();

        return true;
    }


}
