package ch.elletia.ajoy.creator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.common.BarLevelView;
import ch.elletia.ajoy.common.MessageDialog;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Records microphone audio into a single temp file and opens AudioChangerActivity on it. A
 * RESULT_OK from the changer is passed on to this activity's caller unchanged.
 */
public class AudioRecorderActivity extends AppCompatActivity
{
	/**
	 * Defines the parameters delivered as result to the calling activity.
	 */
	public static final String PARAM_AUDIO_URI = "AudioUri";
	public static final String PARAM_AUDIO_DURATION = "AudioDuration";

	/**
	 * Defines the time limits of audio recording.
	 */
	private static final int MIN_REC_TIME_MILLISEC = 1000;
	private static final int MAX_REC_TIME_MINUTES = 5;

	/**
	 * The file name of temp recorded audio file.
	 */
	private static final String TEMP_AUDIO_NAME = "AudioTemp.m4a";

	private static final String LOG_TAG = AudioRecorderActivity.class.getSimpleName();

	private XmppServiceConnection m_serviceConnection = null;
	private MediaRecorder m_mediaRecorder = null;
	private TextView m_textViewTime = null;
	private BarLevelView m_barLevelView = null;
	private Button m_butStartStop = null;

	private Uri m_recordedMediaUri = null;

	private Handler m_timerUpdateHandler = null;
	private Runnable m_timerUpdateRunnable = null;
	private long m_startTime = 0;
	private float m_recordTime = 0.0f;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_serviceConnection = new XmppServiceConnection(this, null);

		setContentView(R.layout.activity_audio_recorder);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.audio_recorder_title));

		// Get the handles of UI widgets and attach the Start/Stop button handler
		m_textViewTime = findViewById(R.id.textViewAudioRecTime);
		m_barLevelView = findViewById(R.id.viewAudioRecBarLevel);
		m_butStartStop = findViewById(R.id.buttonAudioRecStartStop);
		m_butStartStop.setOnClickListener(view -> onStartStopPressed());

		// Prepare the timer and level update handler
		m_timerUpdateHandler = new Handler();
		final Context context = this;
		m_timerUpdateRunnable = () -> onTimeUpdate(context);

		// Without a target URI the Start button stays disabled, so startRecording never sees a
		// null URI.
		if ((m_recordedMediaUri = StorageHelper.getExternalPublicFileUri(this, "Temp", TEMP_AUDIO_NAME)) == null)
		{
			m_butStartStop.setEnabled(false);
			m_butStartStop.setTextColor(Color.DKGRAY);
			MessageDialog.showError(this, R.string.message_ext_storage_error);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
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
		m_serviceConnection.bindService();
	}

	@Override
	protected void onPause()
	{
		Log.v(LOG_TAG, "onPause");
		super.onPause();
		// Leaving the screen discards the take without opening the changer. The next start deletes
		// the file.
		if (m_mediaRecorder != null)
		{
			stopRecording();
			m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
			m_textViewTime.setText(R.string.audio_recorder_start_time);
			m_barLevelView.setLevel(0);
			m_butStartStop.setText(R.string.button_start);
			// A pause in the first second stops the tick that enables the button again.
			m_butStartStop.setEnabled(true);
			m_butStartStop.setTextColor(ContextCompat.getColor(this, R.color.audio_recorder_button));
		}
		m_serviceConnection.unbindService();
	}

	/**
	 * Called when Start/Stop button is pressed.
	 */
	private void onStartStopPressed()
	{
		// A non-null recorder means a recording is in progress.
		if (m_mediaRecorder != null)
		{
			stopRecording();
			m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
			// Must run after stopRecording, which sets m_recordTime for the intent.
			showAudioChangerActivity();
			m_textViewTime.setText(R.string.audio_recorder_start_time);
			m_barLevelView.setLevel(0);
			m_butStartStop.setText(R.string.button_start);
		}
		else
		{
			if (startRecording())
			{
				m_butStartStop.setText(R.string.button_stop);
				m_startTime = System.currentTimeMillis();
				// The immediate first tick disables the button, since less than
				// MIN_REC_TIME_MILLISEC has elapsed.
				m_timerUpdateHandler.postDelayed(m_timerUpdateRunnable, 0);
			}
		}
	}

	/**
	 * Called on every time tick, during recording to update timer and level.
	 *
	 * @param context The context in which this method is called.
	 */
	private void onTimeUpdate(Context context)
	{
		// Calculate and update the recording time
		final long timeMs = System.currentTimeMillis() - m_startTime;
		// Truncates rather than rounds, e.g. 59 900 ms is shown as 0:59.
		final int seconds = (int)(timeMs / 1000);
		int minutes = seconds / 60;
		int remainingSeconds = seconds % 60;
		String timeLabel = String.format(Locale.getDefault(), "%d:%02d", minutes, remainingSeconds);
		m_textViewTime.setText(timeLabel);

		// Enable the Start/Stop button only after the minimum recording time
		if (m_butStartStop.isEnabled() && (timeMs < MIN_REC_TIME_MILLISEC))
		{
			m_butStartStop.setEnabled(false);
			m_butStartStop.setTextColor(Color.DKGRAY);
		}
		else if (!m_butStartStop.isEnabled() && (timeMs > MIN_REC_TIME_MILLISEC))
		{
			m_butStartStop.setEnabled(true);
			m_butStartStop.setTextColor(ContextCompat.getColor(this, R.color.audio_recorder_button));
		}

		// Update the level information
		if (m_mediaRecorder != null)
		{
			// getMaxAmplitude reports the peak since its previous call, in the range 0 to 32767.
			// It is scaled to 0..1, e.g. 16384 becomes about 0.5.
			double amplitude = (double)m_mediaRecorder.getMaxAmplitude() / 32767.0;
			Log.v(LOG_TAG, String.format("Amplitude = %.0f", amplitude * 100));
			m_barLevelView.setLevel(amplitude);
		}

		// Do not allow recording beyond maximum time (stop by default after 5 minutes of recording)
		if (minutes >= MAX_REC_TIME_MINUTES)
		{
			stopRecording();
			m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
			m_barLevelView.setLevel(0);
			m_butStartStop.setText(R.string.button_start);
			showTimeLimitInfoAndUseAudio(context);
		}
		else
		{
			m_timerUpdateHandler.postDelayed(m_timerUpdateRunnable, 200);
		}
	}

	/**
	 * Starts the recording of audio.
	 *
	 * @return True if a recording has been started, or false otherwise.
	 */
	private boolean startRecording()
	{
		// Prerequisite to start a recording is a valid audio file path
		String recordedMediaPath = m_recordedMediaUri.getPath();
		if (recordedMediaPath == null)
		{
			return false;
		}

		// Delete an existing file
		File recordedMediaFile = new File(recordedMediaPath);
		if (recordedMediaFile.exists())
		{
			// Only one temp file exists, so each new take replaces the previous one.
			recordedMediaFile.delete();
		}

		// Prepare media recorder and if successful start the recording

		m_mediaRecorder = setupMediaRecorder(recordedMediaFile);
		try
		{
			m_mediaRecorder.prepare();
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Media recorder prepare failed - " + e.getMessage());
			MessageDialog.showError(this, R.string.audio_recorder_error);
			// Releasing and clearing the recorder lets the next press attempt a fresh start.
			m_mediaRecorder.release();
			m_mediaRecorder = null;
			return false;
		}
		m_mediaRecorder.start();

		return true;
	}

	/**
	 * Stops an ongoing audio recording.
	 */
	private void stopRecording()
	{
		// The duration comes from the wall clock, not from the file, e.g. 12 345 ms becomes
		// 12.345.
		m_recordTime = (float)(System.currentTimeMillis() - m_startTime) / 1000.0f;
		try
		{
			m_mediaRecorder.stop();
		}
		catch (RuntimeException e)
		{
			// A stop right after the start throws, as the recorder got no audio yet.
			Log.e(LOG_TAG, "Media recorder stop failed - " + e.getMessage());
		}
		m_mediaRecorder.reset();
		m_mediaRecorder.release();
		// Once released the recorder is unusable. Clearing the field keeps "null means idle" true.
		m_mediaRecorder = null;
	}

	/**
	 * Describes how to set up the media recorder.
	 *
	 * @param recordedAudioFile The file where the recorded audio is saved.
	 */
	private MediaRecorder setupMediaRecorder(File recordedAudioFile)
	{
		MediaRecorder mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// MediaRecorder requires the source, then the output format, before the encoder is set and
		// before prepare is called.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setOutputFile(recordedAudioFile.getPath());
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setAudioSamplingRate(11025);

		final AudioRecorderActivity context = this;
		// On error, the recorder is released and cleared, and the timer stops, so the take ends and
		// the button offers a new start.
		mediaRecorder.setOnErrorListener((mr, what, extra) -> {
			Log.e(LOG_TAG, "Media recorder error while recording - code " + what);
			MessageDialog.showError(context, R.string.audio_recorder_error);
			m_mediaRecorder.release();
			m_mediaRecorder = null;
			m_timerUpdateHandler.removeCallbacks(m_timerUpdateRunnable);
			m_textViewTime.setText(R.string.audio_recorder_start_time);
			m_barLevelView.setLevel(0);
			m_butStartStop.setText(R.string.button_start);
			m_butStartStop.setEnabled(true);
			m_butStartStop.setTextColor(ContextCompat.getColor(context, R.color.audio_recorder_button));
		});
		return mediaRecorder;
	}

	/**
	 * Shows an info dialog that the maximum allowed time has been reached and audio is saved.
	 *
	 * @param context This context for current activity.
	 */
	private void showTimeLimitInfoAndUseAudio(Context context)
	{
		String messageString = String.format(getString(R.string.audio_recorder_limit), MAX_REC_TIME_MINUTES);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageString)
				.setPositiveButton(R.string.button_ok, (dialog, id) -> {
					// The changer opens only after the user confirms the dialog.
					showAudioChangerActivity();
					m_textViewTime.setText(R.string.audio_recorder_start_time);
				});
		builder.create().show();
	}

	/**
	 * Starts activity for audio changer.
	 */
	private void showAudioChangerActivity()
	{
		Intent intent = new Intent(this, AudioChangerActivity.class);
		intent.putExtra(AudioChangerActivity.PARAM_AUDIO_URI, m_recordedMediaUri);
		intent.putExtra(AudioChangerActivity.PARAM_AUDIO_DURATION, m_recordTime);
		audioRecorderActivityResultLauncher.launch(intent);
	}

	/**
	 * The action launcher to manage the result from audio changer activity.
	 */
	final private ActivityResultLauncher<Intent> audioRecorderActivityResultLauncher =
			registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					result -> {
						// Any other result returns the user to the recorder to try again.
						if (result.getResultCode() == RESULT_OK) {
							this.setResult(RESULT_OK, result.getData());
							this.finish();
						}
					});
}
