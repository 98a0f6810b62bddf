package ch.elletia.ajoy.creator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.BitmapHelper;

import com.davemorrissey.labs.subscaleview.ImageSource;

public class VideoCreatorActivity extends OptionsCreatorActivity
{
	@Override
    protected void onCreate(Bundle icicle)
	{
		// Must be set before super.onCreate, which uses it to show only the wrapping button.
		m_isVideo = true;

        super.onCreate(icicle);
        
        setTitle(getResources().getString(R.string.video_creator_title));

		// Without a URI the activity closes at once without setting a result, so the caller gets
		// RESULT_CANCELED.
		if (m_mediaUri == null)
		{
			finish();
			return;
		}

        // Get the initial frame of video file to be used as preview
        Bitmap bitmap = BitmapHelper.getVideoFrameBitmap(this, m_mediaUri);
		
		if (bitmap == null)
		{
			// We arrive here if call failed
			m_imgViewImage.setVisibility(View.GONE);
			m_txtViewInfo.setText(R.string.video_image_not_available_error);
		}
		else
		{
            // Show the preview image
			m_txtViewInfo.setVisibility(View.GONE);
			m_imgViewImage.setImage(ImageSource.bitmap(bitmap));
		}

		// Must run after the preview outcome is known, since it checks the info text's visibility.
		finalizeCreation();
	}
}
