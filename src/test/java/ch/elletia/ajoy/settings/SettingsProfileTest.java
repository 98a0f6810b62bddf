/*
 * Exercises SettingsProfileActivity end to end. Picking a gallery photo, cropping it and saving a
 * nickname must publish a vCard that a second XMPP client can load. The vCard carries the nickname
 * and an avatar 200 pixels wide, the presence carries the avatar's hash, and the nickname is
 * stored in the default preferences. A nickname that is too short is refused with a dialog,
 * leaving the screen open and the preference unchanged. The first test connects through
 * XmppService and has the other client add this user to its roster, so that client receives
 * presence updates.
 */
package ch.elletia.ajoy.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.android.camera.CropImage;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.SHA1;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ch.elletia.ajoy.AJoyApplication;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest
{
    private XmppService m_service;
    private XMPPTCPConnection m_other;

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void savedProfileReachesTheOtherPhone() throws Exception
    {
        // This phone's bare JID, built from the registered username and the service domain.
        EntityBareJid me = JidCreate.entityBareFrom(TestHost.register() + "@" + XmppService.XMPP_DOMAIN);
        m_service = TestHost.bindService();
        m_service.connect(true);
        m_other = TestHost.otherPhone(TestHost.newUser());
        Roster roster = Roster.getInstanceFor(m_other);
        // The roster entry lets the other client see this phone's presence; the wait makes sure
        // the phone is online before the profile changes.
        roster.createEntry(me, "Me", null);
        TestHost.idleUntil(() -> roster.getPresence(me).isAvailable(), 20000);

        // The profile photo flow is run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsProfileActivity activity = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.imageViewUserProfileEdit).performClick();
        // Item 1 of the picture dialog starts the activity that is answered below with the gallery
        // photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The gallery hands back a photo, the crop screen crops it
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // A blank 400 by 300 JPEG serves as the picked photo.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the first request started for a result with the photo's file URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // The crop request is only started later, so the test waits until it appears.
        TestHost.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null, 20000);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        // button1 confirms the crop; its result code goes back to the profile screen with no data.
        cropper.findViewById(android.R.id.button1).performClick();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        ((EditText) activity.findViewById(R.id.editTextUserProfileName)).setText("Captain");
        activity.findViewById(R.id.buttonUserProfileSave).performClick();
        // The vCard is loaded only after the profile screen has finished.
        TestHost.idleUntil(activity::isFinishing, 20000);

        VCard vCard = VCardManager.getInstanceFor(m_other).loadVCard(me);
        assertEquals("Captain", vCard.getNickName());
        // The 400-pixel-wide photo must arrive as an avatar 200 pixels wide, which shows that it
        // was cropped and scaled.
        assertEquals(200, BitmapFactory.decodeByteArray(vCard.getAvatar(), 0, vCard.getAvatar().length).getWidth());
        // SHA-1 of the avatar bytes in hex, the form the presence is expected to carry.
        String hash = SHA1.hex(vCard.getAvatar());
        // The presence update travels apart from the vCard, so it has to be awaited.
        TestHost.idleUntil(() -> roster.getPresence(me).toXML().toString().contains(hash), 20000);
        assertEquals("Captain", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(AJoyApplication.NICKNAME_KEY, ""));
    }

    @Test
    public void shortNicknameIsRefused()
    {
        TestHost.register();
        TestHost.bindService();
        // The nickname before the attempt, to compare against afterwards.
        String nickname = PreferenceManager.getDefaultSharedPreferences(TestHost.app())
                .getString(AJoyApplication.NICKNAME_KEY, "");
        SettingsProfileActivity activity = Robolectric.buildActivity(SettingsProfileActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUserProfileName)).setText("ab");
        // A two-letter nickname must bring up a dialog instead of saving.
        activity.findViewById(R.id.buttonUserProfileSave).performClick();

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
        assertEquals(nickname, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(AJoyApplication.NICKNAME_KEY, ""));
    }
}
