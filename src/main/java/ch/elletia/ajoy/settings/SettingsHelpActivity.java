/*
 * Lists help topics from a string array and reacts to a tap by topic. The FAQ row opens a web page
 * in the browser. Every other row opens SettingsHelpTipActivity, passing the topic id as an int
 * extra and the row's text as the title.
 */
package ch.elletia.ajoy.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class SettingsHelpActivity extends AppCompatActivity
{
	private static final String LOG_TAG = SettingsHelpActivity.class.getSimpleName();
	private XmppServiceConnection m_serviceConnection = null;

	private ListView m_listView = null;


	/**
	 * Values equal positions in the settings_help_items array. HID_INVALID (-1) never matches a
	 * position and is the fallback. SettingsHelpTipActivity uses getID to decode the id extra.
	 */
	public enum HelpID
	{
		HID_INVALID(-1),
		HID_FAQ(0),
		HID_MISSING_CONTACTS(1),
		HID_WRITE_FRIENDS(2);

		private final int id;
		HelpID(int id) { this.id = id; }
		public int getValue() { return id; }

		public static HelpID getID(int id)
		{
			for (HelpID e : HelpID.values())
			{
				if (e.getValue() == id)
					return e;
			}
			// A position with no matching value maps here, and the tip screen then shows empty
			// title and text.
			return HID_INVALID;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_list);

		m_serviceConnection = new XmppServiceConnection(this, null);

		setTitle(R.string.settings_ajoy_help);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		m_listView = findViewById(R.id.list_view);

		String[] relStringArrayResource = getResources().getStringArray(R.array.settings_help_items);
		ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.activity_settings_list_item, relStringArrayResource);

		m_listView.setAdapter(adapter);

		m_listView.setOnItemClickListener((parent, view, position, id) ->
		{
			HelpID iHelpID = HelpID.getID(position);

			if (iHelpID == HelpID.HID_FAQ)
			{
				// Link FAQ to browser instead
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.vendor.example/#faqContainer"));
				startActivity(intent);
			}
			else
			{
				// The row text is passed as the title, which the tip screen prefers over its
				// built-in default.
				String strGeneric = (String)m_listView.getItemAtPosition(position);

				Intent intent = new Intent(SettingsHelpActivity.this, SettingsHelpTipActivity.class);
				// The enum is sent as its int value; the receiver turns it back with HelpID.getID.
				intent.putExtra(SettingsHelpTipActivity.PARAM_HELP_ID, iHelpID.getValue());
				intent.putExtra(SettingsHelpTipActivity.PARAM_HELP_TITLE, strGeneric);
				startActivity(intent);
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

	@Override
	protected void onResume()
	{
		Log.v(LOG_TAG, "onResume");
		super.onResume();

		// Bound while visible and unbound in onPause, the same pairing as the other settings
		// screens.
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
