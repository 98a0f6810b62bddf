/*
 * Renders one chat list row per cursor row. swapCursor resolves the column indexes once per
 * cursor, and bindView reads them for each row. A row counts as a group chat when group_name is
 * not null, which selects the image source and name. The row also shows the last message preview,
 * its time and the unread count. The chat id, name, number and jabber id are stored as view tags
 * so code holding the row view can read them without the cursor.
 */
package ch.elletia.ajoy;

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

import androidx.core.content.ContextCompat;

import ch.elletia.ajoy.storage.BuddyStatus;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.avatar.AvatarCache;
import ch.elletia.ajoy.utilities.DateHelper;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.utilities.TextBuilder;

import java.io.File;
import java.util.Date;

public class ChatListAdapter extends CursorAdapter
{
	private final LayoutInflater m_inflater;

	/**
	 * Column indexes are set in swapCursor; getColumnIndex yields -1 for a column the cursor
	 * lacks.
	 */
	private int m_colContactName;
	private int m_colGroupName;
	private int m_colGroupImage;
	private int m_colJabNumId;
	private int m_colNumber;
	private int m_colType;
	private int m_colText;
	private int m_colTime;
	private int m_colCount;
	private int m_colChatId;
	private int m_colLastMsgId;


	/**
	 * Starts with no cursor and flags 0 (no automatic requery); rows appear once a cursor is
	 * passed to swapCursor.
	 */
	public ChatListAdapter(Context context)
	{
		super(context, null, 0);

		m_inflater = LayoutInflater.from(context);
	}

	@Override
	public Cursor swapCursor(Cursor cursor)
	{
		// A null cursor leaves the old indexes in place, which is harmless because no rows are
		// bound.
		if (cursor != null)
		{
			m_colContactName = cursor.getColumnIndex("name");
			m_colGroupName = cursor.getColumnIndex("group_name");
			m_colGroupImage = cursor.getColumnIndex("image");

			m_colJabNumId = cursor.getColumnIndex("jab_num_id");
			m_colNumber = cursor.getColumnIndex("number");
			m_colType = cursor.getColumnIndex("content_type");
			m_colText = cursor.getColumnIndex("text");
			m_colTime = cursor.getColumnIndex("time");
			m_colCount = cursor.getColumnIndex("new_msg_count");
			m_colChatId = cursor.getColumnIndex("_id");
			m_colLastMsgId = cursor.getColumnIndex("last_msg_id");
		}

		return super.swapCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View v = m_inflater.inflate(R.layout.activity_chat_list_item, parent, false);

		// use only one line if a big font is used
		TextView textView = v.findViewById(R.id.textViewChatListItemText);
		float fontScale = context.getResources().getConfiguration().fontScale;
		// For example, a fontScale of 1.15 limits the preview to one line, while 1.0 keeps the
		// line count from the layout.
		if (fontScale > 1.0f)
			textView.setLines(1);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		String name = null;
		String number = null;

		// user image
		ImageView imageView = view.findViewById(R.id.imageViewChatListItemUser);
		boolean imageSet = false;

		if (isGroupChat(cursor))
		{
			// group image
			String groupImage = cursor.getString(m_colGroupImage);
			if (groupImage != null && !groupImage.isEmpty())
			{
				File imageFile = StorageHelper.getGroupFile(context, groupImage);
				if (imageFile != null)
				{
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
					if (bitmap != null)
					{
						imageView.setImageBitmap(bitmap);
						imageSet = true;
					}
				}
			}
		}
		else
		{
			// single user avatar
			String fullNumber = cursor.getString(m_colNumber);
			if (fullNumber != null && !fullNumber.isEmpty())
			{
				// Drops the first character of the stored number; for example, a stored "x123" is
				// looked up as "123". The status lookup below uses the same shortened value.
				number = fullNumber.substring(1);
				byte[] avatar = AvatarCache.getInstance(context).getImage(number);
				if (avatar != null && avatar.length > 0)
				{
					Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
					if (bitmap != null)
					{
						imageView.setImageBitmap(bitmap);
						imageSet = true;
					}
				}
			}
		}

		// Views are recycled, so without this fallback a row lacking an image would keep the
		// previous row's picture.
		if (!imageSet)
		{
			int resId = R.drawable.user;
			if (isGroupChat(cursor))
				resId = R.drawable.group_default;

			imageView.setImageResource(resId);
		}

		// name (group, contact, status)
		int textColor = ContextCompat.getColor(context, R.color.chat_list_name);
		String displayName;
		if (isGroupChat(cursor))
		{
			// A null name becomes "", so the tag and display never receive null.
			name = cursor.isNull(m_colGroupName) ? "" : cursor.getString(m_colGroupName);
			displayName = name;
		}
		else
		{
			name = cursor.isNull(m_colContactName) ? "" : cursor.getString(m_colContactName);
			displayName = name;

			// check if we have a status for this user
			BuddyStatus.UserStatus status = BuddyStatus.getInstance(context).getStatusOfUser(number);
			// number is null when the row has no number. Only ACTIVE and COMPOSING replace the
			// name.
			if (status == BuddyStatus.UserStatus.ACTIVE || status == BuddyStatus.UserStatus.COMPOSING)
			{
				// Uses the first space-separated word; for example, "A B" shows as "A" followed by
				// the status text.
				String firstName = name.split(" ")[0];
				String statusText;
				if (status == BuddyStatus.UserStatus.ACTIVE)
					statusText = firstName + " " + context.getResources().getString(R.string.user_status_online);
				else
					statusText = firstName + " " + context.getResources().getString(R.string.user_status_composing);

				displayName = statusText;
				textColor = ContextCompat.getColor(context, R.color.online_status);
			}
		}

		TextView textView = view.findViewById(R.id.textViewChatListItemName);
		textView.setText(displayName);
		textView.setTextColor(textColor);

		// message text
		textView = view.findViewById(R.id.textViewChatListItemText);

		String text;
		// The stored integer is mapped to a content type; any type not listed below shows an empty
		// preview.
		DbMessage.ContentType type = DbMessage.ContentType.getType(cursor.getInt(m_colType));
		switch (type)
		{
			case PLAIN:
				text = cursor.getString(m_colText);
				break;

			case IMAGE:
				text = context.getString(R.string.placeholder_image);
				break;

			case AUDIO:
				text = context.getString(R.string.placeholder_audio);
				break;

			case VIDEO:
				text = context.getString(R.string.placeholder_video);
				break;

			case PUZZLE:
				text = context.getString(R.string.placeholder_puzzle);
				break;

			case EVENT:
				// Event rows have no stored text, so the display text is built from the last
				// message id.
				long messageId = cursor.getLong(m_colLastMsgId);
				text = TextBuilder.getDisplayTextForEventMessage(context, messageId);
				break;

			default:
				text = "";
				break;
		}

		textView.setText(text);

		// message time
		TextView textViewDate = view.findViewById(R.id.textViewChatListItemDate);

		text = "";
		long time = cursor.getLong(m_colTime);
		// A time of zero or less leaves the date empty; otherwise it is read as epoch
		// milliseconds.
		if (time > 0)
			text = DateHelper.getTimeString(context, new Date(time));
		textViewDate.setText(text);

		// new message count
		textView = view.findViewById(R.id.textViewChatListItemCount);

		int newMsgCount = cursor.getInt(m_colCount);
		// GONE removes the badge from the layout, and clearing the text keeps a recycled view from
		// showing a stale count.
		if (newMsgCount > 0)
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(String.valueOf(newMsgCount));
		}
		else
		{
			textView.setVisibility(View.GONE);
			textView.setText("");
		}

		// set tags (chat id, name, number, jabber number id)
		Long chatTag = -1L;
		// Tags default to -1 and "" when their columns are null, so readers never get a null id or
		// number.
		Long jabberTag = -1L;
		String numberTag = "";

		if (!cursor.isNull(m_colChatId))
			chatTag = cursor.getLong(m_colChatId);

		if (!cursor.isNull(m_colJabNumId))
			jabberTag = cursor.getLong(m_colJabNumId);

		if (!cursor.isNull(m_colNumber))
			numberTag = cursor.getString(m_colNumber);

		view.setTag(R.id.tag_chat_id, chatTag);
		view.setTag(R.id.tag_name, name);
		view.setTag(R.id.tag_number, numberTag);
		view.setTag(R.id.tag_jabber_num_id, jabberTag);
	}

	/**
	 * Only group_name decides the chat kind, so a group row with a null name would be treated as a
	 * single chat.
	 */
	private boolean isGroupChat(Cursor cursor)
	{
		return !cursor.isNull(m_colGroupName);
	}
}
