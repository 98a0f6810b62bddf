/*
 * Checks in Robolectric that a received image carrying a package cover opens the scratch-off
 * screen instead of the image viewer. Once scratching is reported done, the stored message must
 * lose its cover, get a new thumbnail and from then on open straight in ImagePresenterActivity.
 * MediaChat drives the sending, the database lookups and the chat rows; each test gets a new one
 * in setUp, which tearDown closes. The second test repeats the unwrap while the shadow media
 * player has no media info for any source.
 */
package ch.elletia.ajoy.presenter;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.media.MediaChat;
import ch.elletia.ajoy.msgdata.MsgDataImage;
import ch.elletia.ajoy.storage.DbMessage;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A gift-wrapped image is scratched off and then shows for good. */
@RunWith(RobolectricTestRunner.class)
public class ScratchOffTest
{
    /**
     * A new instance per test, closed after each one, so no test sees another's messages.
     */
    private MediaChat m_chat;

    @Before
    public void setUp() throws Exception
    {
        m_chat = new MediaChat();
    }

    @After
    public void tearDown() throws Exception
    {
        m_chat.close();
    }

    @Test
    public void scratchedGiftUnwraps() throws Exception
    {
        // The other phone sends a wrapped photo; the user taps it in the chat
        MsgDataImage data = new MsgDataImage(app(), MediaChat.uri(MediaChat.jpeg("photo.jpg")));
        // Any nonzero cover marks the image as wrapped; after unwrapping the test expects the
        // cover to read 0.
        data.setPackageCover(102);
        m_chat.send(data);
        // The copy that arrived on the receiving side; its message id and thumbnail are the
        // baseline for the checks after unwrapping.
        DbMessage in = m_chat.last(DbMessage.ContentType.IMAGE, DbMessage.Status.RECEIVED);
        m_chat.row(in).findViewById(R.id.imageViewMsgListImageBubble).performClick();
        Intent intent = shadowOf(m_chat.chat()).getNextStartedActivity();
        assertEquals(ScratchOffActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the very intent the chat started, so the activity gets the same extras as in
        // the app.
        ScratchOffActivity scratchOff = Robolectric.buildActivity(ScratchOffActivity.class, intent).setup().get();

        // The wrapping is scratched clear: the surface's render thread reports it (its pixel samples
        // need drawn pixels, which Robolectric's legacy graphics do not give)
        scratchOff.onScratchOffDone();
        // Runs pending work until the scratch-off activity is finishing; only then does the test
        // read the database.
        MediaChat.play(scratchOff::isFinishing);
        // Read again by id, because in still holds the old cover and thumbnail.
        DbMessage unwrapped = m_chat.db.getMessage(in.getMsgId());
        assertEquals(0, new MsgDataImage(unwrapped).getPackageCover());
        // The stored thumbnail must differ from the one the wrapped message had.
        assertFalse(Arrays.equals(in.getThumbnailData(), unwrapped.getThumbnailData()));
        Intent shown = shadowOf(scratchOff).getNextStartedActivity();
        assertEquals(ImagePresenterActivity.class.getName(), shown.getComponent().getClassName());
        // The viewer gets the message's existing out-of-band file as the MediaFile extra.
        assertEquals(in.getOutOfBandFile(), shown.getStringExtra("MediaFile"));

        // From now on the chat opens the photo itself
        m_chat.row(unwrapped).findViewById(R.id.imageViewMsgListImageBubble).performClick();
        // With the cover at 0 the bubble's click goes straight to the viewer, skipping the
        // scratch-off screen.
        assertEquals(ImagePresenterActivity.class.getName(),
                shadowOf(m_chat.chat()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Same flow, but the shadow media player returns no media info for any source, so loading any
     * sound fails. The unwrap must still clear the cover.
     */
    @Test
    public void giftWithoutSuccessSoundUnwraps() throws Exception
    {
        // The phone cannot make the success sound; the user scratches a wrapped photo clear
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        MsgDataImage data = new MsgDataImage(app(), MediaChat.uri(MediaChat.jpeg("photo.jpg")));
        data.setPackageCover(102);
        m_chat.send(data);
        DbMessage in = m_chat.last(DbMessage.ContentType.IMAGE, DbMessage.Status.RECEIVED);
        m_chat.row(in).findViewById(R.id.imageViewMsgListImageBubble).performClick();
        ScratchOffActivity scratchOff = Robolectric.buildActivity(ScratchOffActivity.class,
                shadowOf(m_chat.chat()).getNextStartedActivity()).setup().get();
        scratchOff.onScratchOffDone();
        MediaChat.play(scratchOff::isFinishing);
        // Only the cleared cover is checked here; the viewer and the thumbnail are covered by the
        // first test.
        assertEquals(0, new MsgDataImage(m_chat.db.getMessage(in.getMsgId())).getPackageCover());
    }
}
