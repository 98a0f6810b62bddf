/*
 * Resolves user names to display names with a concurrent cache in front of the database.
 * getNameOfUser checks the cache first, then the contact linked to the "+"-prefixed number, and
 * otherwise falls back to the number itself. refreshUsers fills the cache in bulk: it takes
 * database names first and asks the backend for the nicknames of the rest in one call. clear
 * empties the cache, so names are read again.
 */
package ch.elletia.ajoy.storage;

import android.content.Context;

import ch.elletia.ajoy.http.JabberDbLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This singleton maps user names (numbers without "+") to the names shown on the screens: the
 * contact name from the database, else the nickname the backend lookup returned, else the
 * number. Memory only; written from the XMPP thread, read from the UI thread.
 */
public class UserDictionary
{
    private static UserDictionary m_instance = null;
    private final ConcurrentHashMap<String, String> m_names;

    private UserDictionary()
    {
        m_names = new ConcurrentHashMap<String, String>();
    }

    public static synchronized UserDictionary getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new UserDictionary();
        }
        return m_instance;
    }

    /**
     * Never null. A user that is neither in the database nor looked up shows as its number, as
     * an unknown sender's contact is named (XmppService.determineChatFromMessage).
     */
    public String getNameOfUser(Context context, String user)
    {
        String name = m_names.get(user);
        if (name == null)
        {
            // A miss is not cached and gives "+" plus the user. That way a contact added later, or
            // a nickname put in by refreshUsers, is picked up on the next call.
            name = getNameFromDb(context, user);
            if (name == null)
                return "+" + user;
            m_names.put(user, name);
        }
        return name;
    }

    /**
     * Takes the names of the users from the database, and looks up the nicknames of the others
     * on the backend. Does network access, so not on the UI thread.
     */
    public void refreshUsers(Context context, List<String> users)
    {
        List<String> unknownUsers = new ArrayList<String>();
        for (String user : users)
        {
            String name = getNameFromDb(context, user);
            if (name != null)
                m_names.put(user, name);
            else
                unknownUsers.add(user);
        }

        if (unknownUsers.isEmpty())
            return;

        // The names come in the order of the request; empty names at the end may be missing. A
        // failed lookup gives none.
        List<String> nicknames = JabberDbLookup.lookupUsersSync(unknownUsers, JabberDbLookup.LookupType.NICKNAME);
        if (nicknames == null)
            return;
        // Bounding the loop by both lists covers a reply shorter or longer than the request. For
        // example, users [a, b, c] with nicknames ["Ann", ""] name only a; b's empty nickname and
        // c's missing one leave both showing as their number.
        for (int i = 0; (i < nicknames.size()) && (i < unknownUsers.size()); i++)
        {
            if (!nicknames.get(i).isEmpty())
                m_names.put(unknownUsers.get(i), nicknames.get(i));
        }
    }

    /**
     * Clears the cached names, e.g. after the contacts have been reloaded.
     */
    public void clear()
    {
        m_names.clear();
    }

    private String getNameFromDb(Context context, String user)
    {
        DbStorage dbs = new DbStorage(context);
        DbNumber number = dbs.getNumber("+" + user);
        if (number == null)
            return null;

        DbContact contact = dbs.getContact(number.getContactId(), false);
        return (contact != null) ? contact.getName() : null;
    }
}
