/*
 * Drives the chat media gallery in one scenario built on MediaChat. The other phone sends a photo,
 * a puzzle and a video; the test waits for each to be stored as received, then opens the gallery
 * for the chat. With the images shown first, the test checks the per-type counts in the spinner.
 * It taps the photo to open the image viewer, and long-presses it to share through a chooser and
 * to save it with a toast. After switching the spinner to videos, the single video cell must carry
 * the video file as its tag and show no picture. Tapping it opens a player that hides its info
 * text.
 */
package ch.elletia.ajoy.media;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.msgdata.MsgDataImage;
import ch.elletia.ajoy.msgdata.MsgDataPuzzle;
import ch.elletia.ajoy.msgdata.MsgDataVideo;
import ch.elletia.ajoy.presenter.ImagePresenterActivity;
import ch.elletia.ajoy.presenter.VideoPresenterActivity;
import ch.elletia.ajoy.storage.DbMessage;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The media gallery lists, opens, shares and saves the images, puzzles and videos of a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaGalleryTest
{
    /**
     * A fresh chat for each test: setUp builds it and tearDown resets everything through close().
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
    public void galleryListsOpensSharesAndSavesTheChatsMedia() throws Exception
    {
        // The chat holds a photo, a puzzle and a video from the other phone
        File photo = MediaChat.jpeg("photo.jpg");
        m_chat.send(new MsgDataImage(app(), MediaChat.uri(photo)));
        // Each send is followed by a wait until the app has stored it as received, so the gallery
        // later finds all three items.
        DbMessage image = m_chat.last(DbMessage.ContentType.IMAGE, DbMessage.Status.RECEIVED);
        m_chat.send(new MsgDataPuzzle(app(), MediaChat.uri(photo), 2, new int[] {2, 1, 3, 4}));
        m_chat.last(DbMessage.ContentType.PUZZLE, DbMessage.Status.RECEIVED);
        m_chat.send(new MsgDataVideo(app(), MediaChat.uri(MediaChat.resource("video.mp4"))));
        DbMessage video = m_chat.last(DbMessage.ContentType.VIDEO, DbMessage.Status.RECEIVED);

        ChatMediaGalleryActivity gallery = Robolectric.buildActivity(ChatMediaGalleryActivity.class,
                new Intent(app(), ChatMediaGalleryActivity.class).putExtra("ChatId", m_chat.chatId)).setup().get();
        GridView grid = gallery.findViewById(R.id.gridViewChatMediaGallery);
        // The spinner starts on images, so the grid shows one cell; the test waits until its
        // thumbnail bitmap is loaded, for up to 20 s.
        TestHost.idleUntil(() -> (grid.getChildCount() == 1) && (((BitmapDrawable) ((ImageView) grid.getChildAt(0)
                .findViewById(R.id.imageViewChatMediaGalleryItem)).getDrawable()).getBitmap() != null), 20000);
        Spinner types = gallery.findViewById(R.id.spinnerMediaTypes);
        // The spinner entries, in order images, puzzles, videos, carry the count of items of that
        // type in brackets.
        assertEquals(gallery.getString(R.string.medias_image) + " (1)", types.getAdapter().getItem(0));
        assertEquals(gallery.getString(R.string.medias_puzzle) + " (1)", types.getAdapter().getItem(1));
        assertEquals(gallery.getString(R.string.medias_video) + " (1)", types.getAdapter().getItem(2));

        // A tap opens the photo, a long press shares or saves it
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent shown = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImagePresenterActivity.class.getName(), shown.getComponent().getClassName());
        // The viewer gets the stored out-of-band file name of the message, not the file's own
        // path.
        assertEquals(image.getOutOfBandFile(), shown.getStringExtra("MediaFile"));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // The action buttons shown after a long press are found through the window's decor view,
        // which also holds views outside the activity's layout.
        gallery.getWindow().getDecorView().findViewById(R.id.cabChatMediaGalleryShare).performClick();
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        gallery.getWindow().getDecorView().findViewById(R.id.cabChatMediaGallerySave).performClick();
        assertEquals(gallery.getString(R.string.saved_to_gallery_info), ShadowToast.getTextOfLatestToast());

        // The videos show the video, without another cell's picture, and open it
        types.setSelection(2);
        // Waiting on the file tag, not just on the child count, ensures the grid has rebound its
        // single cell to the video.
        TestHost.idleUntil(() -> (grid.getChildCount() == 1)
                && video.getOutOfBandFile().equals(grid.getChildAt(0).getTag(R.id.tag_file)), 20000);
        assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.imageViewChatMediaGalleryItem)).getDrawable());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shown = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPresenterActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(video.getOutOfBandFile(), shown.getStringExtra("MediaFile"));
        // The player is started from the intent the gallery sent; phone() gave every media source
        // a duration, so the player can prepare the file.
        VideoPresenterActivity player = Robolectric.buildActivity(VideoPresenterActivity.class, shown).setup().get();
        assertEquals(View.GONE, player.findViewById(R.id.textViewVideoPresenterInfo).getVisibility());
    }
}
