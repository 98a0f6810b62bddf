/*
 * Covers voice messages from recording to playback. The first test records a take, applies the
 * snail effect, sends it, then checks what the other phone fetches and plays a received voice in
 * its bubble to the end. The other tests check that the effect list sends the tapped row's
 * position after scrolling, and that a take interrupted by a pause or a recorder error leaves the
 * start button ready. Only the first test builds a MediaChat; the others set up a phone and
 * service directly, and tearDown clears up either case.
 */
package ch.elletia.ajoy.creator;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.common.SuperpoweredAudioPlayer;
import ch.elletia.ajoy.media.MediaChat;
import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.msgdata.MsgDataAudio.AudioEffect;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.XMPPMessage;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice messages with an effect, out through the recorder and the changer, in and played in the bubble. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest
{
    private MediaChat m_chat;

    @After
    public void tearDown() throws Exception
    {
        // m_chat is set only by the first test. The others need only the cleanup that reset()
        // does.
        if (m_chat != null)
        {
            m_chat.close();
        }
        else
        {
            TestHost.reset();
        }
    }

    @Test
    public void voiceWithEffectGoesOutAndComesInAndPlaysToItsEnd() throws Exception
    {
        // The user records (the microphone gives the voice), chooses the snail effect and sends it
        m_chat = new MediaChat();
        File voice = MediaChat.resource("voice.m4a");
        byte[] bytes = Files.readAllBytes(voice.toPath());
        m_chat.attach(4);
        AudioRecorderActivity recorder = m_chat.open(m_chat.chat(), AudioRecorderActivity.class);
        Button button = recorder.findViewById(R.id.buttonAudioRecStartStop);
        TextView recorded = recorder.findViewById(R.id.textViewAudioRecTime);
        button.performClick();
        // While the take is running, the voice file is copied to where the recorder keeps it, so
        // the sent take holds these known bytes.
        Files.copy(voice.toPath(), new File(StorageHelper.getExternalPublicFileUri(app(), "Temp", "AudioTemp.m4a").getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The take is ready to stop once the button is enabled again and the time shown is past
        // 0:00.
        MediaChat.play(() -> button.isEnabled() && !recorded.getText().toString().equals("0:00"));
        button.performClick();
        AudioChangerActivity changer = m_chat.open(recorder, AudioChangerActivity.class);
        ListView effects = changer.findViewById(R.id.listViewAudioChanger);
        // A row is picked by using the effect's value as its position in the list.
        effects.getChildAt(AudioEffect.SNAIL.getValue()).performClick();
        shadowOf(changer).clickMenuItem(R.id.menuOptionsCreatorSend);
        // Results are delivered innermost first: the changer to the recorder, then the recorder to
        // the chat.
        m_chat.finish(recorder, changer);
        m_chat.finish(m_chat.chat(), recorder);
        m_chat.backToChat();

        DbMessage sent = m_chat.last(DbMessage.ContentType.AUDIO, DbMessage.Status.SENT);
        File got = new File(app().getCacheDir(), "got.m4a");
        XMPPMessage message = m_chat.receive(got);
        assertEquals(AudioEffect.SNAIL, message.getExtension().getAudio().getEffect());
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        assertEquals(View.VISIBLE, m_chat.row(sent).findViewById(R.id.layoutMsgListAudioBubble).getVisibility());

        // The other phone sends a 1.5 s voice with the snail effect: its bubble plays it for 3 s to the end
        m_chat.send(new MsgDataAudio(app(), MediaChat.uri(voice), 1.5f, AudioEffect.SNAIL));
        DbMessage in = m_chat.last(DbMessage.ContentType.AUDIO, DbMessage.Status.RECEIVED);
        assertArrayEquals(bytes, Files.readAllBytes(StorageHelper.getOutOfBandFile(app(), in.getOutOfBandFile()).toPath()));
        View bubble = m_chat.row(in).findViewById(R.id.layoutMsgListAudioBubble);
        TextView time = bubble.findViewById(R.id.textViewMsgListAudioTime);
        assertEquals("0:03", time.getText().toString());
        bubble.findViewById(R.id.imageButtonMsgListAudioPlay).performClick();
        SuperpoweredAudioPlayer player = SuperpoweredAudioPlayer.getInstance(app());
        List<String> shown = new ArrayList<>();
        // add always returns true, so the loop waits only for END_OF_FILE. The text seen on each
        // poll is kept to prove an intermediate time was shown.
        MediaChat.play(() -> shown.add(time.getText().toString()) && (player.getStatus() == SuperpoweredAudioPlayer.Status.END_OF_FILE));
        assertTrue(shown.toString(), shown.contains("0:01") || shown.contains("0:02"));
        assertEquals("0:03", time.getText().toString());
    }

    @Test
    public void tappedEffectOfScrolledListIsSent() throws Exception
    {
        MediaChat.phone();
        TestHost.bindService();
        AudioChangerActivity changer = Robolectric.buildActivity(AudioChangerActivity.class, new Intent(app(), AudioChangerActivity.class)
                .putExtra("AudioUri", MediaChat.uri(MediaChat.resource("voice.m4a"))).putExtra("AudioDuration", 1.5f)).setup().get();
        // The user scrolls the effect list down and taps the first row it shows
        ListView effects = changer.findViewById(R.id.listViewAudioChanger);
        // Selecting the last row scrolls the list, and the wait ends once the first visible
        // position is past 0.
        effects.setSelection(effects.getCount() - 1);
        TestHost.idleUntil(() -> effects.getFirstVisiblePosition() > 0, 5000);
        int position = effects.getFirstVisiblePosition();
        // Child 0 is the row at the first visible position. The effect sent must therefore be that
        // position, say 3, and not the child index 0.
        effects.getChildAt(0).performClick();
        shadowOf(changer).clickMenuItem(R.id.menuOptionsCreatorSend);
        assertEquals(position, shadowOf(changer).getResultIntent().getIntExtra("AudioEffect", -1));
    }

    @Test
    public void pausedOrFailedTakeLeavesTheRecorderReady() throws Exception
    {
        MediaChat.phone();
        TestHost.bindService();
        ActivityController<AudioRecorderActivity> controller = Robolectric.buildActivity(AudioRecorderActivity.class).setup();
        Button button = controller.get().findViewById(R.id.buttonAudioRecStartStop);
        // The user leaves the screen in the first second of a take and comes back
        button.performClick();
        // The button stays disabled during a take's first second; the wait confirms the take has
        // started.
        TestHost.idleUntil(() -> !button.isEnabled(), 5000);
        // Pausing and resuming within that second must enable the button again.
        controller.pause().resume();
        assertTrue(button.isEnabled());
        // The recorder fails in the first second of the next take: the take ends, a new one can start
        button.performClick();
        TestHost.idleUntil(() -> !button.isEnabled(), 5000);
        // The recorder is read from the activity's m_mediaRecorder field so that its error
        // listener can be fired directly.
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "m_mediaRecorder");
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertTrue(button.isEnabled());
        // The failed take ends, and the button shows the start text again.
        assertEquals(controller.get().getString(R.string.button_start), button.getText().toString());
    }
}
