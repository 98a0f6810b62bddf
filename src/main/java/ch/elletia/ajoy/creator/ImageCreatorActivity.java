/*
 * Shows a chosen image file in the creator screen: it decodes m_mediaUri into a scaled-down bitmap
 * and displays it, or hides the image and shows an error text if decoding returns null, then calls
 * finalizeCreation.
 */
package ch.elletia.ajoy.creator;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.BitmapHelper;

import com.davemorrissey.labs.subscaleview.ImageSource;

public class ImageCreatorActivity extends OptionsCreatorActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.image_creator_title));

		// With no media URI there is nothing to show, so the activity closes and skips decoding
		// and finalizeCreation.
		if (m_mediaUri == null)
		{
			finish();
			return;
		}

		// Create scaled bitmap out of the file URI
		Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFile(this, m_mediaUri, 5000000);
		if (bitmap == null)
		{
			m_imgViewImage.setVisibility(View.GONE);
			m_txtViewInfo.setText(R.string.image_invalid_error);
		}
		else
		{
			m_txtViewInfo.setVisibility(View.GONE);
			m_imgViewImage.setImage(ImageSource.bitmap(bitmap));
		}

		// Runs whether or not decoding worked.
		finalizeCreation();
	}
}
