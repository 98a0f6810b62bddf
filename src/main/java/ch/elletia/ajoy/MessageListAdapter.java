/*
 * Turns the message rows of one chat into list rows, each showing a bubble, avatars, an optional
 * date or "new messages" header, and a status and time line. swapCursor caches the column indexes,
 * works out which message id starts the unread block, and reads the buddy's composing flag.
 * getCount, getItemViewType and getView add one extra "composing" row after the cursor rows when
 * that flag is set. Every other row goes through CursorAdapter to bindView, which builds a
 * DbMessage from the current row and passes it to the setup helpers. isNewDay and showSenderName
 * step the shared cursor back one row and then restore it. An empty user string marks a group
 * chat.
 */
package ch.elletia.ajoy;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.elletia.ajoy.common.AudioBubbleLayout;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.msgdata.MsgDataPuzzle;
import ch.elletia.ajoy.presenter.ImagePresenterActivity;
import ch.elletia.ajoy.presenter.PuzzlePresenterActivity;
import ch.elletia.ajoy.presenter.ScratchOffActivity;
import ch.elletia.ajoy.presenter.VideoPresenterActivity;
import ch.elletia.ajoy.storage.BuddyStatus;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.UserDictionary;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.utilities.DateHelper;
import ch.elletia.ajoy.utilities.TextBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

//=============================================================================
// Details of list of messages of one chat
//=============================================================================
class MessageListAdapter extends CursorAdapter
{
    /**
     * The two view type values must stay 0 and 1, below the count of 2 from getViewTypeCount,
     * because ListView uses them as indexes into its recycler.
     */
    private static final int VIEW_TYPE_DATA = 0;
    private static final int VIEW_TYPE_COMPOSING = 1;

    private final Context m_context;
    private final String m_strUser;
    private final long m_chatId;
    private final Bitmap m_bmpUserMe;
    private final Bitmap m_bmpUserOther;
    private final Bitmap m_bmpRedo;
    private final Bitmap m_bmpLoading;
    private final Bitmap m_bmpQuestionMark;
    private final DbStorage m_dbStorage;
    private final LayoutInflater m_inflater;
    /**
     * Id of the first unread message, set in swapCursor and compared with each row's id in
     * setupHeaderViews; it stays 0 until a chat record is found.
     */
    private long m_firstNewMsgId;
    /**
     * When true, one extra composing row is added after the last message; set by showComposing and
     * reset from BuddyStatus on every non-null cursor swap.
     */
    private boolean m_showComposing;
    /**
     * Column indexes are valid only after swapCursor has received a non-null cursor;
     * createDbMessage and the previous-row helpers read rows through them.
     */
    private int m_colId;
    private int m_colChatId;
    private int m_colTime;
    private int m_colVersion;
    private int m_colContentType;
    private int m_colStatus;
    private int m_colOutbound;
    private int m_colOutofbandFile;
    private int m_colText;
    private int m_colContentData;
    private int m_colThumbnailData;
    private int m_colFromUser;
    private int m_colCntDelivered;

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    public MessageListAdapter(Context context, String strUser, long chatId)
    {
        // Starts with no cursor and flags 0, so the adapter neither requeries nor watches the data
        // itself; rows arrive only through swapCursor.
        super(context, null, 0);
        m_context = context;
        m_strUser = strUser;
        m_chatId = chatId;
        m_firstNewMsgId = 0;
        m_showComposing = false;
        // Avatars and status icons are decoded once here; in a group chat, setupUserView loads
        // each sender's image instead of m_bmpUserOther.
        m_bmpUserMe = BitmapHelper.getMyImage(context);
        m_bmpUserOther = BitmapHelper.getBuddyImage(context, strUser);
        m_bmpRedo = BitmapFactory.decodeResource(context.getResources(), R.drawable.redo);
        m_bmpLoading = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
        m_bmpQuestionMark = BitmapFactory.decodeResource(context.getResources(), R.drawable.question_mark);
        m_dbStorage = new DbStorage(context);
        m_inflater = LayoutInflater.from(context);
    }

    //-------------------------------------------------------------------------
    // Control showing the "composing" view at the end of the list.
    //-------------------------------------------------------------------------
    public void showComposing(boolean showComposing)
    {
        m_showComposing = showComposing;
        // Needed so the list calls getCount again and adds or drops the composing row.
        notifyDataSetChanged();
    }

    //-------------------------------------------------------------------------
    // Switches the cursor and rereads the column indexes.
    //-------------------------------------------------------------------------
    @Override
    public Cursor swapCursor(Cursor cursor)
    {
        // A null cursor skips the refresh, so the column indexes, new-message id and composing
        // flag keep their earlier values.
        if (cursor != null)
        {
            // The indexes are read before super.swapCursor, which notifies the list of the change,
            // so any rebinding uses indexes that match the new cursor.
            m_colId = cursor.getColumnIndex("_id");
            m_colChatId = cursor.getColumnIndex("chat_id");
            m_colTime = cursor.getColumnIndex("time");
            m_colVersion = cursor.getColumnIndex("version");
            m_colContentType = cursor.getColumnIndex("content_type");
            m_colStatus = cursor.getColumnIndex("status");
            m_colOutbound = cursor.getColumnIndex("outbound");
            m_colOutofbandFile = cursor.getColumnIndex("outofband_file");
            m_colText = cursor.getColumnIndex("text");
            m_colContentData = cursor.getColumnIndex("content_data");
            m_colThumbnailData = cursor.getColumnIndex("thumbnail_data");
            m_colFromUser = cursor.getColumnIndex("from_user");
            m_colCntDelivered = cursor.getColumnIndex("count_delivered");

            DbChat chat = m_dbStorage.getChat(m_chatId);
            if (chat != null )
            {
                // With last id 120 and 3 new messages this gives 118, the first of 118 to 120; it
                // only lands on a real row when the unread ids run consecutively up to the last
                // id. With 0 new messages it gives 121, which no shown row matches, so no
                // new-message line appears.
                m_firstNewMsgId = chat.getLastMsgId() - chat.getNewMsgCount() + 1;
            }
            // Each cursor swap replaces any value set earlier through showComposing with the
            // buddy's current status.
            m_showComposing = (BuddyStatus.getInstance(m_context).getStatusOfUser(m_strUser) == BuddyStatus.UserStatus.COMPOSING);
        }
        return super.swapCursor(cursor);
    }

    //-------------------------------------------------------------------------
    // Returns the count of list entries. In case of "composing" status, there
    // shall be one more entry.
    //-------------------------------------------------------------------------
    @Override
    public int getCount()
    {
        // The composing row sits after all cursor rows, so it takes the position equal to the
        // cursor's row count.
        if (m_showComposing)
            return super.getCount() + 1;

        return super.getCount();
    }

    //-------------------------------------------------------------------------
    // Returns dedicated view type for last list entry in case of "composing"
    // status.
    //-------------------------------------------------------------------------
    @Override
    public int getItemViewType(int position)
    {
        // With 5 messages and composing on, getCount is 6 and only position 5 gets the composing
        // type.
        if ((m_showComposing) && (position == getCount() - 1))
            return VIEW_TYPE_COMPOSING;
        else
            return VIEW_TYPE_DATA;
    }

    //-------------------------------------------------------------------------
    // Returns the view for the last list entry in case of "composing" status.
    //-------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The composing row must not reach CursorAdapter.getView, because that would try to move
        // the cursor to a position past its last row and fail.
        if (getItemViewType(position) == VIEW_TYPE_COMPOSING)
        {
            // ListView only hands back a view of the same type, so a recycled composing view
            // already has its avatar and click handler; nothing in it depends on position.
            if (convertView == null)
            {
                convertView = m_inflater.inflate(R.layout.activity_message_list_composing, parent, false);
                ImageView userOtherView = convertView.findViewById(R.id.imageViewMsgListUserOther);
                userOtherView.setImageBitmap(m_bmpUserOther);
                userOtherView.setOnClickListener(v ->
                {
                    Intent profileInfoIntent = new Intent(m_context, ProfileInfoActivity.class);
                    profileInfoIntent.putExtra("User", m_strUser);
                    profileInfoIntent.putExtra("ChatId", m_chatId);
                    m_context.startActivity(profileInfoIntent);
                });
            }
            return convertView;
        }
        // Message rows are handled by CursorAdapter, which moves the cursor to the position and
        // calls newView or bindView.
        return super.getView(position, convertView, parent);
    }

    //-------------------------------------------------------------------------
    // Returns a new empty view.
    //-------------------------------------------------------------------------
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflation only; every visible value is set in bindView because rows are recycled between
        // messages.
        return m_inflater.inflate(R.layout.activity_message_list_item, parent, false);
    }

    //-------------------------------------------------------------------------
    // Sets data of the message into the view.
    //-------------------------------------------------------------------------
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // CursorAdapter has already moved the cursor to this row; the helpers below read the
        // current row through both the message and the cursor.
        DbMessage message = createDbMessage(cursor);

        // setupBubbleView may hide the whole row for content it cannot show, so a recycled row
        // must be made visible again before it runs.
        view.setVisibility(View.VISIBLE);
        setupHeaderViews(view, cursor, message);
        setupBubbleView(view, message);
        setupUserView(view, message);
        setupStatusTimeView(view, cursor, message);
        setupMessageLayout(view, message);

        // Stores the message identity on the view itself so code that only holds the row view can
        // read which message it shows.
        view.setTag(R.id.tag_message_id, message.getMsgId());
        view.setTag(R.id.tag_is_outbound, message.isOutbound());
        view.setTag(R.id.tag_content_type, message.getContentType().getValue());
        view.setTag(R.id.tag_file, message.getOutOfBandFile());
    }

    //-------------------------------------------------------------------------
    // Updates header views.
    //-------------------------------------------------------------------------
    private void setupHeaderViews(View view, Cursor cursor, DbMessage message)
    {
        // The new-message line appears only on the row whose id equals the value computed in
        // swapCursor.
        boolean newMsgLine = (message.getMsgId() == m_firstNewMsgId);
        View newMsgLineView = view.findViewById(R.id.viewMsgListNewMsgLine);
        newMsgLineView.setVisibility(newMsgLine ? View.VISIBLE : View.GONE);

        boolean newDay = isNewDay(cursor);
        // A header is needed either at the first row of a day or above the first unread message.
        boolean setDateHeader = (newDay || newMsgLine);

        TextView textViewDate = view.findViewById(R.id.textViewMsgListHdrDate);
        textViewDate.setVisibility(setDateHeader ? View.VISIBLE : View.GONE);

        // When no header is needed, the text is left as it was and only hidden.
        if (!setDateHeader)
        {
            return;
        }

        // When both apply, the text becomes the new-message label, a space, then the day string;
        // otherwise it is just one of the two.
        String strDate = "";
        if (newMsgLine)
        {
            strDate += m_context.getResources().getString(R.string.message_list_new_msg);
        }
        if ((newMsgLine) && (newDay))
        {
            strDate += " ";
        }
        if (newDay)
        {
            strDate += DateHelper.getDayString(m_context, message.getTime());
        }
        textViewDate.setText(strDate);
    }

    //-------------------------------------------------------------------------
    // Updates message bubble views.
    //-------------------------------------------------------------------------
    private void setupBubbleView(View view, DbMessage message)
    {
        // Exactly one of the four bubble views is made visible, or the whole row is hidden. The
        // audio layout is reset on every bind, whichever bubble ends up shown.
        TextView textViewTextBubble = view.findViewById(R.id.textViewMsgListTextBubble);
        TextView textViewEventBubble = view.findViewById(R.id.textViewMsgListEventBubble);
        ImageView imageView = view.findViewById(R.id.imageViewMsgListImageBubble);
        LinearLayout layoutAudioBubble = view.findViewById(R.id.layoutMsgListAudioBubble);
        ((AudioBubbleLayout)layoutAudioBubble).reset();

        // Content counts as unusable when its type is INVALID or INCOMPATIBLE, or when receiving
        // it failed.
        boolean isTypeValid = (
                (message.getContentType() != DbMessage.ContentType.INVALID) &&
                (message.getContentType() != DbMessage.ContentType.INCOMPATIBLE) &&
                (message.getStatus() != DbMessage.Status.REC_FAILED) );

        boolean isLoading = (message.getStatus() == DbMessage.Status.RECEIVING);
        boolean hasThumbnail = (message.getThumbnailBitmap() != null);

        // The branches are checked in order. Valid text and event messages come first. Next,
        // anything with a thumbnail, still receiving, or unusable gets the image bubble, so a
        // valid audio message that has a thumbnail shows as an image. Audio is reached only
        // without a thumbnail.
        if ((isTypeValid) && (message.getContentType() == DbMessage.ContentType.PLAIN))
        {
            textViewTextBubble.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            layoutAudioBubble.setVisibility(View.GONE);
            textViewEventBubble.setVisibility(View.GONE);
            // Text bubbles use the "txt" backgrounds; image and audio bubbles use the "std" ones.
            setBubbleBackground(textViewTextBubble, true, message.isOutbound());
            textViewTextBubble.setText(message.getText());
        }
        else if ((isTypeValid) && (message.getContentType() == DbMessage.ContentType.EVENT))
        {
            textViewEventBubble.setVisibility(View.VISIBLE);
            textViewTextBubble.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            layoutAudioBubble.setVisibility(View.GONE);
            textViewEventBubble.setText(TextBuilder.getDisplayTextForEventMessage(m_context, message));
        }
        else if ((hasThumbnail) || (isLoading) || (!isTypeValid))
        {
            imageView.setVisibility(View.VISIBLE);
            textViewTextBubble.setVisibility(View.GONE);
            layoutAudioBubble.setVisibility(View.GONE);
            textViewEventBubble.setVisibility(View.GONE);
            setBubbleBackground(imageView, false, message.isOutbound());
            setupBubbleImage(imageView, isTypeValid, isLoading, message);
        }
        else if (message.getContentType() == DbMessage.ContentType.AUDIO)
        {
            layoutAudioBubble.setVisibility(View.VISIBLE);
            textViewTextBubble.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            textViewEventBubble.setVisibility(View.GONE);
            setBubbleBackground(layoutAudioBubble, false, message.isOutbound());
            setupBubbleAudio(layoutAudioBubble, message);
        }
        else
        {
            // Hides the row, but it still takes a position in the list; bindView makes it visible
            // again on the next bind.
            view.setVisibility(View.GONE);
        }
    }

    //-------------------------------------------------------------------------
    // Sets the bubble background.
    //-------------------------------------------------------------------------
    private void setBubbleBackground(View view, boolean isText, boolean isOutbound)
    {
        // Outbound messages get green backgrounds and inbound ones yellow; isText picks between
        // the two shapes of each colour.
        int backResId;
        if (isOutbound)
        {
            backResId = (isText ? R.drawable.bubble_txt_green : R.drawable.bubble_std_green);
        }
        else
        {
            backResId = (isText ? R.drawable.bubble_txt_yellow : R.drawable.bubble_std_yellow);
        }

        view.setBackgroundResource(backResId);
    }

    //-------------------------------------------------------------------------
    // Sets the bubble thumbnail image or "loading" picture.
    //-------------------------------------------------------------------------
    private void setupBubbleImage(ImageView imageView, boolean isTypeValid, boolean isLoading, DbMessage message)
    {
        // Loading is checked first, so a row still receiving shows the loading picture even when
        // its content type is INVALID or INCOMPATIBLE.
        if (isLoading)
        {
            imageView.setImageBitmap(m_bmpLoading);
            // A recycled row may still hold the click handler of another message.
            imageView.setOnClickListener(null);
        }
        else if (!isTypeValid)
        {
            imageView.setImageBitmap(m_bmpQuestionMark);
            // Each handler captures the DbMessage of this bind, and the next bind replaces it, so
            // a tap always refers to the message currently shown.
            imageView.setOnClickListener(v ->
            {
                // A failed download takes priority over the type checks, because REC_FAILED can
                // occur with any content type.
                if (message.getStatus() == DbMessage.Status.REC_FAILED)
                {
                    MessageDialog.showError(m_context, R.string.message_download_error);
                }
                else if (message.getContentType() == DbMessage.ContentType.INVALID)
                {
                    MessageDialog.showError(m_context, R.string.message_invalid_error);
                }
                else if (message.getContentType() == DbMessage.ContentType.INCOMPATIBLE)
                {
                    MessageDialog.showError(m_context, R.string.message_incompatible_error);
                }
            });
        }
        else
        {
            // Reaching this branch means the type is usable and not loading, so the caller chose
            // the image bubble because a thumbnail exists, and this bitmap is non-null.
            imageView.setImageBitmap(message.getThumbnailBitmap());
            imageView.setOnClickListener(v ->
            {
                // The message data is built only when the user taps, not on every bind.
                MsgData msgData = MsgDataFactory.createMsgDataFromDbMessage(message);

                int wrappingId;
                // A non-zero package cover always opens the scratch-off screen first, whatever the
                // content type.
                if ((wrappingId = msgData.getPackageCover()) != 0)
                {
                    Intent intent = new Intent(m_context, ScratchOffActivity.class);
                    intent.putExtra("MsgId", message.getMsgId());
                    intent.putExtra("ContentType", message.getContentType().getValue());
                    intent.putExtra("MediaFile", message.getOutOfBandFile());
                    intent.putExtra("WrappingId", wrappingId);
                    m_context.startActivity(intent);
                }
                else if ((message.getContentType() == DbMessage.ContentType.IMAGE) ||
                        ((message.getContentType() == DbMessage.ContentType.PUZZLE) && (msgData.isCompleted())) )
                {
                    // A completed puzzle is shown as a plain image; an unfinished one reaches the
                    // puzzle branch below.
                    Intent intent = new Intent(m_context, ImagePresenterActivity.class);
                    intent.putExtra("MediaFile", message.getOutOfBandFile());
                    m_context.startActivity(intent);
                }
                else if (message.getContentType() == DbMessage.ContentType.VIDEO)
                {
                    Intent intent = new Intent(m_context, VideoPresenterActivity.class);
                    intent.putExtra("MediaFile", message.getOutOfBandFile());
                    m_context.startActivity(intent);
                }
                else if (message.getContentType() == DbMessage.ContentType.PUZZLE)
                {
                    // The cast relies on the factory returning puzzle data for PUZZLE messages.
                    // Types not matched by any branch, such as audio with a thumbnail, do nothing
                    // on tap.
                    MsgDataPuzzle puzzleData = (MsgDataPuzzle) msgData;
                    Intent intent = new Intent(m_context, PuzzlePresenterActivity.class);
                    intent.putExtra("MsgId", message.getMsgId());
                    intent.putExtra("MediaFile", message.getOutOfBandFile());
                    intent.putExtra("GridCount", puzzleData.getGrid());
                    intent.putExtra("GridOrder", puzzleData.getOrder());
                    m_context.startActivity(intent);
                }
            });
        }
    }

    //-------------------------------------------------------------------------
    // Sets up the view for the audio content.
    //-------------------------------------------------------------------------
    private void setupBubbleAudio(LinearLayout layoutAudioBubble, DbMessage message)
    {
        // Reached only for AUDIO content, and the cast relies on the factory returning audio data
        // for that type.
        MsgDataAudio audioData = (MsgDataAudio)MsgDataFactory.createMsgDataFromDbMessage(message);
        ((AudioBubbleLayout)layoutAudioBubble).setup(audioData);
    }

    //-------------------------------------------------------------------------
    // Updates image views of user.
    //-------------------------------------------------------------------------
    private void setupUserView(View view, DbMessage message)
    {
        // Outbound rows show the own avatar and inbound rows show the other party's avatar; event
        // rows hide both.
        ImageView userMeView = view.findViewById(R.id.imageViewMsgListUserMe);
        ImageView userOtherView = view.findViewById(R.id.imageViewMsgListUserOther);

        userMeView.setVisibility(message.isOutbound() ? View.VISIBLE : View.GONE);
        if (userMeView.getVisibility() == View.VISIBLE)
        {
            // A failed send swaps the avatar for the redo icon, and a tap asks the hosting
            // activity to resend; the context must be a MessageListActivity for the cast to
            // succeed.
            if (message.getStatus() == DbMessage.Status.SEND_FAILED)
            {
                userMeView.setImageBitmap(m_bmpRedo);
                userMeView.setOnClickListener(v ->
                {
                    MessageListActivity parentActivity = (MessageListActivity) m_context;
                    parentActivity.resendMessage(message);
                });
            }
            else if (message.getContentType() == DbMessage.ContentType.EVENT)
            {
                userMeView.setVisibility(View.GONE);
            }
            else
            {
                userMeView.setImageBitmap(m_bmpUserMe);
                // The own-profile intent carries only the chat id, with no "User" extra, unlike
                // the buddy intents.
                userMeView.setOnClickListener(v ->
                {
                    Intent profileInfoIntent = new Intent(m_context, ProfileInfoActivity.class);
                    profileInfoIntent.putExtra("ChatId", m_chatId);
                    m_context.startActivity(profileInfoIntent);
                });
            }
        }

        userOtherView.setVisibility(message.isOutbound() ? View.GONE : View.VISIBLE);
        if (userOtherView.getVisibility() == View.VISIBLE)
        {
            // A failed receive shows the redo icon on the inbound side, and a tap asks the
            // activity to download the message again.
            if (message.getStatus() == DbMessage.Status.REC_FAILED)
            {
                userOtherView.setImageBitmap(m_bmpRedo);
                userOtherView.setOnClickListener(v ->
                {
                    MessageListActivity parentActivity = (MessageListActivity) m_context;
                    parentActivity.downloadMessage(message);
                });
            }
            else if (message.getContentType() == DbMessage.ContentType.EVENT)
            {
                userOtherView.setVisibility(View.GONE);
            }
            else if (isGroupChat())
            {
                // In a group chat each row shows its own sender, so the image is decoded on every
                // bind, and the sender is captured for the profile intent.
                String fromUser = message.getFromUser();
                userOtherView.setImageBitmap(BitmapHelper.getBuddyImage(m_context, fromUser));
                userOtherView.setOnClickListener(v ->
                {
                    Intent profileInfoIntent = new Intent(m_context, ProfileInfoActivity.class);
                    profileInfoIntent.putExtra("User", fromUser);
                    profileInfoIntent.putExtra("ChatId", m_chatId);
                    m_context.startActivity(profileInfoIntent);
                });
            }
            else
            {
                userOtherView.setImageBitmap(m_bmpUserOther);
                userOtherView.setOnClickListener(v ->
                {
                    Intent profileInfoIntent = new Intent(m_context, ProfileInfoActivity.class);
                    profileInfoIntent.putExtra("User", m_strUser);
                    profileInfoIntent.putExtra("ChatId", m_chatId);
                    m_context.startActivity(profileInfoIntent);
                });
            }
        }
    }

    //-------------------------------------------------------------------------
    // Sets up the view for the status and timestamp.
    //-------------------------------------------------------------------------
    private void setupStatusTimeView(View view, Cursor cursor, DbMessage message)
    {
        // Event rows show no status or time; all other rows align the line with the bubble's side.
        TextView textViewStatusTime = view.findViewById(R.id.textViewMsgListStatusTime);

        if (message.getContentType() == DbMessage.ContentType.EVENT)
        {
            textViewStatusTime.setVisibility(View.GONE);
            return;
        }

        textViewStatusTime.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)textViewStatusTime.getLayoutParams();
        // The layout params object is changed in place; the setText call that follows makes the
        // view lay out again.
        lp.gravity = message.isOutbound() ? Gravity.RIGHT : Gravity.LEFT;
        textViewStatusTime.setText(getStatusString(cursor, message));
    }

    //-------------------------------------------------------------------------
    // Sets alignment of the message depending on the outbound status.
    //-------------------------------------------------------------------------
    private void setupMessageLayout(View view, DbMessage message)
    {
        // Outbound bubbles sit bottom-right and inbound ones bottom-left within the row.
        LinearLayout layoutMessage = view.findViewById(R.id.layoutMsgListMessage);
        if (message.isOutbound())
        {
            layoutMessage.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        }
        else
        {
            layoutMessage.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        }
    }

    //-------------------------------------------------------------------------
    // Returns a DbMessage object filled with the data of the current record.
    //-------------------------------------------------------------------------
    private DbMessage createDbMessage(Cursor cursor)
    {
        // Every field is read through the indexes cached in swapCursor, so a cursor missing any of
        // these columns cannot be bound.
        long chatId = cursor.getLong(m_colChatId);
        DbMessage message = new DbMessage(chatId);
        message.setMsgId(cursor.getLong(m_colId));
        long millis = cursor.getLong(m_colTime);
        message.setTime(new Date(millis));
        message.setVersion(cursor.getInt(m_colVersion));
        message.setContentType(DbMessage.ContentType.getType(cursor.getInt(m_colContentType)));
        message.setStatus(DbMessage.Status.getType(cursor.getInt(m_colStatus)));
        // The outbound flag is stored as an integer; any non-zero value counts as outbound.
        message.setOutbound(cursor.getInt(m_colOutbound) != 0);
        message.setOutOfBandFile(cursor.getString(m_colOutofbandFile));
        message.setText(cursor.getString(m_colText));
        message.setContentData(cursor.getBlob(m_colContentData));

        byte[] blobThumbnailData = cursor.getBlob(m_colThumbnailData);
        message.setThumbnailData(blobThumbnailData);
        // The thumbnail is decoded on every bind; a null blob, or bytes BitmapFactory cannot
        // decode, leaves the bitmap null, which setupBubbleView treats as having no thumbnail.
        Bitmap bmpThumbnailImage = (blobThumbnailData != null) ? BitmapFactory.decodeByteArray(blobThumbnailData, 0, blobThumbnailData.length) : null;
        message.setThumbnailBitmap(bmpThumbnailImage);

        message.setFromUser(cursor.getString(m_colFromUser));
        message.setCountDelivered(cursor.getInt(m_colCntDelivered));
        return message;
    }

    //-------------------------------------------------------------------------
    // Checks if the day of the current row is different than the day of the
    // previous row - in such case, a date header shall be displayed.
    //-------------------------------------------------------------------------
    private boolean isNewDay(Cursor cursor)
    {
        // Compares the calendar day of this row with the previous row in the device's default time
        // zone, using both day-of-year and year. For example, day 40 of one year against day 40 of
        // the next year still counts as a new day.
        int posNext = cursor.getPosition();
        if (posNext == 0)
        {
            // This is the first row, so current row is always the new day.
            return true;
        }
        long nextMillis = cursor.getLong(m_colTime);
        Date nextDate = new Date(nextMillis);
        Calendar calNext = new GregorianCalendar();
        calNext.setTime(nextDate);
        int nextDayOfYear = calNext.get(Calendar.DAY_OF_YEAR);
        int nextYear = calNext.get(Calendar.YEAR);
        // The cursor is shared with bindView and the other helpers, so after reading the previous
        // row it must go back to this row before returning.
        cursor.moveToPosition(posNext - 1);
        long prevMillis = cursor.getLong(m_colTime);
        Date prevDate = new Date(prevMillis);
        Calendar calPrev = new GregorianCalendar();
        calPrev.setTime(prevDate);
        int prevDayOfYear = calPrev.get(Calendar.DAY_OF_YEAR);
        int prevYear = calPrev.get(Calendar.YEAR);
        cursor.moveToPosition(posNext) ;
        return ((nextDayOfYear != prevDayOfYear) || (nextYear != prevYear));
    }

    //-------------------------------------------------------------------------
    // Checks if the view of the current row shall display the sender name,
    // i.e. if the previous row is not an inbound message of the same sender.
    //-------------------------------------------------------------------------
    private boolean showSenderName(Cursor cursor, DbMessage message)
    {
        // Steps back one row the same way as isNewDay and restores the position before any of the
        // checks below.
        int posNext = cursor.getPosition();
        if (posNext == 0)
        {
            return true;
        }
        cursor.moveToPosition(posNext - 1);

        boolean prevOutbound                  = (cursor.getInt(m_colOutbound) != 0);
        DbMessage.ContentType prevContentType = DbMessage.ContentType.getType(cursor.getInt(m_colContentType));
        String prevFromUser                   = cursor.getString(m_colFromUser);
        cursor.moveToPosition(posNext) ;

        // The name is shown after a row with no sender, after an outbound row, and after an event.
        // A current message with no sender never shows a name; otherwise the name appears only
        // when the sender differs from the previous one.
        if (prevFromUser == null)
        {
            return true;
        }
        if (prevOutbound)
        {
            return true;
        }
        if (prevContentType == DbMessage.ContentType.EVENT)
        {
            return true;
        }
        if (message.getFromUser() == null)
        {
            return false;
        }
        // Exact, case-sensitive comparison of the two sender strings.
        return (prevFromUser.compareTo(message.getFromUser()) != 0);
    }

    //-------------------------------------------------------------------------
    // Returns the displayed string for the status and timestamp view.
    //-------------------------------------------------------------------------
    private String getStatusString(Cursor cursor, DbMessage message)
    {
        // Statuses not listed in the switch leave the status text empty, so only the time is
        // shown.
        String strStatus="";
        switch(message.getStatus())
        {
            case SENDING:
                strStatus = m_context.getResources().getString(R.string.message_list_sending);
                break;
            case SENT:
                // In a group chat, a sent message with 3 deliveries reads "3" followed by the
                // delivered label; with none it falls back to the sent label.
                if (!isGroupChat())
                {
                    strStatus = m_context.getResources().getString(R.string.message_list_sent);
                }
                else if (message.getCountDelivered() > 0)
                {
                    strStatus = message.getCountDelivered() + " " + m_context.getResources().getString(R.string.message_list_delivered);
                }
                else
                {
                    strStatus = m_context.getResources().getString(R.string.message_list_sent);
                }
                break;
            case RECEIVING:
                strStatus = m_context.getResources().getString(R.string.message_list_receiving);
                break;
            // In a group chat DELIVERED uses the "all delivered" label, as partial delivery is
            // reported through the count under SENT.
            case DELIVERED:
                if (!isGroupChat())
                {
                    strStatus = m_context.getResources().getString(R.string.message_list_delivered);
                }
                else
                {
                    strStatus = m_context.getResources().getString(R.string.message_list_all_delivered);
                }
                break;
            case SEND_FAILED:
            case REC_FAILED:
                strStatus = m_context.getResources().getString(R.string.message_list_failed);
                break;
        }

        String strText = "";
        // Outbound text reads status then time; inbound text reads time then status. When an
        // inbound row has no status, a group chat adds four spaces and the sender's name if
        // showSenderName allows it.
        if (message.isOutbound())
        {
            if (!strStatus.isEmpty())
            {
                strText += strStatus + " ";
            }
            strText += DateHelper.formatTime(m_context, message.getTime());
        }
        else
        {
            strText += DateHelper.formatTime(m_context, message.getTime());
            if (!strStatus.isEmpty())
            {
                strText += " " + strStatus;
            }
            else if ((isGroupChat()) && (showSenderName(cursor, message)))
            {
                strText += "    " + UserDictionary.getInstance().getNameOfUser(m_context, message.getFromUser());
            }
        }
        return strText;
    }

    //-------------------------------------------------------------------------
    // Checks if this list is for group chat.
    //-------------------------------------------------------------------------
    private boolean isGroupChat()
    {
        // An empty user string marks a group chat, so strUser must not be null.
        return m_strUser.isEmpty();
    }

    //-------------------------------------------------------------------------
    // Returns the count of view types (data and "composing").
    //-------------------------------------------------------------------------
    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of view type constants, so ListView keeps separate recycle pools
        // for message rows and the composing row.
        return 2;
    }
}
