/*
 * Runs a video message through the video creator with a wrapping and sends it. The test then
 * checks what the other phone fetches: the same wrapping and the same bytes. A wrapped video from
 * the other phone is then received, stored, shown in its row and, when tapped, opened in the
 * scratch-off screen. A fresh MediaChat is built before the test and closed after it.
 */
package ch.elletia.ajoy.creator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.media.MediaChat;
import ch.elletia.ajoy.msgdata.MsgDataVideo;
import ch.elletia.ajoy.presenter.ScratchOffActivity;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.XMPPMessage;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Video messages out through the video creator and in from the other phone. */
@RunWith(RobolectricTestRunner.class)
public class VideoMessageTest
{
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
    public void wrappedVideoGoesOutAndComesIn() throws Exception
    {
        // The user picks a video (the phone's media framework gives its first frame), wraps it and sends it
        File video = MediaChat.resource("video.mp4");
        byte[] bytes = Files.readAllBytes(video.toPath());
        // Registers a 32 x 24 frame at time 100 for this uri, so the media retriever has a frame
        // to return when the creator asks for one.
        ShadowMediaMetadataRetriever.addFrame(app(), MediaChat.uri(video), 100, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        m_chat.attach(1);
        m_chat.answer(m_chat.chat(), Activity.RESULT_OK, new Intent().setData(MediaChat.uri(video)));
        VideoCreatorActivity creator = m_chat.open(m_chat.chat(), VideoCreatorActivity.class);
        int wrapping = m_chat.wrap(creator, R.id.imageButtonOptionsCreatorCenter, 1);
        shadowOf(creator).clickMenuItem(R.id.menuOptionsCreatorSend);
        m_chat.finish(m_chat.chat(), creator);
        m_chat.backToChat();

        DbMessage sent = m_chat.last(DbMessage.ContentType.VIDEO, DbMessage.Status.SENT);
        File got = new File(app().getCacheDir(), "got.mp4");
        XMPPMessage message = m_chat.receive(got);
        assertEquals(wrapping, message.getExtension().getOptions().getPackageCover());
        // The video must go out unchanged, byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        assertNotNull(((ImageView) m_chat.row(sent).findViewById(R.id.imageViewMsgListImageBubble)).getDrawable());

        // The other phone sends a wrapped video: the app holds it, the row shows the wrapping, a tap unwraps it
        MsgDataVideo data = new MsgDataVideo(app(), MediaChat.uri(video));
        // The incoming video carries the same wrapping id, so a tap on its row opens the
        // scratch-off screen rather than the video itself.
        data.setPackageCover(wrapping);
        m_chat.send(data);
        DbMessage in = m_chat.last(DbMessage.ContentType.VIDEO, DbMessage.Status.RECEIVED);
        assertArrayEquals(bytes, Files.readAllBytes(StorageHelper.getOutOfBandFile(app(), in.getOutOfBandFile()).toPath()));
        assertFalse(new File(MediaChat.UPLOADS, data.getOutOfBandFileServer()).exists());
        ImageView bubble = m_chat.row(in).findViewById(R.id.imageViewMsgListImageBubble);
        assertNotNull(bubble.getDrawable());
        bubble.performClick();
        Intent shown = shadowOf(m_chat.chat()).getNextStartedActivity();
        assertEquals(ScratchOffActivity.class.getName(), shown.getComponent().getClassName());
        // Both extras are read with a default of 0, so a missing extra fails these checks unless
        // the expected value is itself 0.
        assertEquals(DbMessage.ContentType.VIDEO.getValue(), shown.getIntExtra("ContentType", 0));
        assertEquals(wrapping, shown.getIntExtra("WrappingId", 0));
    }
}
