/*
 * Shows one help tip, an image with a title and text, chosen by the HelpID read from the launching
 * intent. Opened from the help list it gets a title and an up arrow. Opened with PARAM_STANDALONE
 * set, the up arrow is hidden and a Done menu item closes it instead. The missing-contacts tip
 * fills its text with an example mobile number, formatted by libphonenumber for the country code
 * stored in the default shared preferences.
 */
package ch.elletia.ajoy.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class SettingsHelpTipActivity extends AppCompatActivity
{
	private static final String LOG_TAG = SettingsHelpTipActivity.class.getSimpleName();
	private XmppServiceConnection m_serviceConnection = null;

	private MenuItem m_itemDone = null;
	/**
	 * Set in onCreate before the menu is created, so onCreateOptionsMenu can read it.
	 */
	private boolean m_isStandalone = false;

	/**
	 * Carries HelpID.getValue() as an int; SettingsHelpActivity sets it.
	 */
	public static final String PARAM_HELP_ID = "HelpId";
	public static final String PARAM_HELP_TITLE = "HelpTitle";
	/**
	 * When true the screen hides the up arrow and shows the Done item; defaults to false if
	 * absent.
	 */
	public static final String PARAM_STANDALONE = "Standalone";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_help_tip);

		m_serviceConnection = new XmppServiceConnection(this, null);

		m_itemDone = null;

		// A missing id extra defaults to -1, which decodes to HID_INVALID and falls to the default
		// branch with empty texts.
		SettingsHelpActivity.HelpID iHelpID = SettingsHelpActivity.HelpID.getID(getIntent().getIntExtra(PARAM_HELP_ID, SettingsHelpActivity.HelpID.HID_INVALID.getValue()));
		String strTitle = getIntent().getStringExtra(PARAM_HELP_TITLE);

		m_isStandalone = getIntent().getBooleanExtra(PARAM_STANDALONE, false);

		setTitle(R.string.settings_help_tip);
		if (!m_isStandalone)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set image and text
		ImageView imgView = findViewById(R.id.imageViewSettingsHelpTip);
		TextView txtView = findViewById(R.id.textViewSettingsHelpTipTitle);
		TextView descView = findViewById(R.id.textViewSettingsHelpTipText);

		switch (iHelpID)
		{
			case HID_MISSING_CONTACTS:
				imgView.setImageResource(R.drawable.tip_missing_contacts);

				// A title from the caller wins; without one the tip's own default title is used.
				if (strTitle != null)
					txtView.setText(strTitle);
				else
					txtView.setText(getResources().getText(R.string.settings_help_tip_missing_contacts_title));

				String strNumber = getExampleNumber();
				// String.format fills the placeholder in the text resource with the example
				// number.
				descView.setText(String.format(getResources().getString(R.string.settings_help_tip_missing_contacts_text), strNumber));

				break;

			case HID_WRITE_FRIENDS:
				imgView.setImageResource(R.drawable.tip_write_friends);

				// The text also depends on the caller: with a title the write-contacts text is
				// shown, without one the write-friends title and text are used.
				if (strTitle != null)
				{
					txtView.setText(strTitle);
					descView.setText(getResources().getText(R.string.settings_help_tip_write_contacts_text));
				}
				else
				{
					txtView.setText(getResources().getText(R.string.settings_help_tip_write_friends_title));
					descView.setText(getResources().getText(R.string.settings_help_tip_write_friends_text));
				}
				break;

			// HID_FAQ and HID_INVALID both land here, since only the two tips above have content.
			default:
				txtView.setText("");
				descView.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_help_tip, menu);

		m_itemDone = menu.findItem(R.id.menuHelpTipDone);
		// Done is shown only in standalone mode, where the up arrow is not enabled.
		m_itemDone.setVisible(m_isStandalone);

		return true;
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
		else if (id == R.id.menuHelpTipDone)
		{
			finish();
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

	private String getExampleNumber()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Same preference key SettingsProfileActivity reads as the vCard country.
		String strISOCode = sharedPref.getString("iso_code", "");

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumberForType(strISOCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
		// The library returns null when it has no example for the region, so the fixed fallback is
		// used.
		if (exampleNumber != null)
			return phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		else
			return "+44 77 00900129";	// Non-existing phone number for default, but format is fixed
	}
}
