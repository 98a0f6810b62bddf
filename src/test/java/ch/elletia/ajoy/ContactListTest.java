/*
 * Drives the contact list screens through Robolectric against a fake phone book. PhoneBook is
 * registered under the contacts authority and serves the phone rows that the app's contact refresh
 * reads. TestHost supplies a registered own user and a bound XmppService. Each test clicks through
 * ChatListActivity, ContactListActivity and MessageListActivity, and waits with TestHost.idleUntil
 * for each asynchronous refresh. The helpers find rows by the name tag that the adapter puts on
 * every row view, and chatOpened hands the contact list's result back to the chat list.
 */
package ch.elletia.ajoy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ch.elletia.ajoy.storage.ContactsLoader;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.XMPPRegistration;
import ch.elletia.ajoy.xmpp.service.XmppService;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Refreshing the contacts from the phone book and picking a contact to chat with.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest
{
    /**
     * Bound in setUp for every test; only the first test connects it, because the other tests
     * refresh through load(), where the service stays unconnected.
     */
    private XmppService m_service;
    /**
     * Set only by the first test; openContactList and chatOpened read it, so they can be used only
     * after it is built.
     */
    private ChatListActivity m_chatList;

    /** The phone's contacts: rows of display name, number, type and label, sorted by name. */
    public static class PhoneBook extends ContentProvider
    {
        /**
         * Static, because Robolectric creates the provider instance itself: tests fill the list
         * before the query, and setUp clears it so rows do not leak from one test into the next.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The uri, projection, selection and sort order are all ignored, so every query
            // returns all rows in the order they were added. Tests must add rows already sorted by
            // name, and give each row four values in this column order.
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL});
            for (Object[] row : ROWS)
            {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Writes change nothing: insert returns null and delete and update return 0, so ROWS
            // only ever holds what a test added.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    @Before
    public void setUp()
    {
        // The list is emptied before the provider is registered, so the first query of a test sees
        // only that test's rows.
        PhoneBook.ROWS.clear();
        // Registering under ContactsContract.AUTHORITY routes the app's Phone queries to PhoneBook
        // instead of a real contacts store.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Both permissions are granted up front, so the app's permission checks pass without a
        // request dialog.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        TestHost.register();
        m_service = TestHost.bindService();
    }

    @After
    public void tearDown() throws Exception
    {
        // Runs after every test, including failing ones.
        TestHost.reset();
    }

    @Test
    public void refreshMarksUserAndPicksOpenChats()
    {
        String anna = TestHost.newUser();
        assertEquals(XMPPRegistration.Result.SUCCESS, XMPPRegistration.registerUser(anna));
        String bruno = TestHost.newUser();
        PhoneBook.ROWS.add(new Object[] {"Anna Meier", "+" + anna.substring(0, 4) + " " + anna.substring(4), Phone.TYPE_MOBILE, null});
        PhoneBook.ROWS.add(new Object[] {"Bruno Keller", "00" + bruno, Phone.TYPE_MOBILE, null});
        PhoneBook.ROWS.add(new Object[] {"Bruno Keller", "+41445556677", Phone.TYPE_HOME, null});
        PhoneBook.ROWS.add(new Object[] {"Carla", "+41445556688", Phone.TYPE_WORK, null});
        // Connected, so the refresh can ask the server which numbers have accounts.
        assertTrue(m_service.connect(true));
        m_chatList = Robolectric.buildActivity(ChatListActivity.class).setup().get();

        // A new chat opens the contact list, which refreshes itself once connected
        ContactListActivity contacts = openContactList();
        // Waits up to 30 s, because the refresh only starts once the service is connected.
        TestHost.idleUntil(() -> list(contacts).getCount() == 3, 30000);
        View annaRow = row(contacts, "Anna Meier");
        assertEquals(View.VISIBLE, annaRow.findViewById(R.id.imageViewContactListItemLogo).getVisibility());
        // The group header shows the first letter of the name.
        assertEquals("A", ((TextView) annaRow.findViewById(R.id.textViewContactListGroupTitle)).getText().toString());
        // Bruno has no account, so his logo is hidden but still keeps its space.
        assertEquals(View.INVISIBLE, row(contacts, "Bruno Keller").findViewById(R.id.imageViewContactListItemLogo).getVisibility());

        // The user opens the chat
        click(contacts, "Anna Meier");
        Intent chat = chatOpened(contacts);
        assertEquals("Anna Meier", chat.getStringExtra("Name"));
        assertEquals("+" + anna, chat.getStringExtra("Number"));
        // A contact with an account carries a stored id; -1 here would mean none was found.
        assertTrue(chat.getLongExtra("JabberNumId", -1) != -1);
        MessageListActivity chatScreen = Robolectric.buildActivity(MessageListActivity.class, chat).setup().get();
        // The title is set asynchronously once the chat screen has loaded the contact.
        TestHost.idleUntil(() -> "Anna Meier".equals(String.valueOf(chatScreen.getSupportActionBar().getTitle())), 20000);

        // The contact without an account: choose a number, confirm, and the invitation chat opens
        ContactListActivity again = openContactList();
        TestHost.idleUntil(() -> list(again).getCount() == 3, 20000);
        click(again, "Bruno Keller");
        // Bruno has two numbers, so a chooser dialog opens. Its item 1 is the entry whose number
        // the intent then carries, namely "+" + bruno.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming closes the contact list with a result, and the chat list turns that result
        // into a chat.
        chat = chatOpened(again);
        assertEquals("Bruno Keller", chat.getStringExtra("Name"));
        assertEquals("+" + bruno, chat.getStringExtra("Number"));
        // A default of 0 is used here, so a missing extra fails the check instead of passing as
        // -1. The value -1 marks a contact without an account.
        assertEquals(-1, chat.getLongExtra("JabberNumId", 0));
    }

    @Test
    public void filtersSearchesAndPicksMembers()
    {
        String anna = TestHost.newUser();
        // The result is not checked here; the first test already covers registration.
        XMPPRegistration.registerUser(anna);
        PhoneBook.ROWS.add(new Object[] {"Anna Meier", "+" + anna, Phone.TYPE_MOBILE, null});
        PhoneBook.ROWS.add(new Object[] {"Bruno Keller", "+41445556677", Phone.TYPE_HOME, null});
        // The contacts are refreshed into the database before the screen opens, so the list shows
        // stored contacts immediately.
        assertTrue(load());
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        TestHost.idleUntil(() -> list(contacts).getCount() == 2, 20000);

        // Only users of the app, kept in the preferences; then all again and a search by name
        ((Spinner) contacts.findViewById(R.id.spinnerContactList)).setSelection(1);
        // With filter position 1 only Anna remains, and the choice is written to the preferences.
        TestHost.idleUntil(() -> list(contacts).getCount() == 1, 20000);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(contacts).getBoolean("contact_list_filter", false));
        ((Spinner) contacts.findViewById(R.id.spinnerContactList)).setSelection(0);
        ((SearchView) contacts.findViewById(R.id.searchViewContactList)).setQuery("bru", false);
        // The filter is set back to all first; otherwise Bruno, who has no account, would stay
        // hidden whatever is typed. "bru" must also match "Bruno" in a different case.
        TestHost.idleUntil(() -> list(contacts).getCount() == 1 && "Bruno Keller".equals(row(contacts, 0).getTag(R.id.tag_name)), 20000);

        // Picking members for a group: only users, the existing member faded
        Intent intent = new Intent(TestHost.app(), ContactListActivity.class)
                .putExtra(ContactListActivity.PARAM_SEL_GRP_CONTACT, true)
                .putExtra(ContactListActivity.PARAM_DISABLED_USERS, new String[] {anna});
        // In group member mode only users are listed, so Bruno disappears. Anna is passed as an
        // existing member.
        ContactListActivity members = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> list(members).getCount() == 1, 20000);
        // Existing members stay listed but faded to alpha 0.3, checked within 0.01.
        assertEquals(0.3f, row(members, "Anna Meier").getAlpha(), 0.01f);
    }

    @Test
    public void refreshSkipsContactWithoutName()
    {
        // A phone row without a display name; the refresh must drop it instead of storing an
        // unnamed contact.
        PhoneBook.ROWS.add(new Object[] {null, "+41791112233", Phone.TYPE_MOBILE, null});
        PhoneBook.ROWS.add(new Object[] {"Dora", "+41791112244", Phone.TYPE_MOBILE, null});

        assertTrue(load());
        List<DbContact> stored = new DbStorage(TestHost.app()).getContactList(false);
        assertEquals(1, stored.size());
        // Only Dora reaches the database.
        assertEquals("Dora", stored.get(0).getName());
    }

    /** A contacts refresh with the service bound but not connected: the lookup still marks users. */
    private static boolean load()
    {
        // Built directly here, so the loader runs without any connected XMPP session.
        XmppServiceConnection connection = new XmppServiceConnection(TestHost.app(), null);
        connection.bindService();
        // The loader is handed the connection only once it is bound, waiting up to 5 s.
        TestHost.idleUntil(connection::isBound, 5000);
        return new ContactsLoader(TestHost.app(), connection).loadContacts();
    }

    private ContactListActivity openContactList()
    {
        // The floating button starts the contact list for a result. That same intent is replayed,
        // so the contact list sees the extras the chat list sent.
        m_chatList.findViewById(R.id.fabChatChatList).performClick();
        Intent intent = shadowOf(m_chatList).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
    }

    /** Hands the contact list's result back to the chat list and returns the chat it opens. */
    private Intent chatOpened(ContactListActivity contacts)
    {
        // The contact list finishes after a pick; waiting for that ensures its result code and
        // result intent are final before they are read.
        TestHost.idleUntil(contacts::isFinishing, 5000);
        Intent intent = new Intent(m_chatList, ContactListActivity.class);
        // The chat list receives the result as if the contact list had just returned.
        shadowOf(m_chatList).receiveResult(intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // Drains every activity that the chat list started, skipping anything other than
        // MessageListActivity.
        for (Intent started = shadowOf(m_chatList).getNextStartedActivity(); started != null; started = shadowOf(m_chatList).getNextStartedActivity())
        {
            if (started.getComponent().getClassName().equals(MessageListActivity.class.getName()))
            {
                return started;
            }
        }
        throw new AssertionError("No chat opened");
    }

    private static ListView list(Activity activity)
    {
        // Both list screens keep their rows in the ListView with the platform list id.
        return activity.findViewById(android.R.id.list);
    }

    private static View row(Activity activity, String name)
    {
        return row(activity, position(activity, name));
    }

    private static View row(Activity activity, int position)
    {
        // A fresh row is built from the adapter, so rows outside the visible area can be read too,
        // and their tags are exactly what the adapter set.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static int position(Activity activity, String name)
    {
        for (int i = 0; i < list(activity).getCount(); i++)
        {
            // The adapter stores the contact's display name under tag_name, which is how rows are
            // matched here.
            if (name.equals(row(activity, i).getTag(R.id.tag_name)))
            {
                return i;
            }
        }
        throw new AssertionError("No row " + name);
    }

    private static void click(Activity activity, String name)
    {
        int position = position(activity, name);
        // The position doubles as the row id, so listeners that read either one see the same
        // value.
        list(activity).performItemClick(row(activity, position), position, position);
    }
}
