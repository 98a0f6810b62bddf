package ch.elletia.ajoy.group;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.avatar.AvatarCache;

/**
 * Binds contact rows from the loader's cursor. A row's checkbox reflects whether its user, which
 * is the number without its leading "+", is in the fragment's selection map.
 */
class GroupOccupantsAdapter extends CursorAdapter {
    // Reference to the fragment that contains the list
    private final GroupOccupantsFragment m_fragment;

    // LayoutInflater to get the layouts for the list entry
    private final LayoutInflater m_inflater;

    // Instance fields for the cursor columns (must be updated when changing the cursor)
    private int m_colName;
    private int m_colJabNumber;

    public GroupOccupantsAdapter(GroupOccupantsFragment fragment) {
        // Starts without a cursor. The fragment's loader supplies one through swapCursor().
        super(fragment.getActivity(), null, 0);
        m_fragment = fragment;
        m_inflater = LayoutInflater.from(fragment.getActivity());
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Update column numbers which may be different for the new cursor
        if (newCursor != null) {
            // Column positions are cached per cursor. bindView() depends on them being set before
            // the first bind.
            m_colName      = newCursor.getColumnIndex("name");
            m_colJabNumber = newCursor.getColumnIndex("number");
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Event when creating a view
        return m_inflater.inflate(R.layout.activity_group_occupants_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Event when adding an item at a given position (cursor must be positioned)

        boolean newGroup = isNewGroup(cursor);

        // Show/hide the header that shows the first letter of the contact name
        TextView textViewHeaderBackground = view.findViewById(R.id.textViewGroupOccupantsHeaderBackground);
        textViewHeaderBackground.setVisibility(newGroup ? View.VISIBLE : View.GONE);
        TextView textViewHeaderTitle = view.findViewById(R.id.textViewGroupOccupantsHeaderTitle);
        textViewHeaderTitle.setVisibility(newGroup ? View.VISIBLE : View.GONE);
        // The letter header is shown only on the first row of each initial letter.
        if (textViewHeaderTitle.getVisibility() == View.VISIBLE) {
            String name = cursor.getString(m_colName);
            textViewHeaderTitle.setText(name.substring(0, 1).toUpperCase());
        }

        // Set name
        TextView textViewName = view.findViewById(R.id.textViewGroupOccupantsItemName);
        textViewName.setText(cursor.getString(m_colName));

        // Set the user's picture or default image if image is not available
        ImageView imageView = view.findViewById(R.id.imageViewGroupOccupantsItemUser);
        boolean hasImage = false;
        String numberWithPlus = cursor.getString(m_colJabNumber);
        if (numberWithPlus != null && !numberWithPlus.isEmpty()) {
            // Drops the leading "+" stored in the DB. For example, "+123" becomes the user "123".
            String number = numberWithPlus.substring(1);
            byte[] data = AvatarCache.getInstance(context).getImage(number);
            if (data != null && data.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    hasImage = true;
                }
            }
        }
        // Rows are recycled, so without this default a row could keep the previous contact's
        // picture.
        if (!hasImage) imageView.setImageResource(R.drawable.user);

        // Detect if contact was selected/unselected
        String jabNumber = cursor.isNull(m_colJabNumber) ? null : cursor.getString(m_colJabNumber);
        String name = cursor.isNull(m_colName) ? null : cursor.getString(m_colName);
        String user = (jabNumber != null) ? jabNumber.substring(1) : null;
        CheckBox checkBoxOccupant = view.findViewById(R.id.checkBoxGroupOccupants);
        // Checked state and listener are set on every bind because recycled views carry the
        // previous row's state. The listener captures this row's user and name.
        checkBoxOccupant.setChecked(m_fragment.getGroupOccupant(user) != null);
        checkBoxOccupant.setOnClickListener(v -> {
            // If the checkbox was checked, add the occupant to the list; otherwise remove it
            if (checkBoxOccupant.isChecked()) m_fragment.addGroupOccupant(user, name);
            else m_fragment.removeGroupOccupant(user);
        });
    }

    private boolean isNewGroup(Cursor cursor) {
        // Return if the cursor with the contact entry is the first for a given letter. This is
        // used to show/hide the header that shows the first letter of the contact name

        int currentPos = cursor.getPosition();

        // First position is always a new letter
        if (currentPos == 0) return true;

        // Non-first position: Compare the first character for the current and previous position
        // in lower case mode. This method assumes that the contact list is sorted by name.
        String currentGroup = cursor.getString(m_colName);
        // Moves to the previous row and back. bindView() keeps reading the current row after this
        // call.
        cursor.moveToPosition(currentPos - 1);
        String previousGroup = cursor.getString(m_colName);
        cursor.moveToPosition(currentPos);
        // The comparison is case-insensitive, matching the LOWER(contact.name) sort order of the
        // loader.
        return (Character.toLowerCase(currentGroup.charAt(0)) != Character.toLowerCase(previousGroup.charAt(0)));
    }
}
