/*
 * Lets the user pick a local image, choose an N x N grid size, shuffle the pieces, and return the
 * image URI, grid count and piece order to the caller. All grid controls start disabled and become
 * enabled only after the content picker returns an image. updateButtons keeps the shuffle or sort
 * icon and the send menu item in step with whether the PuzzleView is sorted. It is called from the
 * puzzle change listener, the seek bar, the shuffle button and the picker result. The last grid
 * size is read from default shared preferences in onCreate and written back in onDestroy.
 */
package ch.elletia.ajoy.creator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.common.PuzzleView;
import ch.elletia.ajoy.utilities.ConnectivityHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class PuzzleCreatorActivity extends AppCompatActivity
{
    private static final String LOG_TAG = PuzzleCreatorActivity.class.getSimpleName();

	/**
	 * Result extras written when the user sends a shuffled puzzle.
	 */
	public static final String PARAM_MEDIA_URI = "MediaUri";
	public static final String PARAM_GRID_COUNT = "GridCount";
	public static final String PARAM_GRID_ORDER = "GridOrder";

	private XmppServiceConnection m_serviceConnection = null;
	/**
	 * Null until onCreateOptionsMenu runs, so updateButtons checks it before use.
	 */
	private MenuItem              m_menuItemSend = null;
	/**
	 * Tracks which icon the shuffle button currently shows (true means shuffle), so the image
	 * resource is replaced only when the sorted state actually changes.
	 */
	private boolean               m_showShuffle = true;
	/**
	 * Stays null until an image is picked; a send with no URI does nothing.
	 */
	private Uri                   m_mediaUri = null;
	

	//-------------------------------------------------------------------------------------------
	// Overridden Activity methods
	//-------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        m_serviceConnection = new XmppServiceConnection(this, null);
        
        setContentView(R.layout.activity_creator_puzzle);

        // Activate back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(getResources().getString(R.string.puzzle_creator_title));

        final PuzzleView puzzleView = findViewById(R.id.puzzleViewPuzzleCreator);
        final Button butSelect = findViewById(R.id.buttonPuzzleCreatorSelect);
        final SeekBar seekBarGrid = findViewById(R.id.seekBarPuzzleCreatorGrid);
        final ImageButton butShuffle = findViewById(R.id.imageButtonPuzzleCreatorShuffle);

        // The listener refreshes buttons whenever the puzzle changes, and finishing a puzzle needs
        // no action on this screen.
        if (puzzleView != null)
        {
            puzzleView.setPuzzleViewListener(new PuzzleView.PuzzleViewListener() {
                
                @Override
                public void onPuzzleChanged()
                {
                    updateButtons();
                }

                @Override
                public void onPuzzleFinished() {
                }
            });
        }
        
        if (butSelect != null)
        {
            butSelect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
            
                    pickPhoto.setType("image/*");
                    // Limits the picker to content already on the device.
                    pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    pickPhotoActivityResultLauncher.launch(pickPhoto);
                }
            });
        }
        
        if (puzzleView != null && seekBarGrid != null)
        {
            final int maxGrid = PuzzleView.MAX_PUZZLE_GRID_COUNT;
            final int minGrid = PuzzleView.MIN_PUZZLE_GRID_COUNT;

            // The seek bar runs from 0 to MAX minus MIN, so progress p stands for grid count MIN
            // plus p.
            seekBarGrid.setMax(maxGrid - minGrid);
            
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Reuses the size from the previous session, or PuzzleView's default on first use.
            int gridCount = sp.getInt("puzzle_grid_count", PuzzleView.DEFAULT_GRID_COUNT);
            
            puzzleView.setGridCount(gridCount);
            // Set before the change listener is attached, so this initial position does not
            // trigger onProgressChanged and updateButtons.
            seekBarGrid.setProgress(gridCount - minGrid);
            updateSizeText(gridCount);
        
            seekBarGrid.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // For example progress 0 maps to MIN_PUZZLE_GRID_COUNT, and each step adds one
                    // row and one column.
                    int gridCount = progress + minGrid;
                    
                    puzzleView.setGridCount(gridCount);
                    updateSizeText(gridCount);
                    updateButtons();
                }
            });
        }

        if (puzzleView != null && butShuffle != null)
        {
            butShuffle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // One button toggles both ways: a sorted puzzle gets shuffled, and a shuffled
                    // one gets sorted back.
                    if (puzzleView.isSorted())
                    {
                        puzzleView.shuffleItems();
                    }
                    else
                    {
                        puzzleView.sortItems();
                    }
                    
                    updateButtons();
                }
            });
        }
        
        // Disable all controls at initialization
        enableControls(false);
    }
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Reuses the options creator's menu, and its send item is hidden until the puzzle is
		// shuffled.
		getMenuInflater().inflate(R.menu.activity_creator_options, menu);
		
		// Hide the send button at start
		m_menuItemSend = menu.findItem(R.id.menuOptionsCreatorSend);
		m_menuItemSend.setVisible(false);

		return true;
	}
	

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			// Home behaves exactly like the back button.
			onBackPressed();

			return true;
		}
		else if (itemId == R.id.menuOptionsCreatorSend)
		{
			// On a poor connection an error is shown and the activity stays open.
			if (ConnectivityHelper.isConnectionPoor(this))
			{
				MessageDialog.showError(this, R.string.message_list_send_slow_connection);
			}
			else
			{
	    		final PuzzleView puzzleView = findViewById(R.id.puzzleViewPuzzleCreator);
	    		
	    		// Without a picked image, or if the view is missing, the send press is consumed
	    		// but nothing is returned.
	    		if (puzzleView != null && m_mediaUri != null)
	    		{
    				// Return selected media file and puzzle parameters
    				Intent result = new Intent();
    	    
    				result.putExtra(PARAM_MEDIA_URI, m_mediaUri);
    				result.putExtra(PARAM_GRID_COUNT, puzzleView.getGridCount());
    				result.putExtra(PARAM_GRID_ORDER, puzzleView.getItemsOrder());
    	    
    				setResult(RESULT_OK, result);
    				finish();
	    		}
			}
			
			return true;
		}

	    return super.onOptionsItemSelected(item);
	}

    @Override
	public void onDestroy()
    {   
		// Store currently used puzzle grid size
		final PuzzleView puzzleView = findViewById(R.id.puzzleViewPuzzleCreator);
		if (puzzleView != null)
		{
		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = sp.edit();

		    editor.putInt("puzzle_grid_count", puzzleView.getGridCount());
		    // apply writes asynchronously, so destruction does not wait for storage.
		    editor.apply();
		}
		
	    super.onDestroy();
    }
    
    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        
        super.onResume();
        
        // Bound here and unbound in onPause, pairing the service connection with the foreground
        // period.
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");

        super.onPause();
        
        m_serviceConnection.unbindService();
    }
    
    
    //-------------------------------------------------------------------------------------------
    //  Local private method definitions
    //-------------------------------------------------------------------------------------------

    private void enableControls(boolean enable)
    {
        final TextView gridText = findViewById(R.id.textViewPuzzleCreatorGrid);
        if (gridText != null)
        {
            gridText.setEnabled(enable);
        }
        
        final TextView sizeText = findViewById(R.id.textViewPuzzleCreatorSize);
        if (sizeText != null)
        {
            sizeText.setEnabled(enable);
        }
        
        final SeekBar seekBarGrid = findViewById(R.id.seekBarPuzzleCreatorGrid);
        if (seekBarGrid != null)
        {
            seekBarGrid.setEnabled(enable);
        }
        
        final ImageButton butShuffle = findViewById(R.id.imageButtonPuzzleCreatorShuffle);
        if (butShuffle != null)
        {
            butShuffle.setEnabled(enable);
            
            // Change the alpha to show disabled state
            float alpha = enable ? 1.0f : 0.5f;
            butShuffle.setAlpha(alpha);
        }
    }

    private void updateSizeText(int gridCount)
    {
        final TextView sizeText = findViewById(R.id.textViewPuzzleCreatorSize);
        if (sizeText != null)
        {
            // For example a grid count of 4 displays "4 x 4".
            String gridText = new StringBuilder().append(gridCount).append(" x ").append(gridCount).toString();
            
            sizeText.setText(gridText);
        }
    }
    
    private void updateButtons()
    {
        final PuzzleView puzzleView = findViewById(R.id.puzzleViewPuzzleCreator);
        final ImageButton butShuffle = findViewById(R.id.imageButtonPuzzleCreatorShuffle);
        
        if (puzzleView != null && butShuffle != null)
        {
            // Sorted with the sort icon showing switches to the shuffle icon, and unsorted with
            // the shuffle icon showing switches to the sort icon; otherwise the icon is already
            // right.
            if (puzzleView.isSorted() && !m_showShuffle)
            {
                // In sorted mode show the shuffle button
                butShuffle.setImageResource(R.drawable.ic_action_shuffle);
                m_showShuffle = true;
            }
            else if (!puzzleView.isSorted() && m_showShuffle)
            {
                // In shuffle mode show the sort button
                butShuffle.setImageResource(R.drawable.ic_action_sort);
                m_showShuffle = false;
            }
        }

        // Show send button only when pieces are shuffled
        if (m_menuItemSend != null && puzzleView != null)
        {
            // Send is offered only for a shuffled puzzle, since a sorted one would reveal the
            // image as is.
            m_menuItemSend.setVisible(!puzzleView.isSorted());
        }
    }
    
    /**
     * Registered as a field initializer so it exists before the activity starts. Cancelled picks
     * or a null URI leave the screen unchanged.
     */
    private final ActivityResultLauncher<Intent> pickPhotoActivityResultLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), result ->
    	{
	        if (result.getResultCode() == RESULT_OK)
	        {
		        Intent data = result.getData();
		        Uri photoUri = data.getData();
		        
		        if (photoUri != null)
		        {
		            if (photoUri.getPath() != null)
                    {
                        // Logs the path only when the URI has one.
                        Log.d(LOG_TAG, photoUri.getPath());
                    }
		    
		            // Remember the select Uri
                    m_mediaUri = photoUri;
                    
                    // Show the puzzle background
            		final View puzzleBack = findViewById(R.id.viewPuzzleBackground);
            		if (puzzleBack != null)
            		{
            			puzzleBack.setVisibility(View.VISIBLE);
            		}

            		// Show the selected image in the puzzle view
            		final PuzzleView puzzleView = findViewById(R.id.puzzleViewPuzzleCreator);
            		if (puzzleView != null)
            		{
            			puzzleView.setPuzzleImage(photoUri);
            		}
            		
                    // Do not show the select image button in order to avoid confusion
                    Button butSelect = findViewById(R.id.buttonPuzzleCreatorSelect);
                    // The select button is removed after the first pick, so one image is used per
                    // visit to this screen.
                    if (butSelect != null)
                    {
                        butSelect.setVisibility(View.GONE);
                    }
                    
                    // Now enable the controls
                    enableControls(true);
                    
                    // Now set the correct button state
                    updateButtons();
		        }
	        }
    	});
}
