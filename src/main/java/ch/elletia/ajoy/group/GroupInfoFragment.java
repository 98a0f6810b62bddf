package ch.elletia.ajoy.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.UserDictionary;
import ch.elletia.ajoy.storage.database.TableOccupant;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Group information screen.
 */
public class GroupInfoFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    // Constants
    public static final String TABLE_ROW_NAME = "name";

    /**
     * Tag used for all log output of this fragment.
     */
    private static final String LOG_TAG = "GroupInfoFragment";

    private static final int RC_OCCUPANT_REMOVE = 0;    // Group occupant is removed
    private static final int RC_OCCUPANT_ADMIN = 1;     // Group occupant is added as group admin

    // Members
    private GroupInfoAdapter m_adapter;     // Adapter for group occupants

    private ImageView m_imageViewBlur;      // Group blur image
    private ImageButton m_imageButtonGroup; // Group image
    private TextView m_textViewName;            // Group name text
    private TextView m_textViewNotification;    // Group notification settings button
    private SwitchCompat m_switchNotif;         // Notification switch
    private SwitchCompat m_switchSound;         // Audio switch
    private TextView m_textViewAddOccupant; // Add group occupant button
    private TextView m_textViewLeaveGroup;  // Leave  group button

    private long m_chatId;      // Chat ID
    private long m_groupId;     // Group ID

    // Group name activity
    private final ActivityResultLauncher<Intent> groupNameActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Show updated group name
                    DbStorage storage = new DbStorage(getActivity());
                    // Re-read from storage because GroupNameActivity writes the new name to the
                    // database before it returns RESULT_OK.
                    DbGroup group = storage.getGroup(m_groupId);
                    m_textViewName.setText(group.getName());
                }
            }
    );

    // Group image activity
    private final ActivityResultLauncher<Intent> groupImageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // Re-read the group so the image controls reflect whatever the image screen
                    // stored before returning RESULT_OK.
                    DbStorage storage = new DbStorage(getActivity());
                    DbGroup group = storage.getGroup(m_groupId);
                    updateImageControls(group);
                }
            }
    );

    // Functions of Fragment class

    /**
     * Class construction
     */
    public GroupInfoFragment()
    {
    }

    /**
     * The chat and group IDs come from the hosting activity, so this fragment must be attached to
     * a GroupInfoActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restore group ID
        m_chatId = getGroupInfoActivity().getChatId();
        // m_groupId must be set before the loader starts, since onCreateLoader builds its
        // selection from it.
        m_groupId = getGroupInfoActivity().getGroupId();

        // Initialize controls
        m_imageViewBlur = null;
        // Views exist only after onViewCreated; updateControls and updateNotificationControls must
        // not run before then.
        m_imageButtonGroup = null;
        m_textViewName = null;
        m_textViewNotification = null;
        m_switchNotif = null;
        m_switchSound = null;
        m_textViewAddOccupant = null;
        m_textViewLeaveGroup = null;

        // Initialize adapter
        m_adapter = new GroupInfoAdapter(getActivity());
        // The adapter is in place before the loader starts, so onLoadFinished can always swap its
        // cursor in.
        setListAdapter(m_adapter);

        // Initialize loader
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_group_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Get storage
        DbStorage storage = new DbStorage(getActivity());
        // The group may be null; every control below checks for that and falls back to an empty or
        // unset state.
        DbGroup group = storage.getGroup(m_groupId);

        // Find controls
        String name;

        m_imageViewBlur = view.findViewById(R.id.imageViewGroupInfoBlur);
        m_imageButtonGroup = view.findViewById(R.id.imageButtonGroupInfoImage);
        m_imageButtonGroup.setOnClickListener(v -> {
            // Open group image activity
            Intent intent = new Intent(getActivity(), GroupImageActivity.class);
            intent.putExtra("ChatId", m_chatId);
            intent.putExtra("GroupId", m_groupId);
            groupImageActivityResultLauncher.launch(intent);
        });
        m_textViewName = view.findViewById(R.id.textViewGroupInfoName);
        // The name can only be edited when the group has a name; otherwise an empty label without
        // a click action is shown.
        if ((group != null) && (group.getName() != null))
        {
            name = group.getName();
            m_textViewName.setOnClickListener(v -> {
                // Open group name activity
                Intent intent = new Intent(getActivity(), GroupNameActivity.class);
                intent.putExtra(GroupNameActivity.PARAM_CHAT_ID, m_chatId);
                intent.putExtra(GroupNameActivity.PARAM_GROUP_ID, m_groupId);
                groupNameActivityResultLauncher.launch(intent);
            });
        }
        else
        {
            name = "";
        }
        m_textViewName.setText(name);
        m_textViewNotification = view.findViewById(R.id.textViewGroupInfoNotification);
        // Notification channels exist only from Android O on; below that the per-group switches
        // further down are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Before Oreo there are no notification channels, so hide the channel control
            m_textViewNotification.setVisibility(View.GONE);
        }
        else
        {
            // The group key is used as the notification channel ID, so there is no channel link
            // without a key.
            if ((group != null) && (group.getKey() != null))
            {
                m_textViewNotification.setOnClickListener(v -> {
                    // Jump to system notification channel settings
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, group.getKey());
                    startActivity(intent);
                });
            }
        }
        m_switchNotif = view.findViewById(R.id.switchGroupInfoNotification);
        // The notification switch and the channel button are mutually exclusive: exactly one of
        // them is visible on any SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From Oreo on, hide the notification switch; it is set in the notification channel screen
            m_switchNotif.setVisibility(View.GONE);
        }
        else
        {
            if ((group != null) && (group.getPushMode() != null))
            {
                m_switchNotif.setTextOn(getActivity().getResources().getString(R.string.switch_on));
                // Checked means push mode ON; any other push mode shows as unchecked.
                m_switchNotif.setChecked(group.getPushMode() == DbGroup.PushModeType.ON);
                m_switchNotif.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Each toggle is written to storage at once, then the sound switch is enabled
                    // or disabled to match.
                    group.setPushMode((isChecked == true) ? DbGroup.PushModeType.ON : DbGroup.PushModeType.OFF);
                    storage.updateGroup(group);
                    updateNotificationControls();
                });
            }
        }
        m_switchSound = view.findViewById(R.id.switchGroupInfoSound);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From Oreo on, hide the sound switch; it is set in the notification channel screen
            m_switchSound.setVisibility(View.GONE);
        }
        else
        {
            if (group != null)
            {
                m_switchSound.setTextOn(getActivity().getResources().getString(R.string.switch_on));
                // The switch shows "sound on", which is the inverse of the stored mute flag.
                m_switchSound.setChecked(group.getPushMute() == false);
                m_switchSound.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    group.setPushMute((isChecked == false) ? true : false);
                    storage.updateGroup(group);
                });
            }
        }
        m_textViewAddOccupant = view.findViewById(R.id.textViewGroupInfoAddOccupant);
        m_textViewAddOccupant.setOnClickListener(v -> {
            // Select a new group occupant
            getGroupInfoActivity().selectOccupant();
        });
        // Only an admin sees the add button; this is checked once when the view is created, from
        // the stored occupant list.
        m_textViewAddOccupant.setVisibility(isUserAdmin(getMyUserID()) ? View.VISIBLE : View.GONE);
        m_textViewLeaveGroup = view.findViewById(R.id.textViewGroupInfoLeaveGroup);
        m_textViewLeaveGroup.setOnClickListener(v -> {
            // Ask for confirmation to leave group
            confirmLeaveGroup();
        });
        // Runs after the switches are set up, because updateNotificationControls reads the
        // notification switch state.
        updateImageControls(group);
        updateNotificationControls();
    }

    // Functions of LoaderManager.LoaderCallbacks interface

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args)
    {
        // These column names must match those read by index in onLoadFinished.
        String[] projection = new String[] {"_id", "user", "is_admin"};
        // The group ID is a long, so concatenating it into the selection always yields a plain
        // number.
        String selection = "group_id=" + String.valueOf(m_groupId);
        return new CursorLoader(requireActivity(), TableOccupant.CONTENT_URI, projection, selection, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor tableOccupants)
    {
        // Check if cursor is still open
        if (tableOccupants.isClosed() == true)
        {
            // Database is closed -> do not load
            Log.e(LOG_TAG, "Database load aborted due to closed cursor.");
            // A closed cursor cannot be read; the adapter keeps its previous data.
            return;
        }

        // Read database entries
        List<OccupantData> occupantData = new ArrayList<OccupantData>();
        // Column indexes are resolved once, by name, from the projection of onCreateLoader.
        final int COL_ID = tableOccupants.getColumnIndex("_id");
        final int COL_USER = tableOccupants.getColumnIndex("user");
        final int COL_IS_ADMIN = tableOccupants.getColumnIndex("is_admin");

        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // the list ends up empty.
        tableOccupants.moveToFirst();
        while (tableOccupants.isAfterLast() != true)
        {
            // Get values from storage
            String user = tableOccupants.getString(COL_USER);

            // Create entry
            String originalName = UserDictionary.getInstance().getNameOfUser(getActivity(), user);
            // The display name is resolved here so the list can be sorted by name rather than by
            // user ID.
            occupantData.add(new OccupantData(tableOccupants.getLong(COL_ID),
                    tableOccupants.getString(COL_USER),
                    originalName,
                    tableOccupants.getInt(COL_IS_ADMIN)));

            // Move to next row
            tableOccupants.moveToNext();
        }

        // Sort values
        class OccupantNameComparator implements Comparator<OccupantData>
        {
            @Override
            public int compare(OccupantData o1, OccupantData o2)
            {
                // Case is ignored, so "anna" sorts before "Bob".
                return o1.name.compareToIgnoreCase(o2.name);
            }
        }
        // Sorting needs the resolved names, which is why the rows are copied into a list instead
        // of being shown straight from the query cursor.
        Collections.sort(occupantData, new OccupantNameComparator());

        // Get values into new cursor
        final String[] PROJECTION = new String[]{"_id", "user", TABLE_ROW_NAME,
            "is_admin"};
        // Column order here must match the order of the values added to each row below.
        MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
        for (OccupantData data: occupantData)
        {
            // Find name of user
            String origUser = data.user;
            String origName = UserDictionary.getInstance().getNameOfUser(getActivity(), origUser);

            // Add to cursor
            matrixCursor.addRow(new Object[]{data.id, data.user, origName, data.isAdmin});
        }

        // Update adapter with new data
        m_adapter.swapCursor(matrixCursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        // Drop the old cursor so the adapter holds no reference to data the loader is releasing.
        m_adapter.swapCursor(null);
    }

    /**
     * Group occupant selected
     *
     * @param l         List view, where the click happened
     * @param v         View that was clicked
     * @param position  Position of the view in the list
     * @param id        Row ID of the clicked element
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Verify connection
        if (getGroupInfoActivity().isConnected() == false)
        {
            // Changes to occupants need a connection; the click is ignored while offline.
            return;
        }

        // Verify user is admin
        if (isUserAdmin(getMyUserID()) == false)
        {
            // Only admins may edit occupants.
            return;
        }

        // Get cursor from the list view
        MatrixCursor cursor = (MatrixCursor)getListView().getItemAtPosition(position);
        // The admin flag sets the menu length: an admin row gets only the first item (remove),
        // other rows also get the second one (make admin).
        int isAdmin = cursor.getInt(cursor.getColumnIndex("is_admin"));

        // Do not process own item
        long occupantId = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex(GroupInfoFragment.TABLE_ROW_NAME));
        String user = cursor.getString(cursor.getColumnIndex("user"));
        // The user's own row never opens the menu.
        if (user.equals(getMyUserID()) == true)
        {
            return;
        }

        // Show menu -> show specific options depending on admin status
        showOccupantMenu(occupantId, user, name, isAdmin > 0 ? 1 : 2);
    }

    /**
     * Update list of group occupants
     */
    public void updateOccupantsList()
    {
        // Refresh displayed occupant information
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    /* Update controls to enable state or a disable state
     *
     * @param   enable  New enabled state of controls
     */
    public void updateControls(boolean enable)
    {
        // The views must already exist, because this method dereferences them.
        m_textViewAddOccupant.setEnabled(enable);
        // A disabled control is drawn at half opacity.
        m_textViewAddOccupant.setAlpha((enable == true) ? 1.0f : 0.5f);

        m_textViewLeaveGroup.setEnabled(enable);
        m_textViewLeaveGroup.setAlpha((enable == false) ? 0.5f : 1.0f);
    }

    /**
     * Update controls based on current group information
     */
    private void updateImageControls(DbGroup group)
    {
        // PART 1 - Update existing group image
        Bitmap image = null;

        // Get image from storage
        if ((group != null) && (group.getImage() != null))
        {
            // A missing file or an image that cannot be decoded leaves image null, so the default
            // image is used below.
            File fileImage = StorageHelper.getGroupFile(getActivity(), group.getImage());
            if (fileImage != null)
            {
                // Read bitmap
                image = BitmapFactory.decodeFile(fileImage.getPath());
                if (image != null)
                {
                    // Update controls
                    m_imageViewBlur.setImageBitmap(BitmapHelper.generateBlurImage(getActivity(), image));
                    m_imageButtonGroup.setImageBitmap(image);
                }
            }
        }

        // PART 2 - Update default group image
        if (image == null)
        {
            // Load default image
            image = BitmapFactory.decodeResource(getResources(), R.drawable.group_default);

            // Update controls
            m_imageViewBlur.setImageBitmap(BitmapHelper.generateBlurImage(getActivity(), image));
            m_imageButtonGroup.setImageBitmap(image);
        }
    }

    /**
     * Update notification controls based on current values
     */
    private void updateNotificationControls()
    {
        // The sound setting only applies while notifications are on, so the sound switch follows
        // the notification switch.
        boolean notif = m_switchNotif.isChecked();
        m_switchSound.setEnabled(notif);
        m_switchSound.setAlpha((notif == false) ? 0.5f : 1.0f);
    }

    // Functions of local class

    /**
     * Get parent activity as GroupInfoActivity object
     *
     * @return GroupInfoActivity of this fragment
     */
    private GroupInfoActivity getGroupInfoActivity()
    {
        // Returns null while the fragment is not attached to an activity.
        return (GroupInfoActivity)getActivity();
    }

    /**
     * Get my own user ID
     *
     * @return          My own user ID
     */
    private String getMyUserID()
    {
        // Load own account label
        SharedPreferences storedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns an empty string when no account name is stored.
        return storedPreferences.getString("jabber_user_name", "");
    }

    /**
     * Check if a user is stored in the database as an admin
     *
     * @param user      User ID
     * @return          True if user is stored in the database as an admin
     */
    private boolean isUserAdmin(final String user)
    {
        // Read occupants
        DbStorage storage = new DbStorage(getActivity());
        // Reads the database on every call, so the result always reflects the stored admin flags.
        List<DbOccupant> occupants = storage.getOccupantList(m_groupId);
        if (occupants != null)
        {
            for (DbOccupant occupant: occupants)
            {
                // The first matching occupant decides; a user not in the group counts as a
                // non-admin.
                if (occupant.getUser().equals(user) == true)
                {
                    // Occupant found -> return admin status
                    return occupant.getIsAdmin();
                }
            }
        }
        return false;
    }

    /**
     * Show group occupant menu
     *
     * @param occupantId    ID of group occupant
     * @param user          Group occupant ID
     * @param name          Group occupant name
     * @param itemCount     Number of menu items
     */
    private void showOccupantMenu(long occupantId, String user, String name, int itemCount)
    {
        // Show dialog
        String[] strings = getResources().getStringArray(R.array.edit_occupant_menu);
        // itemCount takes a prefix of the menu array and must not exceed its length; index 0 is
        // remove, index 1 is add admin.
        String[] items = new String[itemCount];
        System.arraycopy(strings, 0, items, 0, itemCount);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(name)
            .setItems(items, (dialogInterface, which) -> {
                // The indexes match the order of the edit_occupant_menu array.
                if (which == RC_OCCUPANT_REMOVE)
                {
                    // Confirm remove of occupant
                    confirmRemoveOccupant(occupantId, user, name);
                }
                else if (which == RC_OCCUPANT_ADMIN)
                {
                    // Add group admin
                    getGroupInfoActivity().addGroupAdmin(occupantId, user);
                }
            })
            .create();
        dialog.show();
    }

    /**
     * Ask for confirmation to remove group occupant
     *
     * @param occupantId    ID of group occupant
     * @param user          Group occupant ID
     * @param occupantName  Name of group occupant
     */
    private void confirmRemoveOccupant(long occupantId, String user, String occupantName)
    {
        // Create dialog
        AlertDialog.Builder dlgConfirmRemove = new AlertDialog.Builder(getActivity());
        dlgConfirmRemove.setTitle(occupantName)
            .setMessage(R.string.group_info_remove_confirm)
            .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                // The removal itself is done by the activity; this dialog only asks for
                // confirmation.
                getGroupInfoActivity().removeGroupOccupant(occupantId, user);
            })
            .setNegativeButton(R.string.button_no,  (dialog, which) -> {
                // Do nothing
            });

        AlertDialog dialogBox = dlgConfirmRemove.create();
        dialogBox.show();
    }

    /**
     * Ask for confirmation to leave group
     */
    private void confirmLeaveGroup()
    {
        // Create dialog
        AlertDialog.Builder dlgConfirmRemove = new AlertDialog.Builder(getActivity());
        dlgConfirmRemove.setMessage(R.string.group_info_leave_confirm)
            .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                // Leaving always uses the user's own account ID.
                getGroupInfoActivity().leaveGroup(getMyUserID());
            })
            .setNegativeButton(R.string.button_no,  (dialog, which) -> {
                // Do nothing
            });

        AlertDialog dialogBox = dlgConfirmRemove.create();
        dialogBox.show();
    }

    /**
     * Helper class for sorting
     */
    private class OccupantData
    {
        /**
         * Holds one occupant row together with its resolved name, so the rows can be sorted before
         * building the display cursor.
         */
        final long id;
        final String user;
        final String name;
        final int isAdmin;

        OccupantData(long id, String user, String name, int isAdmin)
        {
            this.id = id;
            this.user = user;
            this.name = name;
            this.isAdmin = isAdmin;
        }
    }
}
