// Stands in for com.android.camera.CropImageIntentBuilder of the crop-image library: builds the Intent for the stand-in CropImage screen.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder
{
    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";
    static final String EXTRA_OUTLINE_COLOR = "outlineColor";

    private final int m_outputX;
    private final int m_outputY;
    private final Uri m_saveUri;
    private int m_outlineColor = 0xFF03A9F4;
    private Uri m_sourceImage = null;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri)
    {
        m_outputX = outputX;
        m_outputY = outputY;
        m_saveUri = saveUri;
    }

    public void setOutlineColor(int color)
    {
        m_outlineColor = color;
    }

    public void setSourceImage(Uri sourceImage)
    {
        m_sourceImage = sourceImage;
    }

    /**
     * Unlike the library's builder, this stub adds no aspect-ratio, scaling or face-detection
     * extras to the Intent.
     */
    public Intent getIntent(Context context)
    {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(m_sourceImage);
        intent.putExtra(EXTRA_OUTPUT_X, m_outputX);
        intent.putExtra(EXTRA_OUTPUT_Y, m_outputY);
        intent.putExtra(EXTRA_OUTLINE_COLOR, m_outlineColor);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_saveUri);
        return intent;
    }
}
