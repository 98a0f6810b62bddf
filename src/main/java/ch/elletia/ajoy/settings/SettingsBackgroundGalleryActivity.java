/*
 * Shows the built-in wallpapers in a two-column grid and, when one is tapped, decodes that
 * drawable and writes it to an internal JPEG file before closing. The column width is computed
 * here from the screen width and handed to SettingsBackgroundGalleryAdapter, whose static id array
 * also bounds the tap handler, so grid position and wallpaper id always line up. A service
 * connection is created once and bound only while the screen is in the foreground.
 */
package ch.elletia.ajoy.settings;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class SettingsBackgroundGalleryActivity extends AppCompatActivity
{
	private static final String LOG_TAG = SettingsBackgroundGalleryActivity.class.getSimpleName();
	/**
	 * Pixel inset used both as the grid's padding here and as each thumbnail's padding in the
	 * adapter, so changing it changes both the column math and the cell look.
	 */
	public static final int GALLERY_FRAME = 20;

	private XmppServiceConnection m_serviceConnection = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_background_gallery);

		// Created once per activity instance; onResume binds it and onPause unbinds it, so the two
		// calls stay paired.
		m_serviceConnection = new XmppServiceConnection(this, null);

		setTitle(R.string.settings_background_gallery);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();

		int padding = GALLERY_FRAME*2;
		// Two columns share the screen width minus the frame on the left and right, e.g. a 1080 px
		// wide screen gives (1080 - 40) / 2 = 520 px per column; integer division drops any odd
		// remainder.
		int colWidth = (dm.widthPixels - padding) / 2;

		GridView gridView = findViewById(R.id.gridViewSettingsBackgroundGallery);
		gridView.setPadding(GALLERY_FRAME, GALLERY_FRAME, GALLERY_FRAME, GALLERY_FRAME);
		gridView.setColumnWidth(colWidth);
		gridView.setBackgroundColor(ContextCompat.getColor(this, R.color.smart_background));
		// The adapter gets the same width so each thumbnail is a square cell exactly one column
		// wide.
		gridView.setAdapter(new SettingsBackgroundGalleryAdapter(this, colWidth));

		final SettingsBackgroundGalleryActivity activity = this;
		gridView.setOnItemClickListener((parent, v, position, id) ->
		{
			// Do something with the clicked element
			if ((position < 0) || (position >= SettingsBackgroundGalleryAdapter.m_wallpaperIds.length))
				return;

			// Save the selected wallpaper to an internal file
			String strFilename = "Wallpaper.jpg";
			// Position indexes the adapter's static array directly, so the tapped cell maps to the
			// wallpaper shown in it.
			int resId = SettingsBackgroundGalleryAdapter.m_wallpaperIds[position];

			// A failed save is logged, and the activity finishes without RESULT_OK, so the caller
			// does not report the wallpaper as set.
			if (!StorageHelper.saveJPEGInternal(activity, BitmapFactory.decodeResource(getResources(), resId), strFilename))
				Log.e(LOG_TAG, "Failed to save JPEG file " + strFilename + " to internal storage.");
			else
				// Run onActivityResult() of parent activity
				setResult(RESULT_OK, null);

			// We are done
			finish();
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		Log.v(LOG_TAG, "onResume");
		super.onResume();

		// Binding here and unbinding in onPause keeps the service bound only while this screen is
		// visible.
		m_serviceConnection.bindService();
	}

	@Override
	protected void onPause()
	{
		Log.v(LOG_TAG, "onPause");
		super.onPause();

		m_serviceConnection.unbindService();
	}

}
