/*
 * Drives image messages end to end through the MediaChat fixture. In the first test, a picked
 * photo passes through the image creator and is sent; the copy the other phone fetches is then
 * checked, and a photo from the other phone is downloaded, shown in its row and opened in the
 * image presenter. The second test does the same for a photo the camera writes. setUp builds a
 * fresh MediaChat before each test and tearDown closes it.
 */
package ch.elletia.ajoy.creator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.media.MediaChat;
import ch.elletia.ajoy.msgdata.MsgDataImage;
import ch.elletia.ajoy.presenter.ImagePresenterActivity;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.XMPPMessage;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Image messages out through the image creator and in from the other phone. */
@RunWith(RobolectricTestRunner.class)
public class ImageMessageTest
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
    public void wrappedReducedImageGoesOutAndImageComesIn() throws Exception
    {
        // The user picks a photo, wraps it as a gift, keeps the reduced quality and sends it
        File photo = MediaChat.jpeg("photo.jpg");
        m_chat.attach(0);
        // The chat gets the photo's uri as the result data of the attach request, and the creator
        // it leads to is opened next.
        m_chat.answer(m_chat.chat(), Activity.RESULT_OK, new Intent().setData(MediaChat.uri(photo)));
        ImageCreatorActivity creator = m_chat.open(m_chat.chat(), ImageCreatorActivity.class);
        // The returned wrapping id is compared below with what the other phone receives.
        int wrapping = m_chat.wrap(creator, R.id.imageButtonOptionsCreatorLeft, 0);
        shadowOf(creator).clickMenuItem(R.id.menuOptionsCreatorSend);
        m_chat.finish(m_chat.chat(), creator);
        m_chat.backToChat();

        DbMessage sent = m_chat.last(DbMessage.ContentType.IMAGE, DbMessage.Status.SENT);
        File got = new File(app().getCacheDir(), "got.jpg");
        XMPPMessage message = m_chat.receive(got);
        // A positive id shows a wrapping was chosen, and the received message must carry it as its
        // package cover. A received file smaller than the photo shows the reduced quality was
        // kept.
        assertTrue(wrapping > 0);
        assertEquals(wrapping, message.getExtension().getOptions().getPackageCover());
        assertTrue(got.length() < photo.length());
        assertNotNull(((ImageView) m_chat.row(sent).findViewById(R.id.imageViewMsgListImageBubble)).getDrawable());

        // The other phone sends a photo: the app downloads it, the server erases it, the row shows it
        MsgDataImage data = new MsgDataImage(app(), MediaChat.uri(photo));
        m_chat.send(data);
        DbMessage in = m_chat.last(DbMessage.ContentType.IMAGE, DbMessage.Status.RECEIVED);
        // The stored out-of-band file must equal the photo byte for byte, and the server's upload
        // must be gone once the app has downloaded it.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(StorageHelper.getOutOfBandFile(app(), in.getOutOfBandFile()).toPath()));
        assertFalse(new File(MediaChat.UPLOADS, data.getOutOfBandFileServer()).exists());
        ImageView bubble = m_chat.row(in).findViewById(R.id.imageViewMsgListImageBubble);
        assertNotNull(bubble.getDrawable());
        bubble.performClick();
        // The tap starts the image presenter, whose MediaFile extra must name the same out-of-band
        // file.
        Intent shown = shadowOf(m_chat.chat()).getNextStartedActivity();
        assertEquals(ImagePresenterActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(in.getOutOfBandFile(), shown.getStringExtra("MediaFile"));

        // The viewer shows the photo, shares it and saves it
        ImagePresenterActivity viewer = Robolectric.buildActivity(ImagePresenterActivity.class, shown).setup().get();
        // The info text must be gone; share then starts a chooser, and save confirms with the
        // gallery toast.
        assertEquals(View.GONE, viewer.findViewById(R.id.textViewImagePresenterInfo).getVisibility());
        shadowOf(viewer).clickMenuItem(R.id.menuImagePresenterShare);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());
        shadowOf(viewer).clickMenuItem(R.id.menuImagePresenterSave);
        assertEquals(viewer.getString(R.string.saved_to_gallery_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoFromCameraGoesOut() throws Exception
    {
        // The phone's camera saves the photo where the app asks it to
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        m_chat.attach(2);
        // The camera request carries the uri the app wants the photo written to. The test writes
        // the photo there as a camera would, so the result below comes back with null data.
        Uri output = shadowOf(m_chat.chat()).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = MediaChat.jpeg("camera.jpg");
        try (OutputStream out = app().getContentResolver().openOutputStream(output))
        {
            Files.copy(photo.toPath(), out);
        }
        m_chat.answer(m_chat.chat(), Activity.RESULT_OK, null);
        ImageCreatorActivity creator = m_chat.open(m_chat.chat(), ImageCreatorActivity.class);
        shadowOf(creator).clickMenuItem(R.id.menuOptionsCreatorSend);
        m_chat.finish(m_chat.chat(), creator);
        m_chat.backToChat();

        m_chat.last(DbMessage.ContentType.IMAGE, DbMessage.Status.SENT);
        File got = new File(app().getCacheDir(), "got.jpg");
        // No wrapping was chosen in this test, so the package cover is 0.
        assertEquals(0, m_chat.receive(got).getExtension().getOptions().getPackageCover());
        assertTrue(got.length() > 0);
    }
}
