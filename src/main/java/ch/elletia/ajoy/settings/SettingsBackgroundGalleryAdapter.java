/*
 * Supplies square wallpaper thumbnails to a grid and decodes each one on a background task so
 * scrolling is not blocked. getView builds or reuses an ImageView and calls loadBitmap, which puts
 * an AsyncDrawable on the view showing a shared placeholder and holding a weak reference to the
 * task decoding that cell. When a recycled view is bound to a different image the older task is
 * cancelled, and a finished task sets its bitmap only if the view's drawable still points at that
 * same task.
 */
package ch.elletia.ajoy.settings;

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

class SettingsBackgroundGalleryAdapter extends BaseAdapter
{
	private final Context m_context;

	/**
	 * Edge length in pixels of every thumbnail and cell, taken from the activity's column width.
	 */
	private final int m_imageSize;

	/**
	 * One scaled placeholder bitmap shared by every cell that is still loading.
	 */
	private final Bitmap m_bmpPlaceholder;

	/**
	 * Array order defines grid order; the activity reads this same array to turn a tapped position
	 * into the resource id to save.
	 */
	public static final Integer[] m_wallpaperIds = {
			R.drawable.wallpaper1,
			R.drawable.wallpaper17,
			R.drawable.wallpaper8,
			R.drawable.wallpaper9,
			R.drawable.wallpaper6,
			R.drawable.wallpaper7,
			R.drawable.wallpaper5,
			R.drawable.wallpaper4,
			R.drawable.wallpaper2,
			R.drawable.wallpaper3,
			R.drawable.wallpaper11,
			R.drawable.wallpaper10,
			R.drawable.wallpaper13,
			R.drawable.wallpaper16,
			R.drawable.wallpaper18,
			R.drawable.wallpaper21,
			R.drawable.wallpaper19,
			R.drawable.wallpaper20,
			R.drawable.wallpaper15,
			R.drawable.wallpaper14
	};


	public SettingsBackgroundGalleryAdapter(Context context, int imageSize)
	{
		m_context = context;
		m_imageSize = imageSize;

		// Placeholder shown while the thumbnails are loading
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallpaper_placeholder);
		// extractThumbnail centre-crops and scales to the square size; the full-size source is
		// recycled right after because only the thumbnail is kept.
		m_bmpPlaceholder = ThumbnailUtils.extractThumbnail(bmp, imageSize, imageSize);
		bmp.recycle();
	}

	@Override
	public int getCount() { return m_wallpaperIds.length; }

	@Override
	public Object getItem(int position) { return m_wallpaperIds[position]; }

	/**
	 * Every item reports id 0, so callers must rely on position rather than id.
	 */
	@Override
	public long getItemId(int position) { return 0; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		// Only new views get the square layout params and frame padding; recycled views already
		// carry them.
		if (convertView == null)
		{
			imageView = new ImageView(m_context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(m_imageSize, m_imageSize));
			imageView.setPadding(SettingsBackgroundGalleryActivity.GALLERY_FRAME, SettingsBackgroundGalleryActivity.GALLERY_FRAME,
					SettingsBackgroundGalleryActivity.GALLERY_FRAME, SettingsBackgroundGalleryActivity.GALLERY_FRAME);
		}
		else
		{
			imageView = (ImageView)convertView;
		}

		// Runs on every bind, including recycled views, so a stale load for the previous position
		// can be replaced.
		loadBitmap(m_wallpaperIds[position], imageView);
		return imageView;
	}

	private void loadBitmap(int imageId, ImageView imageView)
	{
		// A new task starts only when the view is not already loading this same image.
		if (cancelPotentialWork(imageId, imageView))
		{
			final BitmapWorkerTask task = new BitmapWorkerTask(m_context, imageView, m_imageSize);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(m_context.getResources(), m_bmpPlaceholder, task);
			// The drawable is attached before execute so cancelPotentialWork and onPostExecute can
			// find the task through the view.
			imageView.setImageDrawable(asyncDrawable);
			task.execute(imageId);
		}
	}

	static class AsyncDrawable extends BitmapDrawable
	{
		/**
		 * Weak so the drawable does not keep a finished or abandoned task alive.
		 */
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

	/**
	 * Returns true when the caller should start a fresh load and false when the view is already
	 * loading imageId.
	 */
	private static boolean cancelPotentialWork(int imageId, ImageView imageView)
	{
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null)
		{
			// m_dataId stays 0 until doInBackground sets it, so a task that is still queued
			// compares unequal here and is cancelled.
			if (bitmapWorkerTask.m_dataId != imageId)
				bitmapWorkerTask.cancel(true);
			else
				return false;   // same image is already being loaded -> done
		}

		// No task associated with the ImageView, or an existing task
		// was cancelled for being out of date
		return true;
	}

	/**
	 * Returns null for a null view, for a drawable that is not an AsyncDrawable (for example after
	 * setImageBitmap replaced it), or when the task was collected.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		if (imageView != null)
		{
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>
	{
		private final WeakReference<ImageView> m_refImageView;
		/**
		 * Weak so a pending task does not keep the activity alive; doInBackground returns null
		 * once it is gone.
		 */
		private final WeakReference<Context> m_refContext;

		private final int m_imageSize;
		private int m_dataId;

		BitmapWorkerTask(Context context, ImageView imageView, int imageSize)
		{
			// Use a WeakReference to ensure the ImageView can be garbage collected
			m_refContext = new WeakReference<>(context);
			m_refImageView = new WeakReference<>(imageView);

			m_imageSize = imageSize;
			m_dataId = 0;
		}

		// Decode image in background
		@Override
		protected Bitmap doInBackground(Integer... params)
		{
			// Abort if context is not available anymore
			if (m_refContext.get() == null)
				return null;

			// The single parameter is the resource id passed to execute in loadBitmap.
			m_dataId = params[0];
			Bitmap bmp = BitmapFactory.decodeResource(m_refContext.get().getResources(), m_dataId);

			Bitmap bmpThumb = ThumbnailUtils.extractThumbnail(bmp, m_imageSize, m_imageSize);
			// Only the thumbnail is returned, so the decoded full-size bitmap is recycled here.
			bmp.recycle();

			return bmpThumb;
		}

		// Once complete, see if ImageView is still around and set bitmap
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A cancelled task discards its result so it never overwrites a view bound to another
			// image.
			if (isCancelled())
				bitmap = null;

			if (bitmap != null)
			{
				final ImageView imageView = m_refImageView.get();
				BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The view may have been recycled for another position; only the task still
				// attached to it may write, and setImageBitmap then removes the AsyncDrawable so
				// later lookups return null.
				if (this == bitmapWorkerTask)
					imageView.setImageBitmap(bitmap);
			}
		}
	}
}
