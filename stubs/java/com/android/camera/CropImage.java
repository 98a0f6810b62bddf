// Stands in for the crop screen of the crop-image library: shows the centred crop and saves it as JPEG on OK.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the largest centred area of the source image with the aspect of outputX:outputY, scales it
 * to outputX x outputY and shows it framed in the outline colour. OK (android.R.id.button1) writes
 * it as JPEG to the output URI and returns RESULT_OK; Cancel (android.R.id.button2), Back or a
 * failure return RESULT_CANCELED.
 */
public class CropImage extends Activity
{
    private static final String LOG_TAG = "CropImage";

    private Bitmap m_cropped = null;
    private Uri m_saveUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int outputX = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
        int outputY = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);
        m_saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        Bitmap source = null;
        try (InputStream in = getContentResolver().openInputStream(intent.getData()))
        {
            source = BitmapFactory.decodeStream(in);
        }
        catch (IOException | RuntimeException ex)
        {
            Log.e(LOG_TAG, "Failed to read " + intent.getData(), ex);
        }
        if (source == null || outputX <= 0 || outputY <= 0 || m_saveUri == null)
        {
            finish();
            return;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        if ((long) width * outputY > (long) height * outputX)
        {
            width = Math.max(1, height * outputX / outputY);
        }
        else
        {
            height = Math.max(1, width * outputY / outputX);
        }
        // The crop is always this centred area; the library's crop screen lets the user move and
        // resize the area before OK.
        Bitmap area = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                width, height);
        m_cropped = Bitmap.createScaledBitmap(area, outputX, outputY, true);

        int padding = (int) (4 * getResources().getDisplayMetrics().density);

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(m_cropped);
        imageView.setAdjustViewBounds(true);
        // The outline colour fills the padding around the whole picture, whereas the library draws
        // it as the outline of the movable crop rectangle.
        imageView.setBackgroundColor(intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTLINE_COLOR, 0xFF03A9F4));
        imageView.setPadding(padding, padding, padding, padding);

        Button buttonCancel = new Button(this);
        buttonCancel.setId(android.R.id.button2);
        buttonCancel.setText(android.R.string.cancel);
        buttonCancel.setOnClickListener(v -> finish());

        Button buttonOk = new Button(this);
        buttonOk.setId(android.R.id.button1);
        buttonOk.setText(android.R.string.ok);
        buttonOk.setOnClickListener(v -> save());

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(buttonCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(buttonOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void save()
    {
        boolean bSaved;
        try (OutputStream out = getContentResolver().openOutputStream(m_saveUri))
        {
            bSaved = (out != null) && m_cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        catch (IOException | RuntimeException ex)
        {
            Log.e(LOG_TAG, "Failed to write " + m_saveUri, ex);
            bSaved = false;
        }
        if (bSaved)
        {
            setResult(RESULT_OK);
        }
        finish();
    }
}
