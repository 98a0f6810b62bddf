/*
 * Fills gallery grid cells from a message cursor, with each cell showing a square thumbnail and a
 * day label. swapCursor caches the column indexes, and bindView turns the current row into a
 * DbMessage, sizes the cell and starts decoding the thumbnail bytes on a background AsyncTask.
 * Each ImageView holds an AsyncDrawable placeholder that weakly references its decoding task. When
 * a recycled cell is rebound to another message, the older task is cancelled, and a finished task
 * sets its bitmap only if the view's drawable still points at that task. The media file name is
 * stored as a tag on the cell for the fragment's click and action handlers.
 */
package ch.elletia.ajoy.media;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.utilities.DateHelper;

import java.lang.ref.WeakReference;
import java.util.Date;

class ChatMediaGalleryAdapter extends CursorAdapter {
    private final Context m_context;
    private final LayoutInflater m_inflater;
    private final int m_imageSize;
    private int m_colId;
    private int m_colChatId;
    private int m_colTime;
    private int m_colContentType;
    private int m_colOutofbandFile;
    private int m_colThumbnailData;

    public ChatMediaGalleryAdapter(Context context, int imageSize) {
        // Starts with no cursor and flags 0, so no content observer is registered here. Rows
        // arrive through swapCursor from the fragment's loader.
        super(context, null, 0);
        m_context = context;
        m_imageSize = imageSize;
        m_inflater = LayoutInflater.from(context);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Column indexes are looked up once per cursor instead of once per row. A null cursor
        // leaves the old indexes in place, which is harmless because no rows are bound then.
        if (newCursor != null) {
            m_colId = newCursor.getColumnIndex("_id");
            m_colChatId = newCursor.getColumnIndex("chat_id");
            m_colTime = newCursor.getColumnIndex("time");
            m_colContentType = newCursor.getColumnIndex("content_type");
            m_colOutofbandFile = newCursor.getColumnIndex("outofband_file");
            m_colThumbnailData = newCursor.getColumnIndex("thumbnail_data");
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        return m_inflater.inflate(R.layout.activity_chat_media_gallery_item, parent, false);
    }

    @Override
    public void bindView(View view, Context ctx, Cursor cursor) {
        DbMessage msg = createDbMessage(cursor);
        // The cell is made square at the side length the fragment computed from the screen width.
        view.setLayoutParams(new AbsListView.LayoutParams(m_imageSize, m_imageSize));
        view.setPadding(10, 10, 10, 10);
        ImageData imageData = new ImageData(msg.getMsgId(), msg.getThumbnailData());
        ImageView imageView = view.findViewById(R.id.imageViewChatMediaGalleryItem);
        // Rows without thumbnail data skip decoding and show no picture, also in a recycled cell.
        if (imageData.data != null) {
            // The same file tag is set on the ImageView as well as on the cell itself.
            imageView.setTag(R.id.tag_file, msg.getOutOfBandFile());
            loadBitmap(imageData, imageView);
        } else {
            imageView.setImageDrawable(null);
        }
        TextView textView = view.findViewById(R.id.textViewChatMediaGalleryItem);
        textView.setText(DateHelper.getDayString(ctx, msg.getTime()));
        // The fragment reads this tag to choose which file to open, share or save.
        view.setTag(R.id.tag_file, msg.getOutOfBandFile());
    }

    private DbMessage createDbMessage(Cursor cursor) {
        long chatId = cursor.getLong(m_colChatId);
        DbMessage msg = new DbMessage(chatId);
        msg.setMsgId(cursor.getLong(m_colId));
        long time = cursor.getLong(m_colTime);
        msg.setTime(new Date(time));
        msg.setContentType(DbMessage.ContentType.getType(cursor.getInt(m_colContentType)));
        msg.setOutOfBandFile(cursor.getString(m_colOutofbandFile));
        msg.setThumbnailData(cursor.getBlob(m_colThumbnailData));
        return msg;
    }

    /**
     * The placeholder must be installed before execute, so that a later rebind of the same view
     * can find the running task through getBitmapWorkerTask.
     */
    private void loadBitmap(ImageData imageData, ImageView imageView) {
        if (cancelPotentialWork(imageData, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(m_context.getResources(), task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(imageData);
        }
    }

    /**
     * Returns true when a new task should be started. Example: a cell decoding message 7 is
     * rebound to message 9, so the old task is cancelled and true is returned. If it is rebound to
     * message 7 again, false is returned and the running task keeps going. A task that has not
     * reached doInBackground yet has a null imageData, so it is not cancelled; its result is later
     * dropped by the identity check in onPostExecute.
     */
    private static boolean cancelPotentialWork(ImageData imageData, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final ImageData bitmapImageData = bitmapWorkerTask.imageData;
            if (bitmapImageData != null) {
                if (bitmapImageData.id != imageData.id) {
                    bitmapWorkerTask.cancel(true);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null when the view is absent, when its drawable is not an AsyncDrawable (for example
     * after setImageBitmap or setImageDrawable(null)), or when the task has been
     * garbage-collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Pairs a message id with its thumbnail bytes. The id is what tells two tasks for the same
     * view apart.
     */
    static class ImageData {
        final long id;
        final byte[] data;

        ImageData(long id, byte[] data) {
            this.id = id;
            this.data = data;
        }
    }

    static class BitmapWorkerTask extends AsyncTask<ImageData, Void, Bitmap> {
        /**
         * A weak reference, so a pending task does not keep a discarded cell view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private ImageData imageData = null;

        BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(ImageData... params) {
            // The field is stored only once the task runs, so until then cancelPotentialWork sees
            // null for this task.
            imageData = params[0];
            return (imageData != null) ?
                    BitmapFactory.decodeByteArray(imageData.data, 0, imageData.data.length) : null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The view may have been rebound and given another task's placeholder, or it may
                // have been collected (giving null here). In both cases the bitmap is not applied.
                if (this == bitmapWorkerTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * An empty placeholder whose job is to carry a weak link to the task that will fill the view,
     * so the view itself records which decode owns it.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            super(res, (Bitmap)null);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
