/*
 * Persists the XMPP roster and its version in a "Roster" folder under the app's files directory by
 * passing every RosterStore call to one DirectoryRosterStore. The first getInstance call fixes
 * that directory from its context, and later calls ignore theirs. Every delegating method is
 * synchronized on the single instance, so the Smack threads that call it get one read or write at
 * a time.
 */
package ch.elletia.ajoy.storage;

import android.content.Context;
import android.util.Log;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.roster.rosterstore.DirectoryRosterStore;
import org.jivesoftware.smack.roster.rosterstore.RosterStore;
import org.jxmpp.jid.Jid;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * This singleton keeps the roster and its version in the app's private files, so the server
 * only sends the changes after a restart (roster versioning). Smack's DirectoryRosterStore does
 * the storing; the calls come from Smack's threads.
 */
public class RosterStorage implements RosterStore
{
    private static final String LOG_TAG = RosterStorage.class.getSimpleName();
    private static final String ROSTER_DIR = "Roster";

    private static RosterStorage m_instance = null;
    private final DirectoryRosterStore m_store;

    private RosterStorage(Context context)
    {
        File dir = new File(context.getFilesDir(), ROSTER_DIR);
        // open gives null when the folder holds no usable store, as on a first start. The folder
        // is then created so that init has somewhere to write a fresh, empty store.
        DirectoryRosterStore store = DirectoryRosterStore.open(dir);
        if (store == null)
        {
            // No valid store yet: create an empty one
            dir.mkdirs();
            store = DirectoryRosterStore.init(dir);
            if (store == null)
                Log.e(LOG_TAG, "Failed to create roster store in " + dir.getPath());
        }
        m_store = store;
    }

    public static synchronized RosterStorage getInstance(Context context)
    {
        if (m_instance == null)
        {
            // The context is read only here, so the directory is the one from the first caller.
            m_instance = new RosterStorage(context);
        }
        return m_instance;
    }

    @Override
    public synchronized List<RosterPacket.Item> getEntries()
    {
        return m_store.getEntries();
    }

    @Override
    public synchronized RosterPacket.Item getEntry(Jid bareJid)
    {
        return m_store.getEntry(bareJid);
    }

    @Override
    public synchronized String getRosterVersion()
    {
        return m_store.getRosterVersion();
    }

    /**
     * The version is stored together with the change, so the next login can ask the server only
     * for the changes made since that version.
     */
    @Override
    public synchronized boolean addEntry(RosterPacket.Item item, String version)
    {
        return m_store.addEntry(item, version);
    }

    @Override
    public synchronized boolean resetEntries(Collection<RosterPacket.Item> items, String version)
    {
        return m_store.resetEntries(items, version);
    }

    @Override
    public synchronized boolean removeEntry(Jid bareJid, String version)
    {
        return m_store.removeEntry(bareJid, version);
    }

    @Override
    public synchronized void resetStore()
    {
        m_store.resetStore();
    }
}
