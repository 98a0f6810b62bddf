/*
 * Keeps one process-wide, in-memory table of buddy presence keyed by user name. The table is
 * created lazily by getInstance and guarded by synchronized methods, so callers on any thread see
 * one state. setStatusOfUser stores only ACTIVE and COMPOSING, and removes the entry for GONE or
 * any other value, so getStatusOfUser reports UNDEFINED for absent users. When a status really
 * changes and notify is set, the change is also sent as a local broadcast carrying the user and
 * the new status.
 */
package ch.elletia.ajoy.storage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * This singleton holds the status of the buddy users of aJoy.
 */
public class BuddyStatus {
    public enum UserStatus {
        UNDEFINED,
        GONE,
        ACTIVE,
        COMPOSING
    }

    // broadcast constants
    public static final String ACTION_BUDDY_STATUS_CHANGED = "BuddyStatusChanged";
    public static final String DATA_USER = "User";
    public static final String DATA_STATUS = "Status";

    private static final String LOG_TAG = BuddyStatus.class.getSimpleName();

    private static BuddyStatus m_instance = null;
    private final Context m_context;
    private final HashMap<String, UserStatus> m_cache;

    private BuddyStatus(Context context) {
        // Keeping the application context stops this long-lived singleton from holding on to an
        // activity or other short-lived caller.
        m_context = context.getApplicationContext();
        m_cache = new HashMap<String, UserStatus>();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized BuddyStatus getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new BuddyStatus(context);
        }
        return m_instance;
    }

    public synchronized void resetUserStatus() {
        m_cache.clear();
        Log.v(LOG_TAG, "User status cleared.");
    }

    public synchronized void setStatusOfUser(UserStatus status, String user, boolean notify) {
        if (status == null || user == null) {
            Log.e(LOG_TAG, "Failed to set status="+status+" of user="+user+".");
            return;
        }

        // Comparing with the stored state suppresses repeat broadcasts. Because absent users read
        // as UNDEFINED, setting GONE for an unknown user still broadcasts GONE, while setting
        // UNDEFINED for one does nothing.
        if (status != getStatusOfUser(user)) {
            switch (status) {
                case COMPOSING:
                case ACTIVE:
                    m_cache.put(user, status);
                    break;
                case GONE:
                    m_cache.remove(user);
                    break;
                default:
                    Log.e(LOG_TAG, "Unexpected user status value resets status.");
                    m_cache.remove(user);
                    break;
            }

            // notify all relevant parties about status change
            if (notify) {
                notifyUserStatusChanged(user, status);
            }
        }
    }

    public synchronized UserStatus getStatusOfUser(String user) {
        if (user != null) {
            UserStatus status = m_cache.get(user);
            if (status != null) {
                return status;
            } else {
                return UserStatus.UNDEFINED;
            }
        } else {
            return UserStatus.UNDEFINED;
        }
    }

    // Send status-change notifications to all interested parties.
    private void notifyUserStatusChanged(String user, UserStatus status) {
        // create broadcast message
        Intent intent = new Intent(ACTION_BUDDY_STATUS_CHANGED);
        intent.putExtra(DATA_USER, user);
        // The enum goes in as a Serializable extra, so receivers read it back with
        // getSerializableExtra.
        intent.putExtra(DATA_STATUS, status);
        // send to local observers
        LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
    }
}
