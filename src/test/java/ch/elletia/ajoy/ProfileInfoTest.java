/*
 * Opens the profile screen of another user after that user has published a vCard nickname over its
 * own connection. It then checks the nickname, title, number, encryption note and the media menu
 * entry. The nickname loads asynchronously, so it is polled before the other fields are read.
 */
package ch.elletia.ajoy;

import android.content.Intent;
import android.widget.TextView;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.elletia.ajoy.media.ChatMediaGalleryActivity;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile page of the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest
{
    private XmppService m_service;
    private XMPPTCPConnection m_phone;

    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void showsTheNicknameOfTheOtherUserFromItsVCard() throws Exception
    {
        TestHost.register();
        m_service = TestHost.bindService();
        assertTrue(m_service.connect(true));
        String other = TestHost.newUser();
        m_phone = TestHost.otherPhone(other);
        VCard vCard = new VCard();
        vCard.setNickName("Annie");
        // Saved through the other user's own connection, so the profile screen has to fetch it
        // from the server.
        VCardManager.getInstanceFor(m_phone).saveVCard(vCard);
        Intent chat = TestHost.chatWith(other, true);

        // Opened with the user name and the chat id of the existing chat, which the media menu
        // later has to pass on.
        ProfileInfoActivity profile = Robolectric.buildActivity(ProfileInfoActivity.class,
                new Intent(TestHost.app(), ProfileInfoActivity.class)
                        .putExtra(ProfileInfoActivity.PARAM_USER, other)
                        .putExtra(ProfileInfoActivity.PARAM_CHAT_ID, chat.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1)))
                .setup().get();
        TextView nickname = profile.findViewById(R.id.textViewProfileInfoNickname);
        // Waits up to 20 seconds for any nickname text before comparing it.
        TestHost.idleUntil(() -> nickname.getText().length() > 0, 20000);
        assertEquals("Annie", nickname.getText().toString());
        // The title differs from the vCard nickname, so it does not come from the vCard.
        assertEquals("Anna Test", profile.getTitle().toString());
        // The number shown is the user name with a plus in front.
        assertEquals("+" + other, ((TextView) profile.findViewById(R.id.textViewProfileInfoNumber)).getText().toString());
        assertTrue(((TextView) profile.findViewById(R.id.textViewProfileInfoEncryption)).getText().toString()
                .endsWith("The connection is encrypted"));

        // The media entry must open ChatMediaGalleryActivity for the same chat id, passed under
        // the ChatId key.
        shadowOf(profile).clickMenuItem(R.id.menuProfileInfoMedia);
        Intent media = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatMediaGalleryActivity.class.getName(), media.getComponent().getClassName());
        assertEquals(chat.getLongExtra(MessageListActivity.PARAM_CHAT_ID, -1), media.getLongExtra("ChatId", 0));
    }
}
