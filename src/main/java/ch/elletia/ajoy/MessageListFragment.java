package ch.elletia.ajoy;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.elletia.ajoy.group.SendStatusActivity;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.EditorCache;
import ch.elletia.ajoy.storage.database.TableMessage;
import ch.elletia.ajoy.utilities.MediaStoreHelper;
import ch.elletia.ajoy.utilities.StorageHelper;

import java.io.File;

public class MessageListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Implementation notes about CAB (contextual action bar):
     *
     * The main element is "m_actionModeCallback", which implements the callback methods to handle
     * the CAB callbacks and the click events for the menu items.
     *
     */

    /* ---------- Members ---------- */
    private static final String PARAM_CHAT_ID = "ChatId";
    private static final String PARAM_USER = "User";

    private static final long TIMEOUT_COMPOSING = 5000; // Timeout for inactivity to send composing stop to peer
    private static final long TIME_RESEND = 2000; // Minimum time between resent of composing to peer

    private long m_chatId;
    private boolean m_isComposing;
    private Handler m_timerComposingHandler;
    private Runnable m_timerComposingRunnable;
    private TextWatcher m_textWatcher;
    private Handler m_timerResendHandler;
    private Runnable m_timerResendRunnable;

    private MessageListAdapter m_adapter;
    private View m_selectedView;
    private ActionMode m_actionMode;
    private boolean m_isGroupChat;
    private DbStorage m_dbStorage;

    /* ---------- Constructor ---------- */
    public static MessageListFragment newInstance(long chatId, String user) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_CHAT_ID, chatId);
        args.putString(PARAM_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialization
        m_chatId = requireArguments().getLong(PARAM_CHAT_ID, 0);
        m_isComposing = false;
        m_selectedView = null;
        m_textWatcher = null;
        m_actionMode = null;
        m_dbStorage = new DbStorage(requireActivity());
        String singleChatUser = getArguments().getString(PARAM_USER, "");
        // An empty user argument marks a group chat. This controls whether the Info action is
        // offered in the CAB.
        m_isGroupChat = singleChatUser.isEmpty(); // If no single chat user, we assume that it is a group chat

        // Prepare the message list adapter
        m_adapter = new MessageListAdapter(getActivity(), singleChatUser, m_chatId);
        // The observer re-applies the CAB highlight whenever the cursor data changes.
        m_adapter.registerDataSetObserver(m_adapterObserver);
        setListAdapter(m_adapter);
        // Loader id 1 is the only loader. onCreateLoader() does not look at the id.
        LoaderManager.getInstance(this).initLoader(1, null, this);

        // Prepare the handler for handling the ChatState composing with timeouts.
        m_timerComposingHandler = new Handler();
        // Fires TIMEOUT_COMPOSING ms after the last keystroke and ends composing with a "paused"
        // notification to the peer(s).
        m_timerComposingRunnable = () -> onComposingEnd(true, false);

        // Prepare the handler for sending resend of ChatState composing.
        // The user may type for a long time, so we send a composing update regularly to the peer(s)
        m_timerResendHandler = new Handler();
        m_timerResendRunnable = () -> {
            getMessageListActivity().sendChatStateComposing(true, false);
            // Re-posts itself every TIME_RESEND ms for as long as the user keeps composing. The
            // loop only stops when onComposingEnd() removes this runnable.
            m_timerResendHandler.postDelayed(m_timerResendRunnable, TIME_RESEND);
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_message_list_fragment, container, false);

        // Show an eventually saved background image
        ImageView msgListBackground = view.findViewById(R.id.imageViewMsgListBackground);
        boolean isBackgroundAvailable = false;
        Bitmap bitmap;
        // The wallpaper is read from the app's internal files directory. If the file is missing or
        // cannot be decoded, the background view is removed from the layout (GONE).
        File file = new File(requireActivity().getFilesDir(), "Wallpaper.jpg");
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                isBackgroundAvailable = true;
            }
            if (isBackgroundAvailable) {
                msgListBackground.setImageBitmap(bitmap);
            }
        }
        if (!isBackgroundAvailable) {
            msgListBackground.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Button "Attach" in the message bar, display a context menu
        if (getView() != null) {
            ImageButton attachButton = getView().findViewById(R.id.imageButtonMsgBarAttach);
            attachButton.setOnClickListener(v -> {
                // Open the context menu
                MessageContentDialog messageContentDialog = new MessageContentDialog();
                messageContentDialog.show(getParentFragmentManager(), "MessageContentDialog");
            });
        }

        // Button "Send" in the message bar, implement the message sending.
        if (getView() != null) {
            final Button sendButton = getView().findViewById(R.id.buttonMsgBarSend);
            sendButton.setOnClickListener(v -> {
                if (getView() != null) {
                    EditText inputField = getView().findViewById(R.id.editTextMsgBarInput);

                    // Try to avoid autofill completion for the message input field
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        inputField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }

                    // Send the message and clear the input field
                    String msgText = inputField.getText().toString().trim();
                    // After trimming, whitespace-only input is neither sent nor cleared from the
                    // field.
                    if (msgText.length() > 0) {
                        // Composing ends here without sending "paused", because the message sent
                        // just below makes it redundant. Both timers are cancelled, so no stale
                        // resend fires after the send.
                        onComposingEnd(false, false);
                        clearInputField();
                        final MsgDataPlain msgDataPlain = new MsgDataPlain(msgText);
                        getMessageListActivity().sendMessage(msgDataPlain, false);
                    }
                }
            });
        }

        // Click listener for the message items
        final Activity activity = getActivity();
        getListView().setOnItemClickListener((adapterView, clickedView, i, l) -> {
            if (m_actionMode == null) {
                // Action mode is not active, for a click on the list item we just hide the keyboard.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View activityView = activity.getCurrentFocus();
                if ((imm != null) && (activityView != null)) {
                    imm.hideSoftInputFromWindow(activityView.getWindowToken(), 0);
                }
                // Tapping a message outside action mode also ends composing and notifies the
                // peer(s).
                onComposingEnd(true, false);
            } else {
                // If the action mode is active, the click selects the clicked message list item.
                View selectedView = findAdapterView(clickedView);
                if (selectedView != null) {
                    // The attributes must be stored on the mode before invalidate(). invalidate()
                    // leads to onPrepareActionMode(), which reads them back through
                    // updateActionModeMenu().
                    setActionModeMenuAttributes(selectedView, m_actionMode);
                    m_actionMode.invalidate();
                    selectListItem(selectedView);
                }
            }
        });

        // Long-click listener for the message items
        getListView().setOnItemLongClickListener((adapterView, clickedView, i, l) -> {
            // While the CAB is active, a long click is not consumed here. Selection during action
            // mode goes through the item click listener instead.
            if (m_actionMode != null) {
                return false;
            }
            View selectedView = findAdapterView(clickedView);
            if (selectedView != null)  {
                // Activate the CAB and select the clicked item
                m_actionMode = getMessageListActivity().startActionMode(m_actionModeCallback);
                if (m_actionMode != null) {
                    setActionModeMenuAttributes(selectedView, m_actionMode);
                    m_actionMode.invalidate();
                    selectListItem(selectedView);
                }
            }
            return true;
        });

        // Keep the soft keyboard hidden initially.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Show a possibly saved text in the input field
        if (getView() != null) {
            EditText inputField = getView().findViewById(R.id.editTextMsgBarInput);
            if (inputField != null) {
                EditorCache editorCache = EditorCache.getInstance();
                String inputText = editorCache.getTextOfChat(m_chatId);
                inputField.setText(inputText);
                // Puts the cursor after the restored text so typing continues at the end.
                inputField.setSelection(inputText.length());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Save the currently entered text into the cache
        if (getView() != null) {
            EditText inputField = getView().findViewById(R.id.editTextMsgBarInput);
            if (inputField != null) {
                EditorCache editorCache = EditorCache.getInstance();
                // Saved per chat id and restored in onViewCreated(), so an unsent draft survives
                // view recreation.
                editorCache.putTextOfChat(inputField.getText().toString(), m_chatId);
            }
        }
        // The watcher belongs to this view's input field; onResume adds a new one to the next view.
        m_textWatcher = null;

        super.onDestroyView();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // m_chatId is a long, so only a number is concatenated into the selection. Rows are sorted
        // oldest first by "time".
        String selection = "chat_id=" + m_chatId;
        return new CursorLoader(requireActivity(), TableMessage.CONTENT_URI, null, selection,
                null, "time ASC");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set a text-change-listener to the input field
        if (m_textWatcher == null) {
            m_textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // In case of empty text after the change, we don't send any ChatState
                    if ((after == 0) && (s.length() == count)) {
                        return;
                    }

                    if (m_isComposing) {
                        // We are in composing mode -> Reset the timer in case of inactivity of the user
                        // to send the composing-end to the peer(s).
                        m_timerComposingHandler.removeCallbacks(m_timerComposingRunnable);
                        // Each keystroke pushes the timeout back. Example: keystrokes at 0 s and 3
                        // s with none after give a stop at 8 s, not at 5 s.
                        m_timerComposingHandler.postDelayed(m_timerComposingRunnable, TIMEOUT_COMPOSING);
                    } else {
                        // We start composing mode
                        m_isComposing = true;
                        // Send the composing state to the peer(s) now an every now and then
                        getMessageListActivity().sendChatStateComposing(true, false);
                        // Composing starts with an immediate notification, then the inactivity
                        // timeout and the periodic resend are armed together. onComposingEnd()
                        // cancels both.
                        m_timerComposingHandler.postDelayed(m_timerComposingRunnable, TIMEOUT_COMPOSING);
                        m_timerResendHandler.postDelayed(m_timerResendRunnable, TIME_RESEND);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            if (getView() != null) {
                EditText messageBarInput = getView().findViewById(R.id.editTextMsgBarInput);
                messageBarInput.addTextChangedListener(m_textWatcher);
            }
        }
    }

    @Override
    public void onPause() {
        // Ending composing here cancels both timers, so no composing update is sent while the
        // fragment is paused.
        onComposingEnd(true, true);
        super.onPause();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Display the chat messages and update the header bar
        m_adapter.swapCursor(data);
        getMessageListActivity().updateTitle();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        m_adapter.swapCursor(null);
    }

    public void updateButtons(boolean isSendAndAttach) {
        // requireView() throws if called before the view exists or after it has been destroyed.
        Button sendButton = requireView().findViewById(R.id.buttonMsgBarSend);
        if (sendButton != null) {
            sendButton.setEnabled(isSendAndAttach);
        }
        ImageButton attachButton = requireView().findViewById(R.id.imageButtonMsgBarAttach);
        if (attachButton != null) {
            attachButton.setEnabled(isSendAndAttach);
        }
    }

    /**
     * Clear the input field and the related temporary value
     */
    private void clearInputField() {
        if (getView() != null) {
            EditText inputField = getView().findViewById(R.id.editTextMsgBarInput);
            inputField.setText("");
        }
    }

    /**
     * This method initiates the stop of the composing mode and optionally notifies the peer(s).
     *
     * @param sendStop  Set to "true" to send state "paused" to the peer(s).
     */
    private void onComposingEnd(boolean sendStop, boolean enforceSendStop) {
        if (m_isComposing) {
            // Clearing the flag first makes repeated calls no-ops. So "paused" is sent at most
            // once per composing session, however many timers or callers trigger it.
            m_isComposing = false;
            m_timerComposingHandler.removeCallbacks(m_timerComposingRunnable);
            m_timerResendHandler.removeCallbacks(m_timerResendRunnable);
            if (sendStop) {
                getMessageListActivity().sendChatStateComposing(false, enforceSendStop);
            }
        }
    }

    /**
     * Select the view or unselect it if view is null.
     */
    private void selectListItem(View view) {
        // Keeps at most one highlighted row. The previous one is reset before the new one is
        // marked, and null just clears the highlight.
        if (m_selectedView != null) {
            // Deactivate background for previously selected row/chat
            m_selectedView.setBackgroundColor(Color.TRANSPARENT);
            m_selectedView = null;
        }

        if (view != null) {
            view.setBackgroundResource(R.color.list_item_selected);
            m_selectedView = view;
        }
    }

    private MessageListActivity getMessageListActivity() {
        return (MessageListActivity) getActivity();
    }

    /// *********** CAB implementations ***********

    /**
     * Set the features of the CAB depending on the contet of the selected list view row.
     *
     * @param view      The selected list view row.
     */
    private void setActionModeMenuAttributes(View view, ActionMode actionMode) {
        // The row must carry the content-type (Integer) and is-outbound (Boolean) tags. Both are
        // cast without a check.
        DbMessage.ContentType contentType = DbMessage.ContentType.getType((Integer) view.getTag(R.id.tag_content_type));
        boolean isOutbound = (boolean) view.getTag(R.id.tag_is_outbound);

        // Copy is offered only for plain text, Info only for our own messages in group chats, and
        // Share only for image, puzzle or video. The Save item's visibility is not changed here.
        boolean isCopyAvailable = (contentType == DbMessage.ContentType.PLAIN);
        boolean isInfoAvailable = (isOutbound && m_isGroupChat);
        boolean isShareAvailable = ((contentType == DbMessage.ContentType.IMAGE) ||
                (contentType == DbMessage.ContentType.PUZZLE) || (contentType == DbMessage.ContentType.VIDEO));

        ActionMenuAttributes actionMenuAttributes = new ActionMenuAttributes(isCopyAvailable,
                isInfoAvailable, isShareAvailable);
        actionMode.setTag(actionMenuAttributes);
    }

    /**
     * Set all properties of the menu items (visible, enable etc.)
     */
    private void updateActionModeMenu(ActionMode mode, Menu menu) {
        // The tag is null until setActionModeMenuAttributes() has run for a row. The menu then
        // keeps its inflated defaults and the title is not set.
        ActionMenuAttributes actionMenuAttributes = (ActionMenuAttributes) mode.getTag();
        if (actionMenuAttributes != null) {
            mode.setTitle(getResources().getText(R.string.cab_title_action));
            MenuItem menuItemCopy = menu.findItem(R.id.cabMessageListCopy);
            if (menuItemCopy != null) {
                menuItemCopy.setVisible(actionMenuAttributes.isCopyAvailable);
            }
            MenuItem menuItemInfo = menu.findItem(R.id.cabMessageListInfo);
            if (menuItemInfo != null) {
                menuItemInfo.setVisible(actionMenuAttributes.isInfoAvailable);
            }
            MenuItem menuItemShare = menu.findItem(R.id.cabMessageListShare);
            if (menuItemShare != null) {
                menuItemShare.setVisible(actionMenuAttributes.isShareAvailable);
            }
        }
    }

    /**
     * Copy the message to the system clip board
     */
    private void copyMessage(View view) {
        if (view != null) {
            TextView textViewMsgListTextBubble = view.findViewById(R.id.textViewMsgListTextBubble);
            if (textViewMsgListTextBubble != null) {
                String text = textViewMsgListTextBubble.getText().toString();
                String clipLabel = requireActivity().getResources().getString(R.string.clip_label);
                ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(clipLabel, text);
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Share the image or the puzzle with other applications.
     */
    private void shareMessage(View view) {
        // Create the share intent
        String filename = (String) view.getTag(R.id.tag_file);
        DbMessage.ContentType contentType = DbMessage.ContentType.getType((Integer) view.getTag(R.id.tag_content_type));
        String menuTitle;
        String folder;
        String type;
        switch (contentType) {
            case IMAGE:
            case PUZZLE:
                menuTitle = getResources().getString(R.string.share_image_title);
                // Puzzles are shared as image files from the same folder as images. Any other
                // content type leaves the method without sharing.
                folder = "Media/aJoy Images";
                type = "image/jpg";
                break;

            case VIDEO:
                menuTitle = getResources().getString(R.string.share_video_title);
                folder = "Media/aJoy Videos";
                type = "video/*";
                break;

            default:
                return;
        }

        Uri contentUri = StorageHelper.getExternalPublicFileContentUri(getContext(), folder, filename);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, menuTitle));
    }

    /**
     * Save the image or the puzzle to the gallery.
     */
    private void saveMessage(View view) {
        String filename = (String) view.getTag(R.id.tag_file);
        DbMessage.ContentType contentType = DbMessage.ContentType.getType((Integer) view.getTag(R.id.tag_content_type));

        // Determine the requested operation
        MediaStoreHelper.MediaType mediaType;
        String folder;
        switch (contentType) {
            case IMAGE:
            case PUZZLE:
                mediaType = MediaStoreHelper.MediaType.PHOTO;
                folder = "Media/aJoy Images";
                break;

            case VIDEO:
                mediaType = MediaStoreHelper.MediaType.VIDEO;
                folder = "Media/aJoy Videos";
                break;

            // Only image, puzzle and video messages can be saved. For anything else nothing
            // happens and no toast is shown.
            default:
                return;
        }

        // Execute the requested media file operation
        Uri fileUri = StorageHelper.getExternalPublicFileUri(getContext(), folder, filename);
        // The confirmation toast appears only when the gallery insert reports success.
        if (MediaStoreHelper.addMediaToGallery(getContext(), mediaType, fileUri)) {
            Toast toast = Toast.makeText(getContext(), R.string.saved_to_gallery_info,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Delete the message with all related data
     */
    private void deleteMessage(View view) {
        if (view != null) {
            Long messageId = (Long) view.getTag(R.id.tag_message_id);
            m_dbStorage.deleteMessage(messageId);

            // If the last message has been deleted, adjust the chat entry in the database
            DbChat dbChat = m_dbStorage.getChat(m_chatId);
            if (dbChat != null) {
                // The chat entry is updated only when the deleted message was the chat's last one.
                // A result of 0 is taken as "no message left", and the entry is then left
                // unchanged.
                if (dbChat.getLastMsgId() == messageId) {
                    long lastMsgId = m_dbStorage.getLastMessageId(m_chatId);
                    if (lastMsgId != 0) {
                        dbChat.setLastMsgId(lastMsgId);
                        m_dbStorage.updateChat(dbChat);
                    }
                }
            }
            getMessageListActivity().clearNewMsgCounter();
        }
    }

    /**
     * Start the activity with the detailed status information of the message.
     */
    private void showMessageStatus(View view) {
        if (view != null) {
            Long messageId = (Long) view.getTag(R.id.tag_message_id);
            Context context = getActivity();
            Intent intent = new Intent(context, SendStatusActivity.class);
            intent.putExtra("MessageId", messageId);
            startActivity(intent);
        }
    }

    /**
     * Observer to update the action mode after updates of the message list.
     */
    private final DataSetObserver m_adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Posted rather than run directly, so the highlight is re-applied after the list has
            // handled the data change. Only the stored m_selectedView reference is re-highlighted.
            getListView().post(() -> {
                if (m_actionMode != null) {
                    selectListItem(m_selectedView);
                }
            });
        }
    };

    /**
     * Look in the parents of the given view for the view of the adapter, which
     * is a master parent.
     */
    private View findAdapterView(View view) {
        if (view != null) {
            if (view.getId() == R.id.layoutMsgListItem) {
                return view;
            }
            // Walks up from the clicked child to the row layout. It stops and returns null at the
            // first parent that is not a View, so a view outside a message row yields null.
            while (view.getParent() != null) {
                if (view.getParent() instanceof View) {
                    view = (View) view.getParent();
                    if (view.getId() == R.id.layoutMsgListItem) {
                        return view;
                    }
                } else {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Simple class to hold the visibility attributes of the menu items of the CAB
     */
    private static class ActionMenuAttributes {
        final boolean isCopyAvailable;
        final boolean isInfoAvailable;
        final boolean isShareAvailable;

        ActionMenuAttributes(boolean isCopyAvailable, boolean isInfoAvailable, boolean isShareAvailable) {
            this.isCopyAvailable = isCopyAvailable;
            this.isInfoAvailable = isInfoAvailable;
            this.isShareAvailable = isShareAvailable;
        }
    }

    /**
     * Callback to handle the CAB
     */
    private final ActionMode.Callback m_actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.activity_message_list_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateActionModeMenu(mode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action uses m_selectedView before mode.finish(). The order matters: finish()
            // triggers onDestroyActionMode(), which sets m_selectedView to null through
            // selectListItem(null).
            int itemId = item.getItemId();
            if (itemId == R.id.cabMessageListInfo) {
                showMessageStatus(m_selectedView);
                mode.finish();
                return true;
            } else if (itemId == R.id.cabMessageListCopy) {
                copyMessage(m_selectedView);
                mode.finish();
                return true;
            } else if (itemId == R.id.cabMessageListShare) {
                shareMessage(m_selectedView);
                mode.finish();
                return true;
            } else if (itemId == R.id.cabMessageListSave) {
                saveMessage(m_selectedView);
                mode.finish();
                return true;
            } else if (itemId == R.id.cabMessageListDelete) {
                deleteMessage(m_selectedView);
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting m_actionMode lets the next long click open a new CAB and makes plain
            // clicks hide the keyboard again.
            m_actionMode = null;
            selectListItem(null);
        }
    };
}
