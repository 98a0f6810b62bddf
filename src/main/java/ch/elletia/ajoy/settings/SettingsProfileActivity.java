/*
 * Lets the user edit their display name and photo, reusing the view fields and storage helpers of
 * UserProfileActivity. Save stores the name and, only if that succeeds, stores or deletes the
 * photo to match what is shown. It then publishes a vCard with the name, the saved country code
 * and the image on a worker thread. The screen closes when publishing succeeds and shows an error
 * otherwise.
 */
package ch.elletia.ajoy.settings;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.common.UserProfileActivity;

import com.makeramen.roundedimageview.RoundedDrawable;

public class SettingsProfileActivity extends UserProfileActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The layout and view fields are set before super.onCreate, so they are already assigned while
    // the base class's onCreate runs.
    setContentView(R.layout.activity_settings_profile);

    // Initialize Views
    m_imageUser = findViewById(R.id.imageViewUserProfileImage);
    m_imageEdit = findViewById(R.id.imageViewUserProfileEdit);

    m_editName = findViewById(R.id.editTextUserProfileName);
    m_buttonSave = findViewById(R.id.buttonUserProfileSave);
    m_progressBar = findViewById(R.id.progressBarUserProfile);

    // The autofill opt-out exists only from API 26, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      m_editName.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

    setTitle(R.string.settings_profile_title);
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    m_buttonSave.setOnClickListener(v ->
    {
      // Nothing else is saved or published if storing the name fails.
      if (storeName())
      {
        if (hasImage())
          storePhoto();
        else
          deletePhoto();

        updateVCard();
      }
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

  protected void updateVCard()
  {
    final String nickname = m_editName.getText().toString();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    final String country = sharedPref.getString("iso_code", "");

    // The image view's drawable is cast to RoundedDrawable, and its source bitmap is sent only
    // when an image is shown; otherwise null goes into the vCard.
    RoundedDrawable rd = (RoundedDrawable)m_imageUser.getDrawable();
    final Bitmap image = hasImage() ? rd.getSourceBitmap() : null;

    final SettingsProfileActivity context = this;

    // updateControlStatus(true) here and updateControlStatus(false) in both outcomes bracket the
    // save, and all values are captured as finals first so the worker thread reads no views.
    updateControlStatus(true);
    new Thread()
    {
      @Override
      public void run()
      {
        // saveVCard blocks on this worker thread; the result is posted back with runOnUiThread
        // because views and finish must be touched on the UI thread.
        final boolean success = m_serviceConnection.saveVCard(nickname, country, image);

        runOnUiThread(() ->
        {
          if (success)
          {
            updateControlStatus(false);
            finish();
          }
          else
          {
            // Enable buttons again
            updateControlStatus(false);
            MessageDialog.showError(context, R.string.user_profile_vcard_error);
          }
        });
      }
    }.start();
  }
}
