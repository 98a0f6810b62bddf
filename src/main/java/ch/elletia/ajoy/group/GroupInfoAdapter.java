/*
 * Feeds a list of group occupants from a Cursor into list rows showing each member's name, avatar
 * and an administrator label. Column indexes are looked up whenever a new cursor is swapped in,
 * and bindView reads each row through those indexes. Avatars come from AvatarCache by user and
 * fall back to a default drawable.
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
import ch.elletia.ajoy.storage.avatar.AvatarCache;

class GroupInfoAdapter extends CursorAdapter {
  private final LayoutInflater m_inflater;
  private int m_colName;
  private int m_colUser;
  private int m_colIsAdmin;

  public GroupInfoAdapter(Context context) {
    super(context, null, 0);
    m_inflater = LayoutInflater.from(context);
  }

  @Override
  public Cursor swapCursor(Cursor c) {
    if (c != null) {
      m_colUser = c.getColumnIndex("user");
      m_colName = c.getColumnIndex("name");
      m_colIsAdmin = c.getColumnIndex("is_admin");
    }
    return super.swapCursor(c);
  }

  @Override
  public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    return m_inflater.inflate(R.layout.activity_group_info_list_item, parent, false);
  }

  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    TextView textViewName = view.findViewById(R.id.textViewGroupInfoListItemName);
    textViewName.setText(cursor.getString(m_colName));

    ImageView imageView = view.findViewById(R.id.imageViewGroupInfoListItemUser);
    String user = cursor.getString(m_colUser);

    // The default drawable is used when the user is empty, no cached bytes exist, or decoding
    // returns null.
    boolean displayedUserImage = false;
    if (user != null && !user.isEmpty()) {
      AvatarCache cache = AvatarCache.getInstance(context);
      byte[] image = cache.getImage(user);
      if (image != null && image.length > 0) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
          displayedUserImage = true;
        }
      }
    }
    if (!displayedUserImage) {
      imageView.setImageResource(R.drawable.user);
    }

    TextView textViewAdmin = view.findViewById(R.id.textViewGroupInfoListItemAdmin);
    // A null is_admin counts as not admin; any positive value, for example 1, shows the label,
    // while 0 shows an empty string.
    boolean isAdmin = !cursor.isNull(m_colIsAdmin) && cursor.getInt(m_colIsAdmin) > 0;
    textViewAdmin.setText((isAdmin) ? context.getResources().getString(R.string.group_info_administrator) : "");
  }
}
