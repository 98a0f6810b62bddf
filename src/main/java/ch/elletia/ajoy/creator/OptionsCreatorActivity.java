/*
 * Previews a media item in black full-screen mode and lets the user cover it with a wrapping
 * picture and pick reduced or full quality before handing the choices back to the caller. A
 * subclass sets m_isVideo before calling onCreate, then fills the preview or the info text and
 * calls finalizeCreation. That call either hides the toolbar buttons when the info text is still
 * visible or applies the restored wrapping. Wrappings are chosen in WrappingGalleryActivity
 * through a result launcher, and the send menu item returns the URI, wrapping ID and
 * reduced-quality flag. Full-screen mode and the wrapping ID survive recreation through the saved
 * state, while the XMPP service is bound only between onResume and onPause.
 */
package ch.elletia.ajoy.creator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.utilities.ConnectivityHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class OptionsCreatorActivity extends AppCompatActivity
{
    private static final String LOG_TAG = OptionsCreatorActivity.class.getSimpleName();
    /**
     * Keys for the saved-instance bundle; the wrapping key has the same string as
     * PARAM_WRAPPING_ID but is used only for state, not for intent extras.
     */
    private static final String WRAPPING_ID = "WrappingId";
    private static final String MODE_FULL_SCREEN = "FullScreen";

	/**
	 * MediaUri and NavigateBack are read from the launching intent, while MediaUri, WrappingId and
	 * ReducedQuality are written to the result intent on send.
	 */
	public static final String PARAM_MEDIA_URI = "MediaUri";
	public static final String PARAM_WRAPPING_ID = "WrappingId";
	public static final String PARAM_REDUCED_QUALITY = "ReducedQuality";
	public static final String PARAM_NAVIGATE_BACK = "NavigateBack";
	
	/**
	 * Must be set by a subclass before super.onCreate runs, because onCreate reads it to decide
	 * which toolbar buttons are shown.
	 */
	protected boolean           m_isVideo = false;             // By default the activity is used for an image and not for a video
	protected boolean           m_navigateBack = false;        // By default the 'back' button uses the standard behavior
	protected Uri               m_mediaUri = null;
	
	protected TextView          m_txtViewInfo = null;
	protected SubsamplingScaleImageView m_imgViewImage = null;
	protected ImageView         m_imgViewWrapping = null;

	private XmppServiceConnection m_serviceConnection = null;
	
	private boolean	m_isModeFullScreen = false;
	/**
	 * Not saved in the instance state, so every onCreate, including one after recreation, starts
	 * again at reduced quality.
	 */
	private boolean m_sendFullQuality = false;
	
	/**
	 * Zero means no wrapping, and a positive value N is shown using the drawable named "wrapping"
	 * followed by N.
	 */
	private int m_wrappingId = 0; // By default no wrapping is selected
	private ImageButton m_butWrapping = null;
	/**
	 * Stays null for videos, so every use of it is guarded.
	 */
	private ImageButton m_butResolution = null;
	

	//-------------------------------------------------------------------------------------------
	// Overridden Activity methods
	//-------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

    	// Get context info from the intent
    	m_navigateBack = getIntent().getBooleanExtra(PARAM_NAVIGATE_BACK, false);
    	// May be null when the extra is missing; the subclass checks this after super.onCreate
    	// returns.
    	m_mediaUri = getIntent().getParcelableExtra(PARAM_MEDIA_URI);

        m_serviceConnection = new XmppServiceConnection(this, null);

        if (icicle != null)
        {
        	// Restore saved state
        	m_isModeFullScreen = icicle.getBoolean(MODE_FULL_SCREEN);
        	m_wrappingId = icicle.getInt(WRAPPING_ID);
        }
        
        // By default we send reduced size image
        m_sendFullQuality = false;

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_creator_options);

        m_txtViewInfo = this.findViewById(R.id.textViewOptionsCreatorInfo);
        m_imgViewImage = this.findViewById(R.id.imageViewOptionsCreatorImage);
        m_imgViewWrapping = this.findViewById(R.id.imageViewOptionsCreatorWrapping);
        ImageButton butLeft = this.findViewById(R.id.imageButtonOptionsCreatorLeft);
        ImageButton butCenter = this.findViewById(R.id.imageButtonOptionsCreatorCenter);
        ImageButton butRight = this.findViewById(R.id.imageButtonOptionsCreatorRight);
        
        // Videos only get the center button as the wrapping toggle, while images use the left
        // button for wrapping and the right one for resolution.
        if (m_isVideo)
        {
        	// Only wrapping button visible
        	butLeft.setVisibility(View.INVISIBLE);
        	butRight.setVisibility(View.INVISIBLE);
            m_butWrapping = butCenter;
        }
        else
        {
        	// Hide center button and show the resolution button
        	butCenter.setVisibility(View.INVISIBLE);
            m_butWrapping = butLeft;
            m_butResolution = butRight;
        }
        
        // Activate back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Listener to enable full screen mode
        m_imgViewImage.setOnClickListener(new View.OnClickListener()
        {    
            @Override
            public void onClick(View v)
            {
            	toggleFullScreenMode();
            }
        });
        
        // Listener to enable wrapping
        m_butWrapping.setOnClickListener(new View.OnClickListener()
        {    
            @Override
            public void onClick(View v)
            {
                // The same button adds or removes: with no wrapping it opens the gallery, and with
                // one applied it resets to 0.
                if (m_wrappingId == 0)
                {
                	Intent gallery = new Intent(OptionsCreatorActivity.this, WrappingGalleryActivity.class);
                	wrappingGalleryActivityResultLauncher.launch(gallery);
                }
                else
                {
                	applyWrapping(0);
                }
            }
        });

        if (m_butResolution != null)
        {
        	// Set the resolution button image based on the quality that current is used
        	m_butResolution.setImageResource(m_sendFullQuality ? R.drawable.ic_action_scale_down : R.drawable.ic_action_scale_up);

            m_butResolution.setOnClickListener(new View.OnClickListener()
            {    
                @Override
                public void onClick(View v)
                {
                	toggleResolution();
                }
            });
        }
        
    	// Apply a black background for this activity
    	View rootView = findViewById(R.id.layoutCreatorOptions).getRootView();
    	rootView.setBackgroundColor(getResources().getColor(android.R.color.black));

        // Applies the restored full-screen flag without animation so a recreated screen does not
        // slide its toolbar.
        applyScreenMode(false);
	}
    
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The send menu is offered only when the info text is hidden, which a subclass does once a
		// preview loads; after an error the screen has no menu.
		if (m_txtViewInfo.getVisibility() != View.VISIBLE)
		{
			getMenuInflater().inflate(R.menu.activity_creator_options, menu);
		}

		return true;
	}
	

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			// Calls the base back handling directly, so the home button skips the m_navigateBack
			// handling in onBackPressed below.
			super.onBackPressed();

			return true;
		}
		else if (itemId == R.id.menuOptionsCreatorSend)
		{
			// On a poor connection the user gets an error and stays on this screen, and nothing is
			// returned.
			if (ConnectivityHelper.isConnectionPoor(this))
			{
				MessageDialog.showError(this, R.string.message_list_send_slow_connection);
			}
			else
			{
				// Return selected media file
				Intent result = new Intent();
	    
				result.putExtra(PARAM_MEDIA_URI, m_mediaUri);
				result.putExtra(PARAM_WRAPPING_ID, m_wrappingId);
				// The caller receives the inverse of m_sendFullQuality, so the default gives
				// ReducedQuality true.
				result.putExtra(PARAM_REDUCED_QUALITY, !m_sendFullQuality);
	    
				setResult(RESULT_OK, result);
				finish();
			}

			return true;
		}

	    return super.onOptionsItemSelected(item);
	}

    @Override
	public void onBackPressed()
    {
    	// With NavigateBack set, back explicitly finishes with RESULT_CANCELED and an empty
    	// intent.
    	if (m_navigateBack)
    	{
    		// Navigate back
    		setResult(RESULT_CANCELED, new Intent());
    		finish();
    	}
    	else
    	{
    		// Standard behavior if activity was used as sub-component
    		super.onBackPressed();
    	}
    }
    
	@Override
	protected void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);

		// Save current state
		icicle.putBoolean(MODE_FULL_SCREEN, m_isModeFullScreen);
		icicle.putInt(WRAPPING_ID, m_wrappingId);
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");
        
        super.onResume();
        
        // Bound here and unbound in onPause, so the connection is held only while the activity is
        // in the foreground.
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
    //  Local public or protected method definitions
    //-------------------------------------------------------------------------------------------

    protected void finalizeCreation()
    {
    	// A visible info text is how a subclass signals that the preview failed, and in that case
    	// wrapping and resolution buttons are removed.
    	if (m_txtViewInfo.getVisibility() == View.VISIBLE)
    	{
    		// Error case - hide the toolbar buttons
    		hideToolbarButtons();
    	}
    	else
    	{
    		// Apply the current wrapping
            applyWrapping(m_wrappingId);
    	}
    }

    //-------------------------------------------------------------------------------------------
    //  Local private method definitions
    //-------------------------------------------------------------------------------------------
    
    private void applyScreenMode(boolean withAnimation)
    {
    	// Full screen hides both the action bar and the bottom toolbar, and normal mode shows
    	// both.
    	if (m_isModeFullScreen)
    	{
            // Remove the action bar
    		getSupportActionBar().hide();
    		setToolbarVisibilityAnimated(false, withAnimation);
    	}
    	else
    	{
            // Show action bar with title
    		getSupportActionBar().show();
    		setToolbarVisibilityAnimated(true, withAnimation);
    	}
    }
    
    private void hideToolbarButtons()
    {
		m_butWrapping.setVisibility(View.GONE);
    	if (m_butResolution != null)
    	{
    		m_butResolution.setVisibility(View.GONE);
    	}
    }
    
	private void toggleFullScreenMode()
    {
    	// Taps count only while the image is shown; when a wrapping covers it the image is GONE
    	// and full-screen mode stays as it is.
    	if (m_imgViewImage.getVisibility() == View.VISIBLE)
    	{
    		m_isModeFullScreen = !m_isModeFullScreen;
    		applyScreenMode(true);
    	}
    }
    
    private void setToolbarVisibilityAnimated(boolean isVisible, boolean withAnimation)
    {
    	View toolbar = findViewById(R.id.layoutOptionsCreatorToolbar);
    	
    	// Visibility changes immediately, and the optional animation is started afterwards:
    	// slide_up when showing, slide_down when hiding.
    	toolbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    	
    	if (withAnimation)
    	{
    		// Animate the top layout in or out
    		int animId = isVisible ? R.anim.slide_up : R.anim.slide_down;
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animId);
    		toolbar.startAnimation(animation);
    	}
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires. Only a positive ID from an OK result is applied, so a cancel or ID 0
     * leaves the current wrapping unchanged.
     */
    private final ActivityResultLauncher<Intent> wrappingGalleryActivityResultLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), result ->
    	{
           	if (result.getResultCode() == RESULT_OK)
			{
				Intent gallery = result.getData();
				int wrappingId = gallery.getIntExtra(WrappingGalleryActivity.PARAM_WRAPPING_ID, 0);
                
               	if (wrappingId > 0)
               	{
               		applyWrapping(wrappingId);
               	}
			}
	});
	
	private void applyWrapping(int wrappingId)
	{
		final String WRAPPING_PREFIX = "wrapping";
		final String DRAWABLE_TYPE = "drawable";

    	m_wrappingId = wrappingId;
		// The button shows the add icon when nothing is wrapped and the remove icon when a
		// wrapping is applied.
		m_butWrapping.setImageResource(m_wrappingId == 0 ? R.drawable.ic_action_present : R.drawable.ic_action_no_present);
        
   		if (m_wrappingId > 0)
   		{
			// Show the wrapping paper
			int resId = getResources().getIdentifier(WRAPPING_PREFIX + m_wrappingId, DRAWABLE_TYPE, getPackageName());
   			m_imgViewWrapping.setImageResource(resId);
			m_imgViewWrapping.setVisibility(View.VISIBLE);
			// Hiding the image also removes it as a tap target for full-screen toggling.
			m_imgViewImage.setVisibility(View.GONE);
   		}
   		else
   		{
   			// Show the standard image
			m_imgViewWrapping.setVisibility(View.GONE);
			m_imgViewImage.setVisibility(View.VISIBLE);
   		}
	}
	
	private void toggleResolution()
    {
    	m_sendFullQuality = !m_sendFullQuality;
    	m_butResolution.setImageResource(m_sendFullQuality ? R.drawable.ic_action_scale_down : R.drawable.ic_action_scale_up);

        // The message names the quality that is now selected, after the flip.
        final Toast toast = Toast.makeText(this, m_sendFullQuality ? R.string.image_creator_scaled_up : R.string.image_creator_scaled_down, Toast.LENGTH_SHORT);
        toast.show();

        // The no-argument Handler uses this thread's looper, here the main thread, and cancels the
        // toast after 1000 ms so rapid taps do not queue long messages.
        Handler handler = new Handler(); 
        handler.postDelayed(new Runnable()
        {   
	           @Override
	           public void run() {toast.cancel();} 
	    }, 1000);            
    }
}
