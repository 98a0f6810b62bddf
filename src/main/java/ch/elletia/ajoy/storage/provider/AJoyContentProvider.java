/*
 * Exposes the app's SQLite tables for contacts, numbers, chats, groups, occupants, messages and
 * send statuses through content URIs under one authority. Every call first maps its URI through
 * the shared static UriMatcher to a whole-table code or a single-row code. It then picks the table
 * or join and, for single rows, adds an _id condition taken from the last path segment. Query
 * checks the requested projection against a fixed list per table, and contact and chat reads go
 * through LEFT JOIN strings that pull in related columns. Writes call notifyChange on the request
 * URI, so cursors that query tied to that URI through setNotificationUri can reload.
 */
package ch.elletia.ajoy.storage.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import ch.elletia.ajoy.storage.database.DatabaseHelper;
import ch.elletia.ajoy.storage.database.TableChat;
import ch.elletia.ajoy.storage.database.TableContact;
import ch.elletia.ajoy.storage.database.TableGroup;
import ch.elletia.ajoy.storage.database.TableMessage;
import ch.elletia.ajoy.storage.database.TableNumber;
import ch.elletia.ajoy.storage.database.TableOccupant;
import ch.elletia.ajoy.storage.database.TableSendStatus;

import java.util.Arrays;
import java.util.HashSet;

public class AJoyContentProvider extends ContentProvider {

    /*
    URIs:
        Directories (content.../some_thing):
            contact (10), number (20), chat (30), _group (40), occupant (50), message (60), send_status (70)
        Items (content.../some_thing/#):
            contact (11), number (21), chat (31), _group (41), occupant (51), message (61), send_status (71)
     */

    public static final String AUTHORITY = "ch.elletia.ajoy.storage.provider";

    /**
     * Each entity gets a pair of match codes: the whole-table code is a multiple of ten and its
     * single-row code is one more, e.g. 60 for all messages and 61 for one message. Every switch
     * below depends on these codes being distinct.
     */
    private static final int CONTACT_DIR = 10, CONTACT_ITEM = 11;
    private static final int NUMBER_DIR = 20, NUMBER_ITEM = 21;
    private static final int CHAT_DIR = 30, CHAT_ITEM = 31;
    private static final int GROUP_DIR = 40, GROUP_ITEM = 41;
    private static final int OCCUPANT_DIR = 50, OCCUPANT_ITEM = 51;
    private static final int MESSAGE_DIR = 60, MESSAGE_ITEM = 61;
    private static final int SEND_STATUS_DIR = 70, SEND_STATUS_ITEM = 71;
    /**
     * Built with NO_MATCH as its root code, so match returns UriMatcher.NO_MATCH for any URI not
     * registered below, and that value falls to each switch's default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table registers a bare path for the whole table and a path ending in # for one row.
        // The # accepts only a numeric segment, so .../chat/12 matches CHAT_ITEM while
        // .../chat/abc matches nothing and is rejected.
        sURIMatcher.addURI(AUTHORITY, "contact", CONTACT_DIR);
        sURIMatcher.addURI(AUTHORITY, "contact/#", CONTACT_ITEM);
        sURIMatcher.addURI(AUTHORITY, "number", NUMBER_DIR);
        sURIMatcher.addURI(AUTHORITY, "number/#", NUMBER_ITEM);
        sURIMatcher.addURI(AUTHORITY, "chat", CHAT_DIR);
        sURIMatcher.addURI(AUTHORITY, "chat/#", CHAT_ITEM);
        // The path segment is _group, the same name the SQL below uses for the table; a URI ending
        // in /group does not match.
        sURIMatcher.addURI(AUTHORITY, "_group", GROUP_DIR);
        sURIMatcher.addURI(AUTHORITY, "_group/#", GROUP_ITEM);
        sURIMatcher.addURI(AUTHORITY, "occupant", OCCUPANT_DIR);
        sURIMatcher.addURI(AUTHORITY, "occupant/#", OCCUPANT_ITEM);
        sURIMatcher.addURI(AUTHORITY, "message", MESSAGE_DIR);
        sURIMatcher.addURI(AUTHORITY, "message/#", MESSAGE_ITEM);
        sURIMatcher.addURI(AUTHORITY, "send_status", SEND_STATUS_DIR);
        sURIMatcher.addURI(AUTHORITY, "send_status/#", SEND_STATUS_ITEM);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; query, insert, update and delete each obtain their database from
        // DatabaseHelper.getDatabase with the provider's context when they run.
        return true;
    }

    @Override
    public void shutdown() {
        // Hands shutdown to DatabaseHelper, the same holder every operation gets its database
        // from, so the provider keeps no database reference of its own.
        DatabaseHelper.shutdown();
    }

    @Override
    public String getType(Uri uri) {
        // Returns a vendor MIME type whose prefix says whether the URI names a set of rows
        // (cursor.dir) or one row (cursor.item), with the path segment as the subtype. For
        // example, .../message/7 yields the cursor.item type ending in .message. Unmatched URIs
        // yield null here rather than an exception, unlike the other operations.
        switch (sURIMatcher.match(uri)) {
            case CONTACT_DIR:
                return "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.contact";
            case CONTACT_ITEM:
                return "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.contact";
            case NUMBER_DIR:
                return "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.number";
            case NUMBER_ITEM:
                return "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.number";
            case CHAT_DIR:
                return "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.chat";
            case CHAT_ITEM:
                return "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.chat";
            case GROUP_DIR:
                return "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider._group";
            case GROUP_ITEM:
                return "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider._group";
            case OCCUPANT_DIR:
                return "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.occupant";
            case OCCUPANT_ITEM:
                return "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.occupant";
            case MESSAGE_DIR:
                return "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.message";
            case MESSAGE_ITEM:
                return "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.message";
            case SEND_STATUS_DIR:
                return "vnd.android.cursor.dir/vnd.ch.elletia.ajoy.storage.provider.send_status";
            case SEND_STATUS_ITEM:
                return "vnd.android.cursor.item/vnd.ch.elletia.ajoy.storage.provider.send_status";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The builder collects the FROM clause and any row restriction; the caller's projection,
        // selection, arguments and sort order pass through unchanged when it runs below.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (sURIMatcher.match(uri)) {
            case CONTACT_DIR:
                // Column checks run before any SQL is built, so an unknown column stops the call
                // with IllegalArgumentException instead of reaching the database.
                checkContactColumns(projection);
                // Contact reads use a join rather than the bare table, so the cursor can carry the
                // contact's number and chat id.
                queryBuilder.setTables(getContactQuery());
                break;
            case CONTACT_ITEM:
                checkContactColumns(projection);
                queryBuilder.setTables(getContactQuery());
                // The restriction is written as contact._id because the joined chat and number
                // tables also have an _id column, and a bare _id would be ambiguous in SQLite.
                // appendWhere combines it with the caller's selection.
                queryBuilder.appendWhere("contact._id=" + uri.getLastPathSegment());
                break;
            case NUMBER_DIR:
                checkNumberColumns(projection);
                queryBuilder.setTables("number");
                break;
            case NUMBER_ITEM:
                checkNumberColumns(projection);
                queryBuilder.setTables("number");
                // Single-table reads can use the bare _id; for .../number/4 the WHERE clause gets
                // _id=4, combined with any caller selection.
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;
            case CHAT_DIR:
                checkChatColumns(projection);
                queryBuilder.setTables(getChatQuery());
                break;
            case CHAT_ITEM:
                checkChatColumns(projection);
                queryBuilder.setTables(getChatQuery());
                // Qualified as chat._id for the same reason as contacts: the join brings in
                // contact, _group, message and number, each with its own _id.
                queryBuilder.appendWhere("chat._id=" + uri.getLastPathSegment());
                break;
            case GROUP_DIR:
                checkGroupColumns(projection);
                queryBuilder.setTables("_group");
                break;
            case GROUP_ITEM:
                checkGroupColumns(projection);
                queryBuilder.setTables("_group");
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;
            case OCCUPANT_DIR:
                checkOccupantColumns(projection);
                queryBuilder.setTables("occupant");
                break;
            case OCCUPANT_ITEM:
                checkOccupantColumns(projection);
                queryBuilder.setTables("occupant");
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;
            case MESSAGE_DIR:
                checkMessageColumns(projection);
                queryBuilder.setTables("message");
                break;
            case MESSAGE_ITEM:
                checkMessageColumns(projection);
                queryBuilder.setTables("message");
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;
            case SEND_STATUS_DIR:
                checkSendStatusColumns(projection);
                queryBuilder.setTables("send_status");
                break;
            case SEND_STATUS_ITEM:
                checkSendStatusColumns(projection);
                queryBuilder.setTables("send_status");
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;
            default:
                // Unlike getType, an unregistered URI here raises IllegalArgumentException naming
                // the URI.
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());
        }

        // The database is requested only after the switch, so an unknown URI is rejected before
        // any database access.
        SQLiteDatabase db = DatabaseHelper.getDatabase(getContext());
        // groupBy and having are always null, so an aggregate projection collapses the matched
        // rows into one row. For example, {"COUNT(_id)"} on send_status with selection
        // message_id=? returns a single row holding the count of status rows for that message.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // When a context is available, the cursor watches the request URI, so notifyChange calls
        // that insert, update and delete make on that URI cause it to report new content. Without
        // a context, the cursor is returned without change notification.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        Uri responseUri;
        // Here the database is fetched before the URI is matched, so even an unknown URI requests
        // it before the exception is thrown.
        SQLiteDatabase sqlDB = DatabaseHelper.getDatabase(getContext());
        // Only whole-table URIs are accepted. Inserting at a row URI such as .../chat/3 falls to
        // default and throws, since the new row's id comes from the insert itself.
        switch (sURIMatcher.match(uri)) {
            case CONTACT_DIR:
                id = sqlDB.insert("contact", null, values);
                // The returned URI is the table class's CONTENT_URI with the new row id appended,
                // e.g. id 42 gives CONTENT_URI/42; it is not built from the request URI.
                responseUri = ContentUris.withAppendedId(TableContact.CONTENT_URI, id);
                break;
            case NUMBER_DIR:
                id = sqlDB.insert("number", null, values);
                responseUri = ContentUris.withAppendedId(TableNumber.CONTENT_URI, id);
                break;
            case CHAT_DIR:
                id = sqlDB.insert("chat", null, values);
                responseUri = ContentUris.withAppendedId(TableChat.CONTENT_URI, id);
                break;
            case GROUP_DIR:
                id = sqlDB.insert("_group", null, values);
                responseUri = ContentUris.withAppendedId(TableGroup.CONTENT_URI, id);
                break;
            case OCCUPANT_DIR:
                id = sqlDB.insert("occupant", null, values);
                responseUri = ContentUris.withAppendedId(TableOccupant.CONTENT_URI, id);
                break;
            case MESSAGE_DIR:
                id = sqlDB.insert("message", null, values);
                responseUri = ContentUris.withAppendedId(TableMessage.CONTENT_URI, id);
                break;
            case SEND_STATUS_DIR:
                id = sqlDB.insert("send_status", null, values);
                responseUri = ContentUris.withAppendedId(TableSendStatus.CONTENT_URI, id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());
        }
        // Insert notifies on the request URI without looking at the returned id, while update and
        // delete notify only when their row count is nonzero.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return responseUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateRowCount;
        SQLiteDatabase sqlDB = DatabaseHelper.getDatabase(getContext());
        // Whole-table URIs pass the caller's selection straight to SQLite, so a null selection
        // updates every row of that table.
        switch (sURIMatcher.match(uri)) {
            case CONTACT_DIR:
                updateRowCount = sqlDB.update("contact", values, selection, selectionArgs);
                break;
            case CONTACT_ITEM:
                // Row URIs pin the update to the id parsed from the path and AND any caller
                // selection onto it. For .../contact/5 with selection name=? the clause becomes
                // (_id=5) AND name=?, while a null or empty selection leaves just (_id=5).
                String contactSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    contactSelection += " AND " + selection;
                }
                updateRowCount = sqlDB.update("contact", values, contactSelection, selectionArgs);
                break;
            case NUMBER_DIR:
                updateRowCount = sqlDB.update("number", values, selection, selectionArgs);
                break;
            case NUMBER_ITEM:
                String numberSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    numberSelection += " AND " + selection;
                }
                updateRowCount = sqlDB.update("number", values, numberSelection, selectionArgs);
                break;
            case CHAT_DIR:
                updateRowCount = sqlDB.update("chat", values, selection, selectionArgs);
                break;
            case CHAT_ITEM:
                String chatSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    chatSelection += " AND " + selection;
                }
                updateRowCount = sqlDB.update("chat", values, chatSelection, selectionArgs);
                break;
            case GROUP_DIR:
                updateRowCount = sqlDB.update("_group", values, selection, selectionArgs);
                break;
            case GROUP_ITEM:
                String groupSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    groupSelection += " AND " + selection;
                }
                updateRowCount = sqlDB.update("_group", values, groupSelection, selectionArgs);
                break;
            case OCCUPANT_DIR:
                updateRowCount = sqlDB.update("occupant", values, selection, selectionArgs);
                break;
            case OCCUPANT_ITEM:
                String occupantSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    occupantSelection += " AND " + selection;
                }
                updateRowCount = sqlDB.update("occupant", values, occupantSelection, selectionArgs);
                break;
            case MESSAGE_DIR:
                updateRowCount = sqlDB.update("message", values, selection, selectionArgs);
                break;
            case MESSAGE_ITEM:
                String messageSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    messageSelection += " AND " + selection;
                }
                updateRowCount = sqlDB.update("message", values, messageSelection, selectionArgs);
                break;
            case SEND_STATUS_DIR:
                updateRowCount = sqlDB.update("send_status", values, selection, selectionArgs);
                break;
            case SEND_STATUS_ITEM:
                String sendStatusSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    sendStatusSelection += " AND " + selection;
                }
                updateRowCount = sqlDB.update("send_status", values, sendStatusSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());
        }

        // Observers are told only when at least one row changed, so an update that matches nothing
        // triggers no cursor reloads; the notification uses the request URI, whether whole-table
        // or row.
        if (updateRowCount != 0) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return updateRowCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteRowCount;
        SQLiteDatabase sqlDB = DatabaseHelper.getDatabase(getContext());
        // Delete mirrors update: whole-table URIs pass the selection through, so a null selection
        // on .../message removes every message row, and row URIs put (_id=n) before any caller
        // selection.
        switch (sURIMatcher.match(uri)) {
            case CONTACT_DIR:
                deleteRowCount = sqlDB.delete("contact", selection, selectionArgs);
                break;
            case CONTACT_ITEM:
                // For .../contact/8 with selection name=? the clause becomes (_id=8) AND name=?.
                // The id is written into the string itself, so selectionArgs bind only the
                // caller's own placeholders.
                String contactSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    contactSelection += " AND " + selection;
                }
                deleteRowCount = sqlDB.delete("contact", contactSelection, selectionArgs);
                break;
            case NUMBER_DIR:
                deleteRowCount = sqlDB.delete("number", selection, selectionArgs);
                break;
            case NUMBER_ITEM:
                String numberSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    numberSelection += " AND " + selection;
                }
                deleteRowCount = sqlDB.delete("number", numberSelection, selectionArgs);
                break;
            case CHAT_DIR:
                deleteRowCount = sqlDB.delete("chat", selection, selectionArgs);
                break;
            case CHAT_ITEM:
                String chatSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    chatSelection += " AND " + selection;
                }
                deleteRowCount = sqlDB.delete("chat", chatSelection, selectionArgs);
                break;
            case GROUP_DIR:
                deleteRowCount = sqlDB.delete("_group", selection, selectionArgs);
                break;
            case GROUP_ITEM:
                String groupSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    groupSelection += " AND " + selection;
                }
                deleteRowCount = sqlDB.delete("_group", groupSelection, selectionArgs);
                break;
            case OCCUPANT_DIR:
                deleteRowCount = sqlDB.delete("occupant", selection, selectionArgs);
                break;
            case OCCUPANT_ITEM:
                String occupantSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    occupantSelection += " AND " + selection;
                }
                deleteRowCount = sqlDB.delete("occupant", occupantSelection, selectionArgs);
                break;
            case MESSAGE_DIR:
                deleteRowCount = sqlDB.delete("message", selection, selectionArgs);
                break;
            case MESSAGE_ITEM:
                String messageSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    messageSelection += " AND " + selection;
                }
                deleteRowCount = sqlDB.delete("message", messageSelection, selectionArgs);
                break;
            case SEND_STATUS_DIR:
                deleteRowCount = sqlDB.delete("send_status", selection, selectionArgs);
                break;
            case SEND_STATUS_ITEM:
                String sendStatusSelection = "(" + BaseColumns._ID + "=" + ContentUris.parseId(uri) + ")";
                if (selection != null && !selection.isEmpty()) {
                    sendStatusSelection += " AND " + selection;
                }
                deleteRowCount = sqlDB.delete("send_status", sendStatusSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri.toString());
        }

        // A delete that removed nothing sends no notification, matching update.
        if (deleteRowCount != 0) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return deleteRowCount;
    }

    /**
     * Projection entries must match these strings exactly, table prefix and alias included:
     * {"contact.name", "chat._id AS chat_id"} passes, while {"name"} or {"chat_id"} throws. The
     * names here are those that getContactQuery's join can supply.
     */
    private void checkContactColumns(String[] projection) {
        String[] available = {
                "contact._id",
                "contact.name",
                "contact.jab_num_id",
                "number.number",
                "chat._id AS chat_id"
        };
        // A null projection skips the check entirely, and the builder then selects every column of
        // every joined table.
        if (projection != null) {
            // Both lists become sets, so the subset test ignores order and repeats;
            // {"contact._id", "contact._id"} passes as one column.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown contact columns in projection");
            }
        }
    }

    /**
     * Number queries read the bare number table, so these names are unqualified, and a qualified
     * form such as number.number is rejected here.
     */
    private void checkNumberColumns(String[] projection) {
        String[] available = {
                BaseColumns._ID,
                "contact_id",
                "label",
                "number"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown number columns in projection");
            }
        }
    }

    /**
     * Group reads use the bare _group table. Any name outside this list, including qualified forms
     * such as _group.name, is rejected here even though the chat join accepts that form.
     */
    private void checkGroupColumns(String[] projection) {
        String[] available = {
                BaseColumns._ID,
                "time_created",
                "creator",
                "name",
                "key",
                "image",
                "push_mode",
                "push_until",
                "push_mute",
                "push_custom",
                "sound",
                "light",
                "vibration"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown group columns in projection");
            }
        }
    }

    /**
     * Same exact-match rule for occupant rows; an empty projection array passes, because an empty
     * set is contained in any set.
     */
    private void checkOccupantColumns(String[] projection) {
        String[] available = {
                BaseColumns._ID,
                "group_id",
                "user",
                "is_admin"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown occupant columns in projection");
            }
        }
    }

    /**
     * Chat projections must use the qualified names the chat join exposes. _group.name is listed
     * both bare and aliased as group_name, so a caller can read the group's name under a label
     * distinct from contact.name.
     */
    private void checkChatColumns(String[] projection) {
        String[] available = {
                "chat._id",
                "chat.contact_id",
                "chat.group_id",
                "chat.time_created",
                "chat.time_modified",
                "chat.new_msg_count",
                "chat.last_msg_id",
                "contact.name",
                "contact.jab_num_id",
                "number.number",
                "_group.name",
                "_group.name AS group_name",
                "_group.image",
                "message.time",
                "message.content_type",
                "message.text"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown chat columns in projection");
            }
        }
    }

    /**
     * Besides plain columns, the message list admits two exact aggregate strings built on _id,
     * MAX(_id) and COUNT(_id). Spacing and case must match, so COUNT( _id ) or count(_id) is
     * rejected.
     */
    private void checkMessageColumns(String[] projection) {
        String[] available = {
                "MAX(" + BaseColumns._ID + ")",
                "COUNT(" + BaseColumns._ID + ")",
                BaseColumns._ID,
                "chat_id",
                "time",
                "version",
                "content_type",
                "status",
                "outbound",
                "outofband_file",
                "text",
                "from_user",
                "count_delivered"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown message columns in projection");
            }
        }
    }

    /**
     * Send status accepts COUNT(_id) but not MAX(_id), so counting status rows works while a
     * maximum-id projection throws.
     */
    private void checkSendStatusColumns(String[] projection) {
        String[] available = {
                "COUNT(" + BaseColumns._ID + ")",
                BaseColumns._ID,
                "message_id",
                "to_user",
                "status",
                "time"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown send status columns in projection");
            }
        }
    }

    /**
     * The joins start from chat with LEFT JOINs, so a chat with no contact, group or last message
     * still yields a row whose columns from the missing side are null. number is reached through
     * contact.jab_num_id, so it can be filled only when the contact side matched. Query takes only
     * this FROM text from here; the allowed columns come from checkChatColumns.
     */
    private String getChatQuery() {
        return "chat LEFT JOIN " +
                "contact ON chat.contact_id=" +
                "contact._id LEFT JOIN _group ON " +
                "chat.group_id=_group._id LEFT JOIN " +
                "message ON chat.last_msg_id=" +
                "message._id LEFT JOIN number ON " +
                "contact.jab_num_id=number._id";
    }

    /**
     * Contact is the left side, so every contact appears even without a chat, with null chat
     * columns. A contact referenced by two chat rows comes back as two rows, each with its own
     * chat_id.
     */
    private String getContactQuery() {
        return "contact LEFT JOIN " +
                "chat ON contact._id=" +
                "chat.contact_id LEFT JOIN number" +
                " ON contact.jab_num_id=number._id";
    }
}
