package ch.elletia.ajoy;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.http.DailyNotice;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.database.TableChat;
import ch.elletia.ajoy.utilities.ConnectivityHelper;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment to display available chats.
 *
 */
public class ChatListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private ChatListAdapter m_adapter;
    private ActionMode m_actionMode;            // Reference to CAB object
    private View m_selectedView;                // Reference to selected item in list
    private RelativeLayout m_layoutEmptyInfo;
    private RelativeLayout m_layoutNotice;
    private TextView m_textViewNotice;
    private FloatingActionMenu m_fabMenu;
    private int m_previousVisibleItem;
    private Handler m_handler;
    private Runnable m_runnableHideNotice;
    private Date m_dateLastNotice;
    private LoaderManager.LoaderCallbacks<Cursor> m_loaderCallback;
    private LoaderManager m_loaderManager;

    private static final String KEY_LAST_NOTICE_DATE = "KEY_LAST_NOTICE_DATE";

    /**
     * Contextual action mode (Contextual Action Bar)
     */
    private final ActionMode.Callback m_actionModeCallback = new ActionMode.Callback()
    {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.activity_chat_list_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework that the menu itself was not changed.
            mode.setTitle(getResources().getText(R.string.cab_title_delete_chat));
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            if(item.getItemId() == R.id.cabChatListDelete && getActivity() != null)
            {
                showDeleteMenu();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            m_actionMode = null;
            selectListItem(null);
        }
    };

    /**
     * Observer of the list adapter, needed to check for dataSet changes.
     */
    private final DataSetObserver m_adapterObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Posted so the selection is re-applied after the list has handled the data change.
            getListView().post(() ->
            {
                // When the data has changed, re-check that the selected item is still selected, despite any possible re-arranging of the list.
                if(m_actionMode != null)
                    selectListItem(m_selectedView);
            });
        }
    };

    /**
     * Broadcast receiver for buddy status changes ("BuddyStatusChanged"); refreshes the view.
     */
    private final BroadcastReceiver m_BuddyStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Update as status changes
            String userName = intent.getStringExtra("User");
            // Status changes of the own account are ignored, as are broadcasts without a "User"
            // extra.
            if ((userName != null) && !userName.equals(getMyUserID())) {
			    m_adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_loaderManager = LoaderManager.getInstance(this);
        m_loaderCallback = this;
        m_selectedView = null;
        m_actionMode = null;
        m_layoutEmptyInfo = null;
        m_layoutNotice = null;
        m_textViewNotice = null;
        m_fabMenu = null;
        m_previousVisibleItem = 0;
        m_handler = new Handler();
        // Kept in a field so removeCallbacks() can cancel exactly this pending instance.
        m_runnableHideNotice = () -> animateDailyNotice(false);
        // The epoch start always differs from today's year, so the first fetchDailyNotice() after
        // creation passes the date check.
        m_dateLastNotice = new Date(0);

        // Create an empty adapter we will use to display the loaded data.
        m_adapter = new ChatListAdapter(getActivity());
        m_adapter.registerDataSetObserver(m_adapterObserver);
        setListAdapter(m_adapter);

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        m_loaderManager.initLoader(1, null, m_loaderCallback);

        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey(KEY_LAST_NOTICE_DATE))
            {
                // The key check keeps the epoch default when no date was saved.
                long timestamp = savedInstanceState.getLong(KEY_LAST_NOTICE_DATE, 0);
                m_dateLastNotice = new Date(timestamp);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the date of the last fetched notice, so that it is not fetched
        // again on the same day.
        outState.putLong(KEY_LAST_NOTICE_DATE, m_dateLastNotice.getTime());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_chat_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        m_layoutEmptyInfo = view.findViewById(R.id.layoutChatListEmptyInfo);
        m_layoutNotice = view.findViewById(R.id.layoutChatListNotice);
        m_textViewNotice = view.findViewById(R.id.textViewChatListNotice);

        // Handle list item click.
        getListView().setOnItemClickListener((parent, clickedView, position, id) ->
        {
            // Check for Action Mode active
            if(m_actionMode != null)
            {
                // Highlight selected item in list
                selectListItem(clickedView);
            }
            else
            {
                // If notice is visible, hide it
                if(m_layoutNotice.getVisibility() == View.VISIBLE)
                    animateDailyNotice(false);

                // Retrieve chat data contained in the view's tag
                Long pChatId = (Long) clickedView.getTag(R.id.tag_chat_id);
                String chatName = (String) clickedView.getTag(R.id.tag_name);
                String chatNumber = (String) clickedView.getTag(R.id.tag_number);
                Long jabNumId = (Long) clickedView.getTag(R.id.tag_jabber_num_id);
                // Rows whose tags are missing or whose chat id is -1 are not opened.
                if(pChatId == null || pChatId == -1)
                    return;
                if(chatName == null || chatName.isEmpty())
                    return;
                if(chatNumber == null)
                    return;
                if(jabNumId == null)
                    return;

                // Default ChatList click function: Open selected chat
                Intent intent = new Intent(getActivity(), MessageListActivity.class);
                intent.putExtra("ChatId", pChatId);
                intent.putExtra("Name", chatName);
                intent.putExtra("Number", chatNumber);
                intent.putExtra("JabberNumId", jabNumId);
                startActivity(intent);
            }
        });

        // Handle list item long click
        getListView().setOnItemLongClickListener((parent, clickedView, position, id) ->
        {
            // Check for Action Mode active
            if(m_actionMode != null)
                return false;

            // Start the Contextual Action Bar using the ActionMode.Callback defined above
            m_actionMode = getActivity().startActionMode(m_actionModeCallback);
            // startActionMode() may return null, in which case no item is highlighted and the long
            // press is not consumed.
            if(m_actionMode == null)
                return false;

            // Highlight selected item in list
            selectListItem(clickedView);
            return true;
        });

        ChatListActivity activity = (ChatListActivity)getActivity();

        m_fabMenu = view.findViewById(R.id.fabMenuChatList);
        m_fabMenu.setClosedOnTouchOutside(true);
        // Hidden at once without animation, then slid in with animation 1000 ms later.
        m_fabMenu.hideMenuButton(false);
        m_handler.postDelayed(() ->
        {
            m_fabMenu.showMenuButton(true);
        }, 1000);

        FloatingActionButton fabChat = view.findViewById(R.id.fabChatChatList);
        fabChat.setOnClickListener((View clickedView) -> {
            activity.startNewChat();
        });

        FloatingActionButton fabGroupChat = view.findViewById(R.id.fabGroupChatList);
        fabGroupChat.setOnClickListener((View clickedView) -> {
            activity.createNewGroup();
        });

        final Context context = getActivity();
        m_fabMenu.setOnMenuToggleListener((boolean opened) ->
        {
            // Show empty info if no chats exist
            boolean visible = ((m_adapter.getCount() == 0) && !opened);
            m_layoutEmptyInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
            if(opened)
                fabGroupChat.setEnabled(ConnectivityHelper.isConnected(context));
        });

        final ListView listView = view.findViewById(android.R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Any change of scroll state hides a visible notice.
                if(m_layoutNotice.getVisibility() == View.VISIBLE)
                    animateDailyNotice(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Only a change in the first visible row counts, so scrolling within the same row
                // leaves the menu as it is.
                if(firstVisibleItem > m_previousVisibleItem)
                {
                    // Scrolling to the bottom
                    m_fabMenu.hideMenu(true);
                }
                else if(firstVisibleItem < m_previousVisibleItem)
                {
                    // Scrolling to the top
                    m_fabMenu.showMenu(true);
                }
                m_previousVisibleItem = firstVisibleItem;
            }
        });

        // Starts invisible, so the visibility checks in the click and scroll handlers do not
        // trigger a hide before a notice has been shown.
        m_layoutNotice.setVisibility(View.INVISIBLE);
        m_layoutNotice.setOnClickListener((View clickedView) ->
        {
            animateDailyNotice(false);
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start; the date check in fetchDailyNotice() limits network fetches to one
        // per day.
        fetchDailyNotice();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(m_fabMenu != null && m_fabMenu.isOpened())
            m_fabMenu.close(false);
        // Unregistered here to match the registration in onResume(), so no broadcasts reach a
        // paused fragment.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(m_BuddyStatusReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarting the loader on each resume shows changes made while the fragment was in the
        // background.
        updateList();

        // Register to receive buddy status broadcasts.
        IntentFilter intentFilter = new IntentFilter("BuddyStatusChanged");
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(m_BuddyStatusReceiver, intentFilter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Fetch chat list (sorted by modification time, last modified on top)
        String[] projection = { "chat._id", "chat.time_modified", "chat.new_msg_count", "chat.last_msg_id",
                                "contact.name", "contact.jab_num_id", "number.number",
                                "_group.name AS group_name", "_group.image",
                                "message.time", "message.content_type", "message.text" };
        return new CursorLoader(requireActivity(), TableChat.CONTENT_URI, projection, null, null, "chat.time_modified DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The empty info is shown exactly when the query returns no rows.
        m_layoutEmptyInfo.setVisibility((data.getCount() > 0) ? View.GONE : View.VISIBLE);

        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        m_adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        m_adapter.swapCursor(null);
    }

    /**
     * These values are positions in R.array.chat_delete_menu, so their order must match the order
     * of the array items.
     */
    private static final int CDI_KEEP_YEAR = 0;
    private static final int CDI_KEEP_MONTH = 1;
    private static final int CDI_KEEP_HUNDRED = 2;

    private void showDeleteMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
        builder.setTitle(R.string.cab_title_delete_chat)
            .setNeutralButton (R.string.chat_list_menu_delete_all, (DialogInterface dialog, int which) ->
            {
                // Delete chat or group. For group chats, the user must not delete "all"
                // messages as long as he belongs to the group.
                if(m_selectedView != null)
                {
                    Long chatId = (Long) m_selectedView.getTag(R.id.tag_chat_id);
                    // A group chat may only be deleted as a whole when the own user is no longer
                    // an occupant of the group.
                    if(isChatDeleteAllowed(chatId))
                        deleteChat(chatId);
                    else
                        MessageDialog.showInformation(getActivity(), R.string.chat_list_delete_group_info, true);
                }
                // Finishing the action mode clears the highlighted item through
                // onDestroyActionMode().
                if(m_actionMode != null)
                    m_actionMode.finish();
            })
            .setItems(R.array.chat_delete_menu, (DialogInterface dialog, int which) ->
            {
                if(m_selectedView != null)
                {
                    // Delete chat history
                    Long chatId = (Long) m_selectedView.getTag(R.id.tag_chat_id);
                    DbStorage storage = new DbStorage(getActivity());
                    switch(which)
                    {
                        case CDI_KEEP_YEAR:
                            storage.deleteMessages(chatId, 365);
                            break;
                        case CDI_KEEP_MONTH:
                            storage.deleteMessages(chatId, 30);
                            break;
                        case CDI_KEEP_HUNDRED:
                            storage.deleteMessages(chatId, 100L);
                            break;
                    }
                }
                if(m_actionMode != null)
                    m_actionMode.finish();
            });

        // Create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true for single chats and for chat ids that are not found in storage.
     */
    private boolean isChatDeleteAllowed(long chatId)
    {
        boolean result = true;

        DbStorage storage = new DbStorage(getActivity());
        DbChat chatEntity = storage.getChat(chatId);
        if(chatEntity != null)
        {
            // For group chats the caller must not have an occupant entry.
            if(chatEntity.isGroupChat())
            {
                result = !isUserOccupantOfGroup(getMyUserID(), chatEntity.getGroupId());
            }
        }

        return result;
    }

    private void deleteChat(long chatId)
    {
        DbStorage storage = new DbStorage(getActivity());

        // Check for group chat
        DbChat chatEntity = storage.getChat(chatId);
        if(chatEntity != null && chatEntity.isGroupChat())
        {
            storage.deleteGroup(chatEntity.getGroupId());
            // Only the group path restarts the loader explicitly.
            updateList();
        }
        else
        {
            // Single user chat! Delete chat in database.
            storage.deleteChat(chatId);
        }
    }

    /**
     * Clears the previous highlight first; passing null only clears it.
     */
    private void selectListItem(View view)
    {
        if(m_selectedView != null)
        {
            // Clear previous highlighted item
            m_selectedView.setBackgroundColor(Color.TRANSPARENT);
            m_selectedView = null;
        }

        if(view != null)
        {
            // Highlight selected item in list
            view.setBackgroundResource(R.color.list_item_selected);
            m_selectedView = view;
        }
    }

    private void updateList()
    {
        // Update the chat list view by restarting the cursor loader.
        m_loaderManager.restartLoader(1, null, m_loaderCallback);
    }

    private String getMyUserID()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return prefs.getString("jabber_user_name", "");
    }

    private boolean isUserOccupantOfGroup(String userId, long groupId)
    {
        boolean result = false;

        DbStorage storage = new DbStorage(getActivity());
        List<DbOccupant> occupants = storage.getOccupantList(groupId);
        if(occupants != null)
        {
            for(DbOccupant occupant : occupants)
            {
                // Exact, case-sensitive match against the user name stored in preferences.
                if(occupant.getUser().equals(userId))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Called upon fragment start, launches an asynchronous task that
     * fetches a new daily notice if one is available.
     */
    private void fetchDailyNotice()
    {
        // Check if we already got a notice today by comparing the dates
        Calendar calLast = new GregorianCalendar();
        calLast.setTime(m_dateLastNotice);
        Date date = new Date();
        Calendar calCurrent = new GregorianCalendar();
        calCurrent.setTime(date);

        // Year and day-of-year are compared in the default time zone, so a notice is fetched at
        // most once per local calendar day. Because m_dateLastNotice is only updated after a
        // notice is shown, a failed or empty fetch is retried on the next start.
        if(calLast.get(Calendar.YEAR) != calCurrent.get(Calendar.YEAR) ||
           calLast.get(Calendar.DAY_OF_YEAR) != calCurrent.get(Calendar.DAY_OF_YEAR))
        {
            // No, but we might do now if a network connection is available
            if(ConnectivityHelper.isConnected(getActivity()))
            {
                // Fetch the daily notice asynchronously
                new NoticeFetchTask(this).execute();
            }
        }
    }

    private static final class NoticeFetchTask extends AsyncTask<Void, Void, Void>
    {
        final DailyNotice dailyNotice;
        final WeakReference<ChatListFragment> refFragment;
        /**
         * Static with only a weak reference, so a pending fetch does not keep the fragment alive.
         * If the fragment is gone when the fetch ends, the result is dropped.
         */
        String text = null;

        NoticeFetchTask(ChatListFragment fragment)
        {
            // Built on the calling thread with the activity at that moment; only fetchText() runs
            // in the background.
            dailyNotice = new DailyNotice(fragment.getActivity());
            refFragment = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            text = dailyNotice.fetchText();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Register date if notice is available and we are still active
            if(refFragment == null)
                return;

            ChatListFragment fragment = refFragment.get();
            if(fragment == null)
                return;

            // The date is recorded only when text arrived and the views exist, so a fetch that
            // finishes before or after the view's lifetime does not block a later fetch that day.
            if(text != null && fragment.m_layoutNotice != null && fragment.m_textViewNotice != null)
            {
                fragment.m_textViewNotice.setText(text);
                fragment.animateDailyNotice(true);
                fragment.m_dateLastNotice = new Date();
            }
        }
    }

    private void animateDailyNotice(final boolean show)
    {
        // Cancel pending notice timeout event
        m_handler.removeCallbacks(m_runnableHideNotice);

        // Fades in from 0 to 1 or out from 1 to 0 over 1000 ms.
        Animation animation = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationRepeat(Animation anim) { }

            @Override
            public void onAnimationStart(Animation anim)
            {
                // Made visible at the start so the fade-in can be seen.
                m_layoutNotice.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation anim)
            {
                if(show)
                {
                    // Hide notice after 8 seconds
                    m_handler.postDelayed(m_runnableHideNotice, 8000);
                }
                else
                {
                    // Make notice layout invisible when animating alpha to zero
                    m_layoutNotice.setVisibility(View.INVISIBLE);
                }
            }
        });

        m_layoutNotice.startAnimation(animation);
    }
}
