/*
 * Shows the available wrapping pictures in a two-column grid on black and returns the numeric ID
 * of the one tapped. Column width comes from the screen width minus the padding, and the adapter
 * receives that width. A tap turns the resource entry name "wrapping" plus N into N, then finishes
 * with RESULT_OK. Back or home finishes without setting a result. The XMPP service is bound only
 * while the screen is resumed.
 */
package ch.elletia.ajoy.creator;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class WrappingGalleryActivity extends AppCompatActivity
{
    private static final String LOG_TAG = WrappingGalleryActivity.class.getSimpleName();

    public static final String PARAM_WRAPPING_ID = "WrappingId";
    /**
     * Padding in pixels around the grid, used both as view padding and in the column width
     * calculation.
     */
    public static final int    GALLERY_FRAME = 20;
    
    private XmppServiceConnection m_serviceConnection = null;
    
    private WrappingGalleryAdapter m_adapter = null;
    
    
    //-------------------------------------------------------------------------------------------
	// Overridden Activity methods
    //-------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrapping_gallery);
        
        m_serviceConnection = new XmppServiceConnection(this, null);

        setTitle(R.string.wrapping_gallery_title);

        // Activate back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Create a gallery adapter to show the wrappings in the grid
    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example a 1080 px wide screen gives (1080 - 40) / 2 = 520 px per column.
        int gridItemWidth = (displayMetrics.widthPixels - 2 * GALLERY_FRAME) / 2;
        m_adapter = new WrappingGalleryAdapter(this, gridItemWidth);

        // Put wrappings into grid view
        GridView grid = findViewById(R.id.gridViewWrappingGallery);
        grid.setPadding(GALLERY_FRAME, GALLERY_FRAME, GALLERY_FRAME, GALLERY_FRAME);
        grid.setColumnWidth(gridItemWidth);
        grid.setBackgroundColor(Color.BLACK);
        grid.setAdapter(m_adapter);
    
        // Register a click listener to get the selected wrapping and send back as result
        final Resources resources = getResources();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {    
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
            {
                final String WRAPPINGS_ID_PREFIX = "wrapping";
                // The adapter yields a drawable resource ID, and its entry name such as
                // "wrapping7" is cut to "7" and parsed to 7.
                String wrappingStr = resources.getResourceEntryName(m_adapter.getWrappingId(position));
                
                // Extract the ID part only from the resource name
                wrappingStr = wrappingStr.substring(WRAPPINGS_ID_PREFIX.length());
                
                int wrappingId = 0;
                try
                {
                    wrappingId = Integer.parseInt(wrappingStr);
                }
                catch (NumberFormatException ex)
                {
                    // Fall back to no wrapping
                    Log.e(LOG_TAG, "Failed to get wrapping ID - " + ex.getMessage());
                    // A result of 0 is ignored by OptionsCreatorActivity, which applies only
                    // positive IDs.
                    wrappingId = 0;
                }
                
                // Return the wrapping ID as result
	    		Intent result = new Intent();
	    
	    		result.putExtra(PARAM_WRAPPING_ID, wrappingId);
	    		setResult(RESULT_OK, result);
	    
	    		finish();
            }
        }); 
    }

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			// Leaves the default canceled result, so the caller keeps its current wrapping.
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
