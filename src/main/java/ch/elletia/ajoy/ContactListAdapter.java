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

import ch.elletia.ajoy.storage.avatar.AvatarCache;

public class ContactListAdapter
	extends CursorAdapter
{
	/** Disabled users ... if group contact is selected (to invite new group members) */
	private final String[] m_disabledUsers;

	/** Inflater for contact list item */
	private final LayoutInflater m_inflater;

	/** ID column */
	private int m_colId;

	/** Name column */
	private int m_colName;

	/** Jabber number ID column */
	private int m_colJabNumId;

	/** Number column */
	private int m_colJabNumber;

	/** Chat ID column */
	private int m_colChatId;


	/**
	 * Constructor
	 *
	 * @param activity Contact list activity
	 */
	public ContactListAdapter(ContactListActivity activity) {
		super(activity, null, 0);

		m_inflater = LayoutInflater.from(activity);
		m_disabledUsers = activity.getDisabledUsers();
	}

	/**
	 * @see android.widget.CursorAdapter#swapCursor(Cursor)
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Column indexes must be read before the base swap notifies the list, because bindView
		// uses them. A null cursor keeps the previous indexes. The names match the projection in
		// ContactListFragment, where the chat ID is aliased to "chat_id".
		if (newCursor != null) {
			m_colId = newCursor.getColumnIndex("_id");
			m_colName = newCursor.getColumnIndex("name");
			m_colJabNumId = newCursor.getColumnIndex("jab_num_id");
			m_colJabNumber = newCursor.getColumnIndex("number");
			m_colChatId = newCursor.getColumnIndex("chat_id");
		}

		return super.swapCursor(newCursor);
	}

	/**
	 * @see android.widget.CursorAdapter#newView(Context, Cursor, ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return m_inflater.inflate(R.layout.activity_contact_list_item, parent, false);
	}

	/**
	 * @see android.widget.CursorAdapter#bindView(View, Context, Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Group lines
		boolean isNewGroup = isNewGroup(cursor);
		TextView textViewContactListGroupBackground = view.findViewById(R.id.textViewContactListGroupBackground);

		textViewContactListGroupBackground.setVisibility(isNewGroup ? View.VISIBLE : View.GONE);

		TextView textViewContactListGroupTitle = view.findViewById(R.id.textViewContactListGroupTitle);

		textViewContactListGroupTitle.setVisibility(isNewGroup ? View.VISIBLE : View.GONE);

		if (textViewContactListGroupTitle.getVisibility() == View.VISIBLE)
			textViewContactListGroupTitle.setText(cursor.getString(m_colName).substring(0, 1).toUpperCase());

		// Contact name
		TextView textViewContactListItemName = view.findViewById(R.id.textViewContactListItemName);

		textViewContactListItemName.setText(cursor.getString(m_colName));

		// Logo if this contact has a jabber number ID
		ImageView imageViewContactListItemLogo = view.findViewById(R.id.imageViewContactListItemLogo);
		boolean hasJabNumId = !cursor.isNull(m_colJabNumId);

		imageViewContactListItemLogo.setVisibility(hasJabNumId ? View.VISIBLE : View.INVISIBLE);

		// User image
		ImageView imageViewContactListItemUser = view.findViewById(R.id.imageViewContactListItemUser);

		boolean imageSet = false;
		String jabberNumber = "";

		if (hasJabNumId) {
			jabberNumber = cursor.getString(m_colJabNumber);

			if (jabberNumber != null && !jabberNumber.isEmpty()) {
				// Load from avatar cache
				AvatarCache avatarCache = AvatarCache.getInstance(context);

				// The first character of the number is dropped. The same trimmed value is used for
				// the avatar lookup and for the disabled-user match.
				jabberNumber = jabberNumber.substring(1);
				byte[] imageData = avatarCache.getImage(jabberNumber);

				if (imageData != null && imageData.length > 0) {
					Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

					if (image != null) {
						imageViewContactListItemUser.setImageBitmap(image);
						imageSet = true;
					}
				}
			}
		}

		// The default image is also set when an avatar exists but cannot be decoded, so a recycled
		// row never keeps another contact's picture.
		if (!imageSet)
			imageViewContactListItemUser.setImageResource(R.drawable.user);

		// Disable user (if group contact is selected)
		if (m_disabledUsers != null) {
			boolean disable = isDisabledUser(jabberNumber);

			// A clickable row view handles the tap itself, so the ListView's item click never
			// fires for disabled users. Other rows keep the list's click handling.
			view.setClickable(disable);
			view.setAlpha(disable ? 0.3f : 1.0f);
		}

		// Set tags
		view.setTag(R.id.tag_contact_id, cursor.isNull(m_colId) ? null : cursor.getLong(m_colId));
		view.setTag(R.id.tag_jabber_num_id, cursor.isNull(m_colJabNumId) ? null : cursor.getLong(m_colJabNumId));
		view.setTag(R.id.tag_chat_id, cursor.isNull(m_colChatId) ? null : cursor.getLong(m_colChatId));
		view.setTag(R.id.tag_name, cursor.isNull(m_colName) ? null : cursor.getString(m_colName));
		view.setTag(R.id.tag_number, cursor.isNull(m_colJabNumber) ? null : cursor.getString(m_colJabNumber));
	}

	/**
	 * Determine, if the current cursor position starts a new group
	 *
	 * @param cursor Cursor
	 * @return New group
	 */
	private boolean isNewGroup(Cursor cursor) {
		int currPos = cursor.getPosition();

		if (currPos == 0)
			return true;

		// Letters are compared in lower case to match the LOWER(contact.name) sort order. For
		// example, "anna" and "Bob" form two groups, and "Anna" and "alex" form one.
		char letterCurrent = Character.toLowerCase(cursor.getString(m_colName).charAt(0));

		// The cursor is moved back to currPos afterwards, because bindView reads the current row
		// again after this call.
		cursor.moveToPosition(currPos - 1);

		char letterPrev =  Character.toLowerCase(cursor.getString(m_colName).charAt(0));

		cursor.moveToPosition(currPos);
		return letterCurrent != letterPrev;
	}

	/**
	 * Is this user disabled ?
	 *
	 * @param jabberNumber Jabber number
	 * @return User disabled
	 */
	private boolean isDisabledUser(String jabberNumber) {
		for (String user : m_disabledUsers) {
			if (user.equals(jabberNumber))
				return true;
		}

		return false;
	}
}
