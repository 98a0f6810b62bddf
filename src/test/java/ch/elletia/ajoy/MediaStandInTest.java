/*
 * Tests picture cropping, picture blurring and voice playback through the screens that use them,
 * with shared storage mounted and the service bound in setUp. writeJpeg paints a red band of known
 * width on green, so the red channel of a single pixel shows whether a crop removed the band or a
 * blur softened its edge. The voice tests copy src/test/resources/voice.m4a into the cache and,
 * where playback is expected, to the file StorageHelper.getOutOfBandFile names for the message.
 * They then press the play button of an inflated message row and follow the status of the
 * SuperpoweredAudioPlayer singleton.
 */
package ch.elletia.ajoy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import ch.elletia.ajoy.common.AudioBubbleLayout;
import ch.elletia.ajoy.common.SuperpoweredAudioPlayer;
import ch.elletia.ajoy.msgdata.MsgDataAudio;
import ch.elletia.ajoy.settings.SettingsProfileActivity;
import ch.elletia.ajoy.utilities.StorageHelper;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins of the crop screen, the blur and the native player, through the screens that use
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStandInTest
{

    @Before
    public void setUp()
    {
        // A phone with its shared storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds the service every test starts with; TestHost.reset in tearDown undoes it.
        TestHost.bindService();
    }

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void pickedPictureComesBackCropped() throws Exception
    {
        Activity profile = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
        profile.findViewById(R.id.imageViewUserProfileImage).performClick();
        // Item 1 of the picture dialog leads to the gallery, as the next intent's
        // ACTION_GET_CONTENT shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // The gallery hands back a landscape picture: left quarter red, the rest green
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(app().getCacheDir(), "picked.jpg");
        // An 800x400 picture, red for x < 192.
        writeJpeg(picture, 800, 400, 192);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen opens on the copy and the user takes its crop
        TestHost.idleUntil(() -> shadowOf(profile).peekNextStartedActivityForResult() != null, 20000);
        Intent cropIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
        // button1 accepts the crop and sets RESULT_OK.
        crop.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // No data is returned; the profile reads the cropped picture from the file it gave the
        // crop screen.
        shadowOf(profile).receiveResult(cropIntent, Activity.RESULT_OK, null);

        // The centred 400x400 square, scaled to 200x200: no red of the left quarter
        ImageView image = profile.findViewById(R.id.imageViewUserProfileImage);
        Bitmap shown = ((RoundedDrawable) image.getDrawable()).getSourceBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // Pixel x = 2 of the 200-wide result comes from source x = 200 + 2 × 2 = 204, just right
        // of the band that ends at 192. Its red channel must therefore stay below 0x40. The hex
        // value doubles as the assertion message.
        assertTrue(Integer.toHexString(shown.getPixel(2, 100)), (shown.getPixel(2, 100) & 0xFF0000) < 0x400000);
    }

    @Test
    public void profileShowsBlurredPicture() throws Exception
    {
        // Left quarter of the own picture red, the rest green
        writeJpeg(new File(app().getFilesDir(), "User.jpg"), 800, 600, 200);

        Activity profile = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();

        // One eighth of the size, and the sharp edge at x = 25 blurred over several pixels
        ImageView blur = profile.findViewById(R.id.imageViewProfileInfoBlur);
        Bitmap blurred = ((BitmapDrawable) blur.getDrawable()).getBitmap();
        // 800 / 8 = 100 and 600 / 8 = 75, so the red edge at 200 lands at 200 / 8 = 25.
        assertEquals(100, blurred.getWidth());
        assertEquals(75, blurred.getHeight());
        int red = (blurred.getPixel(25, 40) >> 16) & 0xFF;
        // Pure red would be about 224 and green near 0; a value between 60 and 200 shows the edge
        // was mixed.
        assertTrue("red at the edge " + red, red > 60 && red < 200);
        // At x = 19, further into the band, the red must be stronger than at the edge.
        assertTrue(((blurred.getPixel(19, 40) >> 16) & 0xFF) > red);
    }

    @Test
    public void voiceBubblePlaysToTheEnd() throws Exception
    {
        // A received voice message of 1.5 s, its file where the chat keeps it
        File source = new File(app().getCacheDir(), "voice.m4a");
        Files.copy(new File("src/test/resources/voice.m4a").toPath(), source.toPath());
        // The message is 1.5 s long, with no effect.
        MsgDataAudio audio = new MsgDataAudio(app(), Uri.fromFile(source), 1.5f, MsgDataAudio.AudioEffect.NONE);
        // Copied to where downloaded files are kept, so the bubble finds it as already available.
        Files.copy(source.toPath(), StorageHelper.getOutOfBandFile(app(), audio.getOutOfBandFileLocal()).toPath());

        // Its bubble in a message row, as the message list binds it
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        View row = LayoutInflater.from(chat).inflate(R.layout.activity_message_list_item, null);
        AudioBubbleLayout bubble = row.findViewById(R.id.layoutMsgListAudioBubble);
        bubble.setup(audio);
        TextView time = row.findViewById(R.id.textViewMsgListAudioTime);
        // A length of 1.5 s is shown as 0:02.
        assertEquals("0:02", time.getText().toString());

        row.findViewById(R.id.imageButtonMsgListAudioPlay).performClick();
        SuperpoweredAudioPlayer player = SuperpoweredAudioPlayer.getInstance(app());
        assertEquals(SuperpoweredAudioPlayer.Status.PLAYING, player.getStatus());

        // The time runs while the file plays, then the bubble is back at its start
        Set<String> shown = new HashSet<>();
        // The loop gives playback at most 20 s of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (player.getStatus() == SuperpoweredAudioPlayer.Status.PLAYING && System.currentTimeMillis() < end)
        {
            shown.add(time.getText().toString());
            // The real sleep gives playback time to advance, and idleFor runs the main looper's
            // timed tasks for 200 ms of its clock so the displayed time updates.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(SuperpoweredAudioPlayer.Status.END_OF_FILE, player.getStatus());
        // Both intermediate times must appear, proving the display counted up during playback.
        assertTrue(shown.toString(), shown.contains("0:00") && shown.contains("0:01"));
        // At the end the bubble shows the full length again and the play icon returns.
        assertEquals("0:02", time.getText().toString());
        assertEquals(R.drawable.ic_action_play, shadowOf(((ImageView) row.findViewById(
                R.id.imageButtonMsgListAudioPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void voiceBubbleStopsOnSecondPressAndTellsOfMissingFile() throws Exception
    {
        File source = new File(app().getCacheDir(), "voice.m4a");
        Files.copy(new File("src/test/resources/voice.m4a").toPath(), source.toPath());
        // The SNAIL effect plays at half tempo, so 1.5 s becomes 3 s.
        MsgDataAudio audio = new MsgDataAudio(app(), Uri.fromFile(source), 1.5f, MsgDataAudio.AudioEffect.SNAIL);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        View row = LayoutInflater.from(chat).inflate(R.layout.activity_message_list_item, null);
        ((AudioBubbleLayout) row.findViewById(R.id.layoutMsgListAudioBubble)).setup(audio);
        View play = row.findViewById(R.id.imageButtonMsgListAudioPlay);

        // Not downloaded yet: the user is told, nothing plays
        play.performClick();
        // With no file at the download location, pressing play shows the error and nothing starts.
        assertEquals(chat.getString(R.string.audio_not_available_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Played at half tempo, then stopped by a second press: the full 3 s shows again
        Files.copy(source.toPath(), StorageHelper.getOutOfBandFile(app(), audio.getOutOfBandFileLocal()).toPath());
        play.performClick();
        SuperpoweredAudioPlayer player = SuperpoweredAudioPlayer.getInstance(app());
        assertTrue(player.isPlaybackActive());
        // A second press while playing stops playback instead of restarting it.
        play.performClick();
        assertEquals(SuperpoweredAudioPlayer.Status.STOPPED, player.getStatus());
        // After stopping, the bubble shows the effect-adjusted length of 3 s.
        assertEquals("0:03", ((TextView) row.findViewById(R.id.textViewMsgListAudioTime)).getText().toString());
    }

    /** A JPEG of the given size, red left of x = edge, green right of it. */
    private static void writeJpeg(File file, int width, int height, int edge) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the whole picture green; the loop then paints columns 0 to edge - 1 red.
        bitmap.eraseColor(0xFF00C000);
        for (int x = 0; x < edge; x++)
        {
            for (int y = 0; y < height; y++)
            {
                bitmap.setPixel(x, y, 0xFFE00000);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Saved as JPEG at quality 95, which keeps the two colours distinct enough for the
            // pixel checks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }
}
