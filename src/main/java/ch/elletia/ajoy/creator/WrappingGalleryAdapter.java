/*
 * Supplies an adapter view with square thumbnails of wrapping drawables, taking one of four
 * seasonal resource lists picked from the current date when the adapter is built. getView hands
 * each position's resource ID to loadBitmap, which shows a shared placeholder at once and decodes
 * the real thumbnail on an AsyncTask. The placeholder is wrapped in an AsyncDrawable that holds a
 * weak reference to its task. A recycled ImageView can therefore find and cancel a load for an
 * older position, and a finished task writes its bitmap only into a view whose drawable still
 * points back to that task.
 */
package ch.elletia.ajoy.creator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ch.elletia.ajoy.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WrappingGalleryAdapter extends BaseAdapter
{
    /**
     * First entry of every seasonal list, and the value getWrappingId falls back to for an index
     * out of range.
     */
    public static final Integer nWRAPPING_DEFAULT = R.drawable.wrapping101;

    // Wrapping resource IDs, one list per season
    private static final Integer[] anWRAPPINGS_SPRING = new Integer[]{ nWRAPPING_DEFAULT, R.drawable.wrapping102,
                                                                       R.drawable.wrapping103, R.drawable.wrapping1101,
                                                                       R.drawable.wrapping1102, R.drawable.wrapping1103,
                                                                       R.drawable.wrapping1104, R.drawable.wrapping1105,
                                                                       R.drawable.wrapping1106, R.drawable.wrapping201,
                                                                       R.drawable.wrapping202, R.drawable.wrapping301,
                                                                       R.drawable.wrapping302, R.drawable.wrapping303,
                                                                       R.drawable.wrapping304 };

    private static final Integer[] anWRAPPINGS_SUMMER= new Integer[]{ nWRAPPING_DEFAULT, R.drawable.wrapping102, R.drawable.wrapping103,
                                                                      R.drawable.wrapping1201, R.drawable.wrapping1202,
                                                                      R.drawable.wrapping1203, R.drawable.wrapping1204,
                                                                      R.drawable.wrapping1205, R.drawable.wrapping1206,
                                                                      R.drawable.wrapping201, R.drawable.wrapping202, R.drawable.wrapping301,
                                                                      R.drawable.wrapping302, R.drawable.wrapping303, R.drawable.wrapping304 };

    private static final Integer[] anWRAPPINGS_AUTUMN = new Integer[]{ nWRAPPING_DEFAULT, R.drawable.wrapping102, R.drawable.wrapping103,
                                                                       R.drawable.wrapping1301, R.drawable.wrapping1302,
                                                                       R.drawable.wrapping1303, R.drawable.wrapping1304,
                                                                       R.drawable.wrapping1305, R.drawable.wrapping1306,
                                                                       R.drawable.wrapping201, R.drawable.wrapping202, R.drawable.wrapping301,
                                                                       R.drawable.wrapping302, R.drawable.wrapping303, R.drawable.wrapping304 };

    private static final Integer[] anWRAPPINGS_WINTER = new Integer[]{ nWRAPPING_DEFAULT, R.drawable.wrapping102, R.drawable.wrapping103,
                                                                       R.drawable.wrapping1401, R.drawable.wrapping1402, R.drawable.wrapping1403,
                                                                       R.drawable.wrapping1404, R.drawable.wrapping1405, R.drawable.wrapping1406,
                                                                       R.drawable.wrapping201, R.drawable.wrapping202, R.drawable.wrapping301,
                                                                       R.drawable.wrapping302, R.drawable.wrapping303, R.drawable.wrapping304 };

    private final Context m_context;
    /**
     * Placeholder thumbnail decoded once and shared by every AsyncDrawable this adapter creates.
     */
    private final Bitmap  m_bmpPlaceholder;
    /**
     * Edge length in pixels of the square thumbnails and of new item views.
     */
    private final int     m_imageSize;
    /**
     * One of the static seasonal arrays, chosen once in the constructor; the season is not checked
     * again while the adapter lives.
     */
    private final Integer[]  m_wrappingIds;


    public WrappingGalleryAdapter(Context context, int imageSize)
    {
        m_context = context;
        m_imageSize = imageSize;

        // The full placeholder is needed only to cut a centred square of imageSize pixels from it,
        // so it is recycled right after the thumbnail is made.
        Bitmap bmp = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.wrapping_placeholder);
        m_bmpPlaceholder = ThumbnailUtils.extractThumbnail(bmp, imageSize, imageSize);
        bmp.recycle();

        m_wrappingIds = getWrappingList();
    }

    public Integer getWrappingId(int nIndex)
    {
        // Clamps bad indexes: -1 or getCount() both yield nWRAPPING_DEFAULT instead of throwing.
        if ((nIndex >= 0) && (nIndex < m_wrappingIds.length))
        {
            return m_wrappingIds[nIndex];
        }
        return nWRAPPING_DEFAULT;
    }


    public int getCount()
    {
        return m_wrappingIds.length;
    }

    public Object getItem(int position)
    {
        // Unlike getWrappingId there is no range check here, so a position outside 0 to
        // getCount()-1 throws.
        return m_wrappingIds[position];
    }

    public long getItemId(int position)
    {
        // Every position reports the same ID of 0.
        return 0;
    }


    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView;
        
        // A new view gets fixed square layout params and 20 px padding; a recycled view keeps the
        // ones it was created with.
        if (convertView == null)
        {
            imageView = new ImageView(m_context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(m_imageSize, m_imageSize));
            imageView.setPadding(20, 20, 20, 20);
        }
        else
        {
            imageView = (ImageView)convertView;
        }

        // Called for recycled views too, since such a view may still show, or be loading, the
        // bitmap of another position.
        loadBitmap(m_wrappingIds[position], imageView);

        return imageView;
    }

    private void loadBitmap(int nResourceId, ImageView imageView)
    {
        // Skipped when the view's current task already loads this resource, so repeated getView
        // calls for one position start no duplicate work.
        if (cancelPotentialWork(nResourceId, imageView))
        {
            BitmapWorkerTask task = new BitmapWorkerTask(m_context, imageView, m_imageSize);
            AsyncDrawable asyncDrawable = new AsyncDrawable(m_context.getResources(), m_bmpPlaceholder, task);
            // The drawable is set before execute so that getBitmapWorkerTask can find this task
            // through the view from now on.
            imageView.setImageDrawable(asyncDrawable);
            task.execute(nResourceId);
        }
    }


    private static boolean cancelPotentialWork(int data, ImageView imageView)
    {
        // Only a view whose drawable is still an AsyncDrawable yields a task; once a thumbnail has
        // been set the view holds a plain bitmap and this returns null.
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            // m_dataId is the resource ID the task records when its background work starts.
            final int nLastDataId = bitmapWorkerTask.m_dataId;
            if (nLastDataId == data)
            {
                // Bitmap is already loading for this ImageView
                return false;
            }
            else
            {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No running task, or other task is running. Bitmap can be set.
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }


    /**
     * Placeholder drawable that also links an ImageView to the task loading its real bitmap; the
     * weak reference means the drawable does not keep a task object alive, and getBitmapWorkerTask
     * returns null once the task has been collected.
     */
    static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }

    static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>
    {
        /**
         * Weak references let the context and view be collected while a decode is still running;
         * each is looked up again before use.
         */
        private final WeakReference<Context> m_refContext;
        private final WeakReference<ImageView> m_refImageView;
        private final int m_imageSize;
        private int  m_dataId = 0;

        BitmapWorkerTask(Context context, ImageView imageView, int imageSize)
        {
            m_refContext = new WeakReference<>(context);
            m_refImageView = new WeakReference<>(imageView);
            m_imageSize = imageSize;
        }


        @Override
        protected Bitmap doInBackground(Integer... params)
        {
            // If the context is gone the task returns null, which onPostExecute ignores.
            if (m_refContext.get() == null)
            {
                return null;
            }

            m_dataId = params[0];
            // Decodes the full resource, then keeps only a centred square of m_imageSize pixels
            // and recycles the full bitmap.
            Bitmap bmp = BitmapFactory.decodeResource(m_refContext.get().getResources(), m_dataId);
            Bitmap bmpThumb = ThumbnailUtils.extractThumbnail(bmp, m_imageSize, m_imageSize);
            bmp.recycle();

            return bmpThumb;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task must not touch the view, since a newer task may already own it.
            if (isCancelled())
            {
                bitmap = null;
            }

            if (bitmap != null)
            {
                ImageView imageView = m_refImageView.get();
                // The view may have been recycled for another position, so the bitmap is set only
                // if its AsyncDrawable still refers to this task. A collected view gives null
                // here, which never equals this.
                BitmapWorkerTask bitmapWorkerTask = WrappingGalleryAdapter.getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }


    /**
     * Boundaries are built in the current year, so late December falls through to winter again: 15
     * January is before 20 March and gives winter, 22 December is before none of the four
     * boundaries and also gives winter, and 1 July gives summer.
     */
    private Integer[] getWrappingList()
    {
        // Each boundary is midnight at the start of that day, so the day itself already belongs
        // to the next season: 20 March at 08:00 gives spring.
        Calendar calNow = new GregorianCalendar();
        GregorianCalendar calWinterEnd  = new GregorianCalendar(calNow.get(Calendar.YEAR), Calendar.MARCH, 20);      // 20.03.
        GregorianCalendar calSpringEnd  = new GregorianCalendar(calNow.get(Calendar.YEAR), Calendar.JUNE, 21);       // 21.06.
        GregorianCalendar calSummerEnd  = new GregorianCalendar(calNow.get(Calendar.YEAR), Calendar.SEPTEMBER, 23);  // 23.09.
        GregorianCalendar calAutumnEnd  = new GregorianCalendar(calNow.get(Calendar.YEAR), Calendar.DECEMBER, 21);   // 21.12.

        if (calNow.before(calWinterEnd))      return anWRAPPINGS_WINTER;
        else if (calNow.before(calSpringEnd)) return anWRAPPINGS_SPRING;
        else if (calNow.before(calSummerEnd)) return anWRAPPINGS_SUMMER;
        else if (calNow.before(calAutumnEnd)) return anWRAPPINGS_AUTUMN;
        else                                  return anWRAPPINGS_WINTER;
    }
}
