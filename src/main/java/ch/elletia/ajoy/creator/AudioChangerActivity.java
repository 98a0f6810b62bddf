package ch.elletia.ajoy.creator;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.common.SuperpoweredAudioPlayer;
import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.utilities.ConnectivityHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.util.Locale;

/**
 * Lets the user preview a recorded audio file with a chosen effect. On send, it returns the
 * unchanged URI, the duration and the effect's int value to the caller as the result intent.
 */
public class AudioChangerActivity extends AppCompatActivity implements SuperpoweredAudioPlayer.Listener
{
	/**
	 * Defines the parameters that can be added to the intent for the audio changer.
	 */
	public static final String PARAM_AUDIO_URI = "AudioUri";
	public static final String PARAM_AUDIO_DURATION = "AudioDuration";
	public static final String PARAM_AUDIO_EFFECT = "AudioEffect";

	/**
	 * The interval of time (in ms) that the player status gets updated.
	 */
	private static final int UPDATE_INTERVAL_MS = 200;

	private static final String LOG_TAG = AudioChangerActivity.class.getSimpleName();

	private XmppServiceConnection m_serviceConnection = null;
	private ImageButton m_buttonPlay = null;
	private TextView m_textViewTime = null;

	private Handler m_timerUpdateHandler = null;
	private Runnable m_timerUpdateRunnable = null;

	private Uri m_audioUri = null;
	private float m_audioDuration = 0.0f;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_serviceConnection = new XmppServiceConnection(this, null);

		setContentView(R.layout.activity_audio_changer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.audio_changer_title));

		m_buttonPlay = findViewById(R.id.imageButtonAudioChangerPlay);
		m_textViewTime = findViewById(R.id.textViewAudioChangerTime);

		final SuperpoweredAudioPlayer player = SuperpoweredAudioPlayer.getInstance(this);

		// Load the recorded audio file to audio player and set the effect to none
		m_audioUri = getIntent().getParcelableExtra(PARAM_AUDIO_URI);
		// A missing extra falls back to 0, so the label starts at 0:00.
		m_audioDuration = getIntent().getFloatExtra(PARAM_AUDIO_DURATION, 0);
		// The intent must carry PARAM_AUDIO_URI, otherwise this dereference throws while the
		// activity is being created.
		player.openFile(m_audioUri.getPath());
		player.setAudioEffect(MsgDataAudio.AudioEffect.NONE);
		setTimeLabel(m_audioDuration);

		// Populate the effects list view
		final ImageView imageViewEffect = findViewById(R.id.imageViewAudioChangerEffect);
		final ListView listView = findViewById(R.id.listViewAudioChanger);
		final String[] effects = getResources().getStringArray(R.array.audio_effects);
		final EffectArrayAdapter adapter = new EffectArrayAdapter(this, effects);
		listView.setAdapter(adapter);
		adapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				// Update the audio effect if user selected a new one
				MsgDataAudio.AudioEffect audioEffect = adapter.getEffect();
				int resId = MsgDataAudio.getAudioEffectResourceId(audioEffect);
				imageViewEffect.setImageResource(resId);
				player.setAudioEffect(audioEffect);
				// While playing, the timer runnable owns the label. Writing the duration here
				// would be overwritten on the next tick anyway.
				if (player.getStatus() != SuperpoweredAudioPlayer.Status.PLAYING)
				{
					setTimeLabel(player.getDurationSeconds());
				}
			}
		});

		final AudioChangerActivity activity = this;
		// This listener uses m_timerUpdateHandler, which is only assigned further down. That works
		// because a click cannot be handled before onCreate returns.
		m_buttonPlay.setOnClickListener(view -> {
			if (player.getStatus() == SuperpoweredAudioPlayer.Status.PLAYING)
			{
				player.stopPlayback();
				m_buttonPlay.setImageResource(R.drawable.ic_action_play);
				m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
				setTimeLabel(player.getDurationSeconds());
			}
			else
			{
				if (player.startPlayback())
				{
					// The listener is registered only after a successful start. onStatusChanged
					// removes it again once playback has finished.
					player.setListener(activity);
					m_buttonPlay.setImageResource(R.drawable.ic_action_stop);
					m_timerUpdateHandler.postDelayed(m_timerUpdateRunnable, UPDATE_INTERVAL_MS);
					// Resets to 0:00 right away. The first position update follows
					// UPDATE_INTERVAL_MS later.
					setTimeLabel(0);
				}
			}
		});

		m_timerUpdateHandler = new Handler();
		m_timerUpdateRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Update the play time every tick
				setTimeLabel(player.getPositionSeconds());
				// Reschedules itself indefinitely. It stops only through removeCallbacks on stop,
				// pause, send or end of file.
				m_timerUpdateHandler.postDelayed(this, UPDATE_INTERVAL_MS);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.activity_creator_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menuOptionsCreatorSend:
				// On a poor connection the screen stays open and no result is set.
				if (ConnectivityHelper.isConnectionPoor(this))
				{
					MessageDialog.showError(this, R.string.message_list_send_slow_connection);
					return true;
				}

				// Finalize the audio change and send it back to calling activity
				SuperpoweredAudioPlayer player = SuperpoweredAudioPlayer.getInstance(this);
				// Stop playback and the ticks before finishing, so neither outlives the activity.
				if (player.getStatus() == SuperpoweredAudioPlayer.Status.PLAYING)
				{
					player.stopPlayback();
					m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
				}
				Intent data = new Intent();
				data.putExtra(PARAM_AUDIO_URI, m_audioUri);
				data.putExtra(PARAM_AUDIO_DURATION, m_audioDuration);
				// The effect travels as its int value, not as the enum.
				data.putExtra(PARAM_AUDIO_EFFECT, getAudioEffect().getValue());
				setResult(RESULT_OK, data);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		final SuperpoweredAudioPlayer player = SuperpoweredAudioPlayer.getInstance(this);
		// onPause stops playback too. The PLAYING check in each place keeps the two paths from
		// stopping twice.
		if (player.getStatus() == SuperpoweredAudioPlayer.Status.PLAYING)
		{
			player.stopPlayback();
			m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
		}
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

		final SuperpoweredAudioPlayer player = SuperpoweredAudioPlayer.getInstance(this);
		if (player.getStatus() == SuperpoweredAudioPlayer.Status.PLAYING)
		{
			player.stopPlayback();
			m_buttonPlay.setImageResource(R.drawable.ic_action_play);
			m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
			setTimeLabel(SuperpoweredAudioPlayer.getInstance(this).getDurationSeconds());
		}

		m_serviceConnection.unbindService();
	}

	@Override
	public void onStatusChanged(SuperpoweredAudioPlayer.Status status)
	{
		// If the playback reached the end of file, update button icon and remove update handler
		if (status == SuperpoweredAudioPlayer.Status.END_OF_FILE)
		{
			m_buttonPlay.setImageResource(R.drawable.ic_action_play);
			m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
			setTimeLabel(SuperpoweredAudioPlayer.getInstance(this).getDurationSeconds());
		}

		// Playback and change has finished, unregister the listener
		if (status.getValue() > SuperpoweredAudioPlayer.Status.PLAYING.getValue())
		{
			SuperpoweredAudioPlayer.getInstance(this).setListener(null);
		}
	}

	/**
	 * Retrieves the currently selected audio effect.
	 *
	 * @return Audio effect selected by user.
	 */
	private MsgDataAudio.AudioEffect getAudioEffect()
	{
		final ListView listView = findViewById(R.id.listViewAudioChanger);
		// The cast holds only because onCreate installs an EffectArrayAdapter on this list.
		final EffectArrayAdapter adapter = (EffectArrayAdapter)listView.getAdapter();
		return adapter.getEffect();
	}

	/**
	 * Refreshes the audio player time label.
	 *
	 * @param timeSec Time in seconds to be shown in time label.
	 */
	private void setTimeLabel(float timeSec)
	{
		// Rounds to the nearest second, e.g. 61.6 s becomes 62, shown as "1:02", and 59.5 s
		// becomes 60, shown as "1:00".
		int timeSecRnd = (int)(timeSec + 0.5);
		int minutes = timeSecRnd / 60;
		int seconds = timeSecRnd % 60;
		String text = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
		m_textViewTime.setText(text);
	}


	/**
	 * Implements an array adapter for listing of possible audio effects in the list view.
	 */
	private static class EffectArrayAdapter extends ArrayAdapter<String>
	{
		private final Context context;
		private final String[] items;
		/**
		 * This is both a list position and an AudioEffect value. The order of
		 * R.array.audio_effects must match the effect values, because getType is applied to
		 * positions.
		 */
		private int selectedItem;

		/**
		 * Constructor for the audio effects array adapter.
		 *
		 * @param context The Context for the current activity.
		 * @param items String array of the effect names.
		 */
		EffectArrayAdapter(Context context, String[] items)
		{
			super(context, R.layout.activity_audio_changer_list_item, items);
			this.context = context;
			this.items = items;
			this.selectedItem = MsgDataAudio.AudioEffect.NONE.getValue();
		}

		/**
		 * Retrieves the currently selected audio effect.
		 *
		 * @return Audio effect selected by user.
		 */
		MsgDataAudio.AudioEffect getEffect()
		{
			return MsgDataAudio.AudioEffect.getType(selectedItem);
		}

		/**
		 * Override of the default getView method.
		 *
		 * @param position The position of the view to be shown.
		 * @param convertView The old view to be reused.
		 * @param parent The parent that this view will eventually be attached to.
		 * @return The view corresponding to a specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuse a recycled row when the list offers one.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.activity_audio_changer_list_item, parent, false);
			}

			// Show the icon corresponding to the list item
			ImageView imageViewEffect = convertView.findViewById(R.id.imageViewAudioChangerEffect);
			int iconId = MsgDataAudio.getAudioEffectResourceId(MsgDataAudio.AudioEffect.getType(position));
			imageViewEffect.setImageResource(iconId);
			imageViewEffect.setAlpha(0.65f);
			final CheckedTextView checkedTextView = convertView.findViewById(R.id.checkedTextViewAudioChanger);
			checkedTextView.setText(items[position]);
			checkedTextView.setChecked(position == selectedItem);

			// Also remember the ListView and create a listener on the item view to control the selection
			final ListView listView = (ListView) parent;
			convertView.setOnClickListener(view -> {
				checkedTextView.setChecked(true);
				// Unchecks every other visible row and stores the clicked row's position in the list
				// as the selection.
				for (int i = 0; i < listView.getChildCount(); i++)
				{
					final CheckedTextView itemCheckedText = listView.getChildAt(i).findViewById(R.id.checkedTextViewAudioChanger);
					if (itemCheckedText == checkedTextView)
					{
						selectedItem = position;
						// This fires the activity's DataSetObserver, which applies the new effect
						// to the player and updates the header icon.
						notifyDataSetChanged();
					}
					else
					{
						itemCheckedText.setChecked(false);
					}
				}
			});

			return convertView;
		}
	}
}
