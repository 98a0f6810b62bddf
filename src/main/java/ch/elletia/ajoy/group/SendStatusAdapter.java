/*
 * Binds send status rows of one message, one row per recipient, to list items showing avatar,
 * name, date and time. Rows are expected sorted by status so that equal statuses are adjacent, and
 * the first row of each run shows a header with that status and how many of all recipients are in
 * it. Column indexes are cached when a cursor is swapped in and reused for each row. The helper
 * methods move the shared cursor to read other rows and then restore its position.
 */
package ch.elletia.ajoy.group;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.UserDictionary;
import ch.elletia.ajoy.storage.avatar.AvatarCache;
import ch.elletia.ajoy.utilities.DateHelper;

import java.util.Calendar;
import java.util.Date;

class SendStatusAdapter extends CursorAdapter
{
    /**
     * Column indexes are set whenever a non-null cursor is swapped in; bindView relies on that
     * having happened first.
     */
    private int m_colToUser;
    private int m_colStatus;
    private int m_colTime;

    private final LayoutInflater m_inflater;

    public SendStatusAdapter(SendStatusActivity activity)
    {
        super(activity, null, 0);

        m_inflater = LayoutInflater.from(activity);
    }

    @Override
    public Cursor swapCursor(Cursor c)
    {
        // A null cursor keeps the old indexes, which is harmless because the list then has no rows
        // to bind.
        if (c != null)
        {
            m_colToUser = c.getColumnIndex("to_user");
            m_colStatus = c.getColumnIndex("status");
            m_colTime = c.getColumnIndex("time");
        }
        return super.swapCursor(c);
    }

    // Creation
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return m_inflater.inflate(R.layout.activity_send_status_item, parent, false);
    }

    // Update the view
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Get relative values
        boolean bHeaderVisible = isNewStatusGroup(cursor);

        // Header
        TextView textViewHeader = view.findViewById(R.id.textViewSendStatusHeaderTitle);
        // The header is visible only on the first row of a run of equal statuses.
        textViewHeader.setVisibility(bHeaderVisible ? View.VISIBLE : View.GONE);
        if (textViewHeader.getVisibility() == View.VISIBLE)
        {
            DbMessage.Status status = DbMessage.Status.getType(cursor.getInt(m_colStatus));

            String strHeaderFormatString;
            switch (status)
            {
                case SENDING:
                    strHeaderFormatString = context.getString(R.string.group_send_status_sending_to);
                    // The arguments are the size of the current run and the total row count; for
                    // example, with statuses SENT, SENT, DELIVERED, DELIVERED, DELIVERED, row 0
                    // gets 2 and 5 and row 2 gets 3 and 5.
                    strHeaderFormatString = String.format(strHeaderFormatString, getCurrentStatusCount(cursor), cursor.getCount());
                    break;

                case SENT:
                    strHeaderFormatString = context.getString(R.string.group_send_status_sent_to);
                    strHeaderFormatString = String.format(strHeaderFormatString, getCurrentStatusCount(cursor), cursor.getCount());
                    break;

                case DELIVERED:
                    strHeaderFormatString = context.getString(R.string.group_send_status_delivered_to);
                    strHeaderFormatString = String.format(strHeaderFormatString, getCurrentStatusCount(cursor), cursor.getCount());
                    break;

                case SEND_FAILED:
                    strHeaderFormatString = context.getString(R.string.group_send_status_failed_to);
                    strHeaderFormatString = String.format(strHeaderFormatString, getCurrentStatusCount(cursor), cursor.getCount());
                    break;

                default:
                    // Any other status leaves the header visible but empty.
                    strHeaderFormatString = "";
                    break;
            }
            textViewHeader.setText(strHeaderFormatString);
        }

        // User image
        ImageView imageViewUserPhoto = view.findViewById(R.id.imageViewSendStatusItemUser);
        String toUser = cursor.getString(m_colToUser);

        // Falls back to the default user drawable when there is no cached avatar or its bytes do
        // not decode, which also replaces an avatar left in a recycled view.
        boolean bAvatarLoaded = false;
        byte[] abtImage = AvatarCache.getInstance(context).getImage(toUser);
        if (abtImage != null && abtImage.length > 0)
        {
            Bitmap bitmap = BitmapFactory.decodeByteArray(abtImage, 0, abtImage.length);
            if (bitmap != null)
            {
                imageViewUserPhoto.setImageBitmap(bitmap);
                bAvatarLoaded = true;
            }
        }
        if (!bAvatarLoaded)
            imageViewUserPhoto.setImageResource(R.drawable.user);

        // User name
        TextView textViewUserName = view.findViewById(R.id.textViewSendStatusItemName);
        textViewUserName.setText(UserDictionary.getInstance().getNameOfUser(context, toUser));

        // Date
        long iTimeMillis = cursor.getLong(m_colTime);

        Calendar calCurrent = Calendar.getInstance();

        Date dateMsg = new Date(iTimeMillis);
        calCurrent.setTime(dateMsg);

        TextView textViewSendStatusItemDate = view.findViewById(R.id.textViewSendStatusItemDate);
        textViewSendStatusItemDate.setText(DateHelper.formatDate(context, dateMsg));

        // Time
        TextView textViewSendStatusItemTime = view.findViewById(R.id.textViewSendStatusItemTime);
        textViewSendStatusItemTime.setText(DateHelper.formatTime(context, dateMsg));
    }

    /**
     * Compares the current row's status with the previous row's, moving the cursor back one row
     * and then returning it, so that bindView's later reads still see its own row.
     */
    private boolean isNewStatusGroup(Cursor cursor)
    {
        // First row has always a label
        int iPosition = cursor.getPosition();
        if (iPosition == 0)
            return true;

        // Compare mismatch with current and previous msg
        DbMessage.Status curStatus = DbMessage.Status.getType(cursor.getInt(m_colStatus));

        cursor.moveToPosition(iPosition - 1);
        DbMessage.Status beforeStatus = DbMessage.Status.getType(cursor.getInt(m_colStatus));
        cursor.moveToPosition(iPosition);

        return (curStatus != beforeStatus);
    }

    /**
     * Counts rows from the current position forward while their status equals the current one;
     * because it is called only on a header row, the result is the size of the whole run.
     * moveToNext can leave the cursor past the last row, so the position is restored before
     * returning.
     */
    private int getCurrentStatusCount(Cursor cursor)
    {
        int count = 0;

        int iPosition = cursor.getPosition();

        DbMessage.Status curStatus = DbMessage.Status.getType(cursor.getInt(m_colStatus));
        count++;

        while (cursor.moveToNext() && DbMessage.Status.getType(cursor.getInt(m_colStatus)) == curStatus)
            count++;

        cursor.moveToPosition(iPosition);

        return count;
    }
}
