/*
 * Smoke test that builds every activity declared in the manifest under Robolectric and checks that
 * it shows content without finishing. It first registers a user, binds the service and fills the
 * database with a contact chat, a group chat, an outbound image message and media files, so
 * screens that load by id find real rows. A table of intents carries the extras each screen's
 * callers pass. Activities not in the table are started with a bare intent. tearDown's
 * TestHost.reset clears the shared state between tests.
 */
package ch.elletia.ajoy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.camera.CropImageIntentBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.elletia.ajoy.creator.AudioChangerActivity;
import ch.elletia.ajoy.creator.ImageCreatorActivity;
import ch.elletia.ajoy.creator.VideoCreatorActivity;
import ch.elletia.ajoy.group.GroupImageActivity;
import ch.elletia.ajoy.group.GroupInfoActivity;
import ch.elletia.ajoy.group.GroupNameActivity;
import ch.elletia.ajoy.group.GroupOccupantsActivity;
import ch.elletia.ajoy.group.SendStatusActivity;
import ch.elletia.ajoy.media.ChatMediaGalleryActivity;
import ch.elletia.ajoy.presenter.ImagePresenterActivity;
import ch.elletia.ajoy.presenter.PuzzlePresenterActivity;
import ch.elletia.ajoy.presenter.ScratchOffActivity;
import ch.elletia.ajoy.presenter.VideoPresenterActivity;
import ch.elletia.ajoy.settings.SettingsHelpTipActivity;
import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.StorageHelper;

import static ch.elletia.ajoy.TestHost.app;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens every activity of the manifest with the extras its callers give.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest
{

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void everyActivityOpens() throws Exception
    {
        // me is the own user name: it is the group owner, the first occupant and the disabled
        // entry of the contact picker. buddy is a second user whose number belongs to the contact.
        String me = TestHost.register();
        String buddy = TestHost.newUser();
        TestHost.bindService();
        // Granted before any activity is built, so their permission checks succeed.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO);
        // A phone with its shared storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = app();
        DbStorage db = new DbStorage(context);

        // A contact with its chat, a group with its chat, and their messages
        DbContact contact = new DbContact("Buddy");
        db.insertContact(contact);
        DbNumber number = new DbNumber(contact.getContactId(), "mobile", "+" + buddy);
        db.insertNumber(number);
        // The contact's jabber number id is set only after insertNumber, since the number's id is
        // read from the stored number.
        contact.setJabberNumId(number.getNumberId());
        db.updateContact(contact);
        DbChat chat = new DbChat();
        chat.setContactId(contact.getContactId());
        db.insertChat(chat);
        DbGroup group = new DbGroup(me, "Friends", "key" + me, null);
        db.insertGroup(group);
        db.insertOccupant(new DbOccupant(group.getGroupId(), me, true));
        db.insertOccupant(new DbOccupant(group.getGroupId(), buddy, false));
        DbChat groupChat = new DbChat();
        groupChat.setGroupId(group.getGroupId());
        db.insertChat(groupChat);
        String image = "In-1.jpg";
        String video = "In-2.mp4";
        // The image is a real 400 by 300 JPEG so that screens can decode it. The video is 1024
        // zero bytes and only needs to exist as a file.
        writeJpeg(StorageHelper.getOutOfBandFile(context, image), 400, 300);
        Files.write(StorageHelper.getOutOfBandFile(context, video).toPath(), new byte[1024]);
        File audio = new File(context.getCacheDir(), "voice.m4a");
        // The audio is copied from a test resource into the cache directory, and
        // AudioChangerActivity receives it as a file Uri.
        Files.copy(new File("src/test/resources/voice.m4a").toPath(), audio.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DbMessage message = new DbMessage(groupChat.getChatId());
        message.setContentType(DbMessage.ContentType.IMAGE);
        message.setStatus(DbMessage.Status.SENT);
        message.setOutbound(true);
        // The message points at the image file, so the status, puzzle and scratch-off screens
        // opened by its id find a stored image.
        message.setOutOfBandFile(image);
        db.insertMessage(message);

        Uri imageUri = Uri.fromFile(StorageHelper.getOutOfBandFile(context, image));
        // The crop screen comes from the crop library. Its intent is matched by class name in the
        // loop below, like the rest of the table.
        CropImageIntentBuilder crop = new CropImageIntentBuilder(200, 200, imageUri);
        crop.setSourceImage(imageUri);
        // Each entry carries the extras that screen reads. MessageListActivity has two entries, so
        // it opens once for the contact chat and once for the group chat.
        List<Intent> table = Arrays.asList(
                new Intent(context, MessageListActivity.class).putExtra("ChatId", chat.getChatId())
                        .putExtra("Name", "Buddy").putExtra("Number", "+" + buddy)
                        .putExtra("JabberNumId", number.getNumberId()),
                new Intent(context, MessageListActivity.class).putExtra("ChatId", groupChat.getChatId())
                        .putExtra("Name", "Friends"),
                new Intent(context, SendSmsActivity.class).putExtra("Name", "Buddy").putExtra("Number", "+" + buddy),
                new Intent(context, ProfileInfoActivity.class).putExtra("User", buddy).putExtra("ChatId", chat.getChatId()),
                new Intent(context, ContactListActivity.class).putExtra("SelectGroupContact", true)
                        .putExtra("DisabledUsers", new String[] {me}),
                new Intent(context, GroupOccupantsActivity.class).putExtra("GroupName", "Friends"),
                groupIntent(GroupInfoActivity.class, groupChat, group),
                groupIntent(GroupNameActivity.class, groupChat, group),
                groupIntent(GroupImageActivity.class, groupChat, group),
                new Intent(context, SendStatusActivity.class).putExtra("MessageId", message.getMsgId()),
                new Intent(context, ChatMediaGalleryActivity.class).putExtra("ChatId", groupChat.getChatId()),
                new Intent(context, ImageCreatorActivity.class).putExtra("NavigateBack", true).putExtra("MediaUri", imageUri),
                new Intent(context, VideoCreatorActivity.class).putExtra("MediaUri",
                        Uri.fromFile(StorageHelper.getOutOfBandFile(context, video))),
                new Intent(context, AudioChangerActivity.class).putExtra("AudioUri", Uri.fromFile(audio))
                        .putExtra("AudioDuration", 1.5f),
                new Intent(context, ImagePresenterActivity.class).putExtra("MediaFile", image),
                new Intent(context, VideoPresenterActivity.class).putExtra("MediaFile", video),
                new Intent(context, PuzzlePresenterActivity.class).putExtra("MsgId", message.getMsgId())
                        .putExtra("MediaFile", image).putExtra("GridCount", 2).putExtra("GridOrder", new int[] {3, 1, 0, 2}),
                new Intent(context, ScratchOffActivity.class).putExtra("MsgId", message.getMsgId())
                        .putExtra("ContentType", DbMessage.ContentType.IMAGE.getValue()).putExtra("MediaFile", image)
                        .putExtra("WrappingId", 1),
                new Intent(context, SettingsHelpTipActivity.class).putExtra("HelpId", 1).putExtra("HelpTitle", "Help")
                        .putExtra("Standalone", true),
                crop.getIntent(context));

        // Every activity of the manifest: with the callers' extras where it takes any
        List<Intent> intents = new ArrayList<>();
        for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities)
        {
            // count holds the list size before matching. If the size is unchanged after the table
            // loop, no entry named this activity. When several entries name one class, as for
            // MessageListActivity, all of them are added.
            int count = intents.size();
            for (Intent intent : table)
            {
                if (intent.getComponent().getClassName().equals(info.name))
                {
                    intents.add(intent);
                }
            }
            if (intents.size() == count)
            {
                // Activities without a table entry start with no extras, so they must cope with a
                // bare intent.
                intents.add(new Intent().setClassName(context, info.name));
            }
        }

        for (Intent intent : intents)
        {
            String name = intent.getComponent().getClassName();
            try
            {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(name).asSubclass(Activity.class), intent).setup();
                // Idling the main looper runs messages posted during start-up, so content added
                // after resume is counted by the check below.
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup content = controller.get().findViewById(android.R.id.content);
                // An activity that finished itself, or whose content view stayed empty, fails
                // here.
                assertTrue(name + " shows nothing", !controller.get().isFinishing() && content.getChildCount() > 0);
                // Each activity is torn down before the next one is built, so they do not pile up
                // in the shared application.
                controller.pause().stop().destroy();
            }
            catch (Throwable e)
            {
                // Any Throwable is wrapped with the activity's name, and the test stops at the
                // first failing screen.
                throw new AssertionError(name + " failed to open", e);
            }
        }
    }

    private static Intent groupIntent(Class<?> cls, DbChat chat, DbGroup group)
    {
        // GroupInfoActivity, GroupNameActivity and GroupImageActivity all get the same chat id and
        // group id.
        return new Intent(app(), cls).putExtra("ChatId", chat.getChatId()).putExtra("GroupId", group.getGroupId());
    }

    private static void writeJpeg(File file, int width, int height) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
