/*
 * A settings screen that puts a preference fragment, built from an XML resource, into the window's
 * content area. The fragment wires clicks on three preferences: one opens the system notification
 * settings for this app, one confirms and then deletes stored chats, and one opens a
 * privacy-policy web page. On API levels below Lollipop the notification preference is removed
 * from its category rather than wired. Deletion removes every private chat and every group chat
 * whose occupant list no longer contains the user name saved in the default shared preferences.
 */
package ch.elletia.ajoy.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.util.List;

public class SettingsActivity extends AppCompatActivity
{
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * Created in onCreate with a null second argument; bound in onResume and unbound in onPause.
     */
    private XmppServiceConnection m_serviceConnection = null;

    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Both branches below dereference this preference, so the XML must define key
            // "pref_notifications" and, for old devices, the category "cat_chat".
            Preference pref_notifications = findPreference("pref_notifications");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                PreferenceCategory categoryChat = findPreference("cat_chat");
                categoryChat.removePreference(pref_notifications);
            }
            else
            {
                pref_notifications.setOnPreferenceClickListener((Preference preference) ->
                {
                    showNotificationSettings();
                    return true;
                });
            }

            Preference pref_delete_all_msg = findPreference("pref_delete_all_msg");
            pref_delete_all_msg.setOnPreferenceClickListener((Preference preference) -> {
                deleteAllMessages();
                return true;
            });

            Preference pref_privacy_policy = findPreference("pref_privacy_policy");
            pref_privacy_policy.setOnPreferenceClickListener((Preference preference) -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://www.app.example/privacy-policy.html"));
                startActivity(intent);
                return true;
            });
        }

        private void showNotificationSettings()
        {
            Intent intent = new Intent();

            // Before Android O the settings screen is addressed with a raw action string and the
            // "app_package" and "app_uid" extras. From O on, the public constant with
            // EXTRA_APP_PACKAGE is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getActivity().getPackageName());
                intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
            }
            else
            {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
            }

            startActivity(intent);
        }

        /**
         * Nothing is deleted until OK is pressed. A toast confirms only a fully successful run;
         * partial failure is only logged inside deleteAllChats. Cancel just dismisses the dialog.
         */
        private void deleteAllMessages()
        {
            String strMsg = getResources().getString(R.string.settings_chat_delete_all_msg_confirm);
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setTitle(R.string.settings_chat_delete_all_msg)
                    .setMessage(strMsg)
                    .setPositiveButton(R.string.button_ok, (DialogInterface dialog, int which) -> {
                        if(deleteAllChats())
                        {
                            Toast.makeText(getActivity(), R.string.settings_chat_delete_all_msg_done, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {
                    });
            AlertDialog alert = dlg.create();
            alert.show();

        }

        /**
         * Returns true only if every chat lookup and deletion succeeded. Because of the
         * short-circuit &&, the first failure also stops any later deletions, in both loops.
         * Example: private chats 1, 2 and 3 where deleting 2 fails means chat 3 is kept, and no
         * group is deleted either, although the group loop still runs its lookups.
         */
        private boolean deleteAllChats()
        {
            boolean res = true;
            // A fresh DbStorage is made from the host activity; isUserOccupantOfGroup makes
            // another one for each group checked.
            DbStorage storage = new DbStorage(getActivity());
            List<Long> chatIds = storage.getPrivateChatList();
            for (Long chatId : chatIds)
            {
                // Stop deleting after the first failure
                res = res && storage.deleteChat(chatId);
            }

            // Delete all group chats I'm no longer part of
            List<Long> groupIds = storage.getGroupChatList();
            for (Long id : groupIds)
            {
                // Get the group chat
                DbChat chat = storage.getChat(id);
                // A group ID with no chat record counts as a failure, but the loop goes on with
                // the remaining groups.
                if (chat == null)
                {
                    res = false;
                    continue;
                }

                // Do not touch the group chat if I'm still part of it
                if (isUserOccupantOfGroup(getMyUserID(), chat.getGroupId())) continue;

                // Delete the chat
                res = res && storage.deleteGroup(chat.getGroupId());
            }
            if (res)
            {
                Log.i(LOG_TAG, "All messages deleted");
            }
            else
            {
                Log.e(LOG_TAG, "Failed to delete all messages");
            }
            return res;
        }

        /**
         * Reads "jabber_user_name" from the default shared preferences. An empty string is
         * returned when none is stored, so no occupant with a non-empty name can match it.
         */
        private String getMyUserID()
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            return prefs.getString("jabber_user_name", "");
        }

        /**
         * Compares each occupant's user with String.equals, which is exact and case-sensitive. A
         * null occupant list counts as "not a member", so that group becomes eligible for
         * deletion.
         */
        private boolean isUserOccupantOfGroup(String userId, long groupId)
        {
            DbStorage storage = new DbStorage(getActivity());
            List<DbOccupant> occupants = storage.getOccupantList(groupId);
            if (occupants == null) { return false; }

            for (DbOccupant occupant : occupants)
            {
                if (occupant.getUser().equals(userId))
                {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bound and unbound in onResume and onPause, so it is created here before the first
        // onResume.
        m_serviceConnection = new XmppServiceConnection(this, null );

        setTitle(R.string.settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // No layout is inflated; the fragment fills android.R.id.content. Each onCreate commits a
        // new fragment in place of whatever is there.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        super.onResume();

        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");
        super.onPause();

        m_serviceConnection.unbindService();
    }
}
