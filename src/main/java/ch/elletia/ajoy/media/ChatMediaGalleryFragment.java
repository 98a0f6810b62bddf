/*
 * Shows a chat's media messages of one content type in a three-column grid. A CursorLoader queries
 * the message content URI by chat id and content type, newest first. Each finished load goes to
 * the adapter, updates the empty-state text and notifies the host activity so it can refresh its
 * counts. A tap opens images and puzzles in the image presenter and videos in the video presenter.
 * A long press starts a contextual action mode over one highlighted cell, whose share or save
 * action uses the file name tagged on that cell. reloadMediaGallery switches the content type and
 * restarts the loader; the current type also decides the action title, storage folder and MIME
 * type.
 */
package ch.elletia.ajoy.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.presenter.ImagePresenterActivity;
import ch.elletia.ajoy.presenter.VideoPresenterActivity;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.database.TableMessage;
import ch.elletia.ajoy.utilities.MediaStoreHelper;
import ch.elletia.ajoy.utilities.StorageHelper;

public class ChatMediaGalleryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The margin in pixels around the grid. It is also subtracted twice from the screen width when
     * sizing cells.
     */
    public static final int GALLERY_FRAME = 10;
    private static final String PARAM_CHAT_ID = "ChatId";
    private static final String LOG_TAG = "ChatMediaGalleryFragment";
    /**
     * Set from the host activity in onAttach. onLoadFinished calls it without a check, so the host
     * is expected to implement the interface.
     */
    private OnDataChangedListener m_dataChangedListener;
    private long m_chatId;
    /**
     * Starts as IMAGE in onCreate, matching spinner position 0 in the activity.
     */
    private DbMessage.ContentType m_contentType;
    private ChatMediaGalleryAdapter m_adapter;
    /**
     * The cell highlighted while the action mode is open. Its file tag is what share and save act
     * on.
     */
    private View m_selectedView;
    private TextView m_textViewEmptyInfo;
    private ActionMode m_actionMode;
    private final ActionMode.Callback m_actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.activity_chat_media_gallery_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Images and puzzles share one title. For any other type no title is set and false is
            // returned.
            String cabTitle = null;
            switch (m_contentType) {
                case IMAGE:
                case PUZZLE:
                    cabTitle = getResources().getString(R.string.cab_title_share_image);
                    break;
                case VIDEO:
                    cabTitle = getResources().getString(R.string.cab_title_share_video);
                    break;
            }
            if (cabTitle != null) {
                actionMode.setTitle(cabTitle);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.cabChatMediaGalleryShare) {
                // A cell has already been selected by the long press (or by a later tap) before
                // the mode's items can be clicked.
                shareMedia((String) m_selectedView.getTag(R.id.tag_file));
                actionMode.finish();
                return true;
            }
            else if (itemId == R.id.cabChatMediaGallerySave) {
                saveMedia((String) m_selectedView.getTag(R.id.tag_file));
                actionMode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the mode lets taps open presenters again and lets the next long press start
            // a new mode. The highlight is removed as well.
            m_actionMode = null;
            selectListItem(null);
        }
    };

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    /**
     * The chat id is kept in the arguments so that it survives fragment re-creation.
     */
    public static ChatMediaGalleryFragment newInstance(long chatId) {
        ChatMediaGalleryFragment fragment = new ChatMediaGalleryFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_CHAT_ID, chatId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host does not implement the listener, the failure is logged and the listener
        // stays null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                m_dataChangedListener = (OnDataChangedListener) activity;
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Failed to attach OnDataChangedListener.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_contentType = DbMessage.ContentType.IMAGE;
        m_selectedView = null;
        m_textViewEmptyInfo = null;
        m_actionMode = null;
        // Defaults to 0 if the argument is missing.
        m_chatId = requireArguments().getLong(PARAM_CHAT_ID, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_chat_media_gallery_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_textViewEmptyInfo = view.findViewById(R.id.textViewChatMediaEmptyInfo);

        GridView gridView = view.findViewById(R.id.gridViewChatMediaGallery);
        int frameSize = GALLERY_FRAME * 2;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Three columns fit into the width minus the frame. Example: 1080 px wide gives (1080 -
        // 20) / 3 = 353 px per cell, since integer division drops the remainder.
        int itemSize = (screenWidth - frameSize) / 3;
        m_adapter = new ChatMediaGalleryAdapter(getActivity(), itemSize);
        gridView.setPadding(GALLERY_FRAME, GALLERY_FRAME, GALLERY_FRAME, GALLERY_FRAME);
        gridView.setColumnWidth(itemSize);
        gridView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                R.color.smart_background));
        gridView.setAdapter(m_adapter);
        // Without an action mode a tap opens the presenter for the current type. With a mode open,
        // the tap moves the selection instead and invalidate re-runs onPrepareActionMode.
        gridView.setOnItemClickListener((adapterView, itemView, pos, id) -> {
            if (m_actionMode == null) {
                final String mediaFile = (String) itemView.getTag(R.id.tag_file);
                if ((m_contentType == DbMessage.ContentType.IMAGE) ||
                        (m_contentType == DbMessage.ContentType.PUZZLE)) {
                    Intent intent = new Intent(getContext(), ImagePresenterActivity.class);
                    intent.putExtra("MediaFile", mediaFile);
                    requireContext().startActivity(intent);
                } else if (m_contentType == DbMessage.ContentType.VIDEO) {
                    Intent intent = new Intent(getContext(), VideoPresenterActivity.class);
                    intent.putExtra("MediaFile", mediaFile);
                    requireContext().startActivity(intent);
                }
            }
            else {
                m_actionMode.invalidate();
                selectListItem(itemView);
            }
        });
        // While a mode is already open, the long press is not consumed and no second mode starts.
        gridView.setOnItemLongClickListener((adapterView, itemView, pos, id) -> {
            if (m_actionMode != null) {
                return false;
            }
            FragmentActivity activity = requireActivity();
            // The result is checked for null before anything is highlighted, so a mode that failed
            // to start leaves the selection unchanged.
            m_actionMode = activity.startActionMode(m_actionModeCallback);
            if (m_actionMode != null) {
                m_actionMode.invalidate();
                selectListItem(itemView);
                return true;
            }
            return false;
        });

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Loader id 1 is shared with restartLoader. After re-creation, initLoader reconnects to
        // the existing loader instead of querying again.
        loaderManager.initLoader(1, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection is built from the two numeric values. For example, chat 5 gives "chat_id=5
        // AND content_type=" followed by the type's stored number. "time DESC" puts the newest
        // messages first.
        String selection = "chat_id=" + m_chatId + " AND " +
                "content_type=" + m_contentType.getValue();
        return new CursorLoader(requireActivity(), TableMessage.CONTENT_URI,
                null, selection, null, "time DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, does not close the old cursor, which suits the loader
        // because it owns and closes its cursors.
        m_adapter.swapCursor(cursor);

        if (m_textViewEmptyInfo != null) {
            // The empty text names the current type and is shown only when the cursor has no rows.
            int titleId = 0;
            switch (m_contentType) {
                case IMAGE:
                    titleId = R.string.medias_image;
                    break;
                case PUZZLE:
                    titleId = R.string.medias_puzzle;
                    break;
                case VIDEO:
                    titleId = R.string.medias_video;
                    break;
            }
            String strEmpty = String.format(getResources().getString(
                    R.string.chat_media_empty_info),
                    getResources().getString(titleId));
            m_textViewEmptyInfo.setText(strEmpty);
            int visibility = cursor.getCount() > 0 ? View.GONE : View.VISIBLE;
            m_textViewEmptyInfo.setVisibility(visibility);
        }

        // Fires after each load so the activity can recount the three types for its spinner
        // labels.
        m_dataChangedListener.onDataChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor that the loader is about to close.
        m_adapter.swapCursor(null);
    }

    /**
     * Choosing the same type does nothing. A new type restarts the loader, so onCreateLoader
     * builds a new selection with it.
     */
    public void reloadMediaGallery(DbMessage.ContentType contentType) {
        if (contentType != m_contentType) {
            m_contentType = contentType;
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            loaderManager.restartLoader(1, null, this);
        }
    }

    /**
     * Removes the highlight from the previous cell and highlights the given one. Passing null only
     * clears the highlight.
     */
    private void selectListItem(View view) {
        if (m_selectedView != null) {
            m_selectedView.setBackgroundColor(Color.TRANSPARENT);
            m_selectedView = null;
        }
        if (view != null) {
            view.setBackgroundResource(R.color.list_item_selected);
            m_selectedView = view;
        }
    }

    private void shareMedia(String mediaFile) {
        String mediaFolder;
        String subject = null;
        String mediaTypeStr = null;

        switch (m_contentType) {
            case IMAGE:
            case PUZZLE:
                subject = getResources().getString(R.string.share_image_title);
                mediaFolder = "Media/aJoy Images";
                mediaTypeStr = "image/jpg";
                break;

            case VIDEO:
                subject = getResources().getString(R.string.share_video_title);
                mediaFolder = "Media/aJoy Videos";
                mediaTypeStr = "video/*";
                break;

            default:
                return;
        }

        Uri mediaUri = StorageHelper.getExternalPublicFileContentUri(
                getContext(), mediaFolder, mediaFile);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(mediaTypeStr);
        shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);

        startActivity(Intent.createChooser(shareIntent, subject));
    }

    /**
     * Uses a file URI, unlike the content URI used for sharing, to add the media to the gallery.
     * The toast appears only when MediaStoreHelper reports success.
     */
    private void saveMedia(String mediaFile) {
        String mediaFolder;
        MediaStoreHelper.MediaType mediaType = null;

        switch (m_contentType) {
            case IMAGE:
            case PUZZLE:
                mediaType = MediaStoreHelper.MediaType.PHOTO;
                mediaFolder = "Media/aJoy Images";
                break;

            case VIDEO:
                mediaType = MediaStoreHelper.MediaType.VIDEO;
                mediaFolder = "Media/aJoy Videos";
                break;

            default:
                return;
        }

        Uri mediaUri = StorageHelper.getExternalPublicFileUri(getContext(),
                mediaFolder, mediaFile);
        if (MediaStoreHelper.addMediaToGallery(getContext(), mediaType, mediaUri)) {
            Toast.makeText(getContext(), R.string.saved_to_gallery_info,
                    Toast.LENGTH_SHORT ).show();
        }
    }
}
