/*
 * Tests several settings screens end to end: deleting all messages, choosing and removing a chat
 * wallpaper, the feedback mail and a help topic. Screens are built with Robolectric's activity
 * controller, and their preference fragments are found under android.R.id.content. Dialogs are
 * confirmed through ShadowAlertDialog, and the main looper is idled where work is posted to it.
 * Data is written and read directly through DbStorage, and TestHost.reset runs after every test.
 */
package ch.elletia.ajoy.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ch.elletia.ajoy.MessageListActivity;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Writes test rows and reads the outcome directly from the app database.
     */
    private final DbStorage m_dbs = new DbStorage(TestHost.app());

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void deleteAllEmptiesPrivateChatsAndLeftGroups()
    {
        // The registered username decides which group this phone still belongs to.
        String me = TestHost.register();
        TestHost.bindService();
        DbContact contact = new DbContact("Anna");
        assertTrue(m_dbs.insertContact(contact));
        // -1L as the group id makes this a private chat with the contact.
        long privateChat = TestHost.newChat(contact.getContactId(), -1L);
        assertTrue(m_dbs.insertMessage(new MsgDataPlain("Hi").createDbMessage(TestHost.app(), privateChat)));
        // This phone is not among the group's occupants, so the group counts as one it has left.
        long leftGroup = newGroup("41790000001");
        // This phone is the group's occupant, so the group and its chat must survive.
        long myGroup = newGroup(me);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        fragment.findPreference("pref_delete_all_msg").performClick();
        // Confirming the dialog runs the deletion; the idle that follows lets posted work finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The private chat row itself is gone, not only its messages.
        assertNull(m_dbs.getChat(privateChat));
        assertNull(m_dbs.getGroup(leftGroup));
        assertNotNull(m_dbs.getChatForGroup(myGroup));
        // Only the group that has this phone as a member keeps its chat, which leaves exactly one
        // group chat.
        assertEquals(1, m_dbs.getGroupChatList().size());
    }

    @Test
    public void chosenWallpaperShowsBehindTheChat()
    {
        TestHost.register();
        TestHost.bindService();
        SettingsBackgroundActivity settings = Robolectric.buildActivity(SettingsBackgroundActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        fragment.findPreference("pref_background_gallery").performClick();
        // The gallery is started for a result; the same intent is handed back later together with
        // the gallery's result code.
        Intent galleryIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        SettingsBackgroundGalleryActivity gallery = Robolectric.buildActivity(SettingsBackgroundGalleryActivity.class,
                galleryIntent).setup().get();
        GridView grid = gallery.findViewById(R.id.gridViewSettingsBackgroundGallery);
        // The test expects position 3 to pick R.drawable.wallpaper9, the resource compared below.
        grid.performItemClick(null, 3, 3);
        assertTrue(gallery.isFinishing());
        // Delivering the gallery's result closes the settings screen as well.
        shadowOf(settings).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), null);
        assertTrue(settings.isFinishing());

        DbContact contact = new DbContact("Anna");
        assertTrue(m_dbs.insertContact(contact));
        // The chat is created only after the wallpaper was chosen and must still show it.
        Intent chat = new Intent(TestHost.app(), MessageListActivity.class)
                .putExtra(MessageListActivity.PARAM_CHAT_ID, TestHost.newChat(contact.getContactId(), -1L));
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, chat).setup().get();
        ImageView background = messages.findViewById(R.id.imageViewMsgListBackground);
        assertEquals(View.VISIBLE, background.getVisibility());
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        Bitmap chosen = BitmapFactory.decodeResource(TestHost.app().getResources(), R.drawable.wallpaper9);
        // The decoded resource and the shown bitmap are separate objects, so the test compares
        // their widths.
        assertEquals(chosen.getWidth(), shown.getWidth());

        // Remove takes it away again
        settings = Robolectric.buildActivity(SettingsBackgroundActivity.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_background_remove").performClick();
        // Remove works at once, with no dialog, and closes the screen.
        assertTrue(settings.isFinishing());
        // A new chat activity is built so that it reads the setting again.
        messages = Robolectric.buildActivity(MessageListActivity.class, chat).setup().get();
        assertEquals(View.GONE, messages.findViewById(R.id.imageViewMsgListBackground).getVisibility());
    }

    @Test
    public void feedbackMailCarriesItsSubject()
    {
        TestHost.bindService();
        SettingsFeedbackActivity activity = Robolectric.buildActivity(SettingsFeedbackActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Row 0 opens the dialog whose positive button starts the mail.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // MailTo parses the recipient and subject back out of the mailto URI.
        MailTo mailTo = MailTo.parse(mail.getData().toString());
        assertEquals("problem@vendor.example", mailTo.getTo());
        assertEquals("aJoy: Report a problem", mailTo.getSubject());
        // Sending the mail also closes the feedback screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpTipShowsTheChosenTopic()
    {
        TestHost.register();
        TestHost.bindService();
        SettingsHelpActivity help = Robolectric.buildActivity(SettingsHelpActivity.class).setup().get();
        ListView list = help.findViewById(R.id.list_view);
        // Row 1 is the topic whose tip is checked below.
        list.performItemClick(null, 1, 1);

        Intent intent = shadowOf(help).getNextStartedActivity();
        SettingsHelpTipActivity tip = Robolectric.buildActivity(SettingsHelpTipActivity.class, intent).setup().get();
        assertEquals("Missing contacts", ((TextView) tip.findViewById(R.id.textViewSettingsHelpTipTitle)).getText().toString());
        // The tip text must mention the +41 country prefix.
        assertTrue(((TextView) tip.findViewById(R.id.textViewSettingsHelpTipText)).getText().toString().contains("+41"));
    }

    private long newGroup(String member)
    {
        // Fixed owner and name, with a room identifier that ends in the member. Calls with
        // different members therefore give distinct groups.
        DbGroup group = new DbGroup("41790000001", "Team", "41790000001-Android-" + member, null);
        assertTrue(m_dbs.insertGroup(group));
        // The group's single occupant decides whether this phone counts as a member.
        assertTrue(m_dbs.insertOccupant(new DbOccupant(group.getGroupId(), member, false)));
        // A chat for the group with no contact, the mirror of the private chat's -1L group id.
        TestHost.newChat(-1L, group.getGroupId());
        return group.getGroupId();
    }
}
