/*
 * Checks the group chat flow end to end through the service and the two other phones from
 * GroupHost. A text the app sends reaches each member, carrying a group key made of the creator's
 * user plus "-Android-1". The stored message then reaches DELIVERED, and the send status screen
 * lists one row per member. Events that m_bob and m_carol send rename the group, set its picture,
 * add a user and an admin, and remove members, and the test checks what the app stores for each. A
 * definition is asked for by whichever side lacks it and answered with SET_GROUP_DEF.
 */
package ch.elletia.ajoy.group;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.http.FileUpload;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.msgdata.MsgDataEvent.EventType;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.storage.DbGroup;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbOccupant;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.utilities.StorageHelper;
import ch.elletia.ajoy.xmpp.XMPPMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest extends GroupHost
{
    /**
     * A new DbStorage on every call, so each lookup below reads the database as it is at that
     * moment rather than through a held instance.
     */
    private static DbStorage dbs()
    {
        return new DbStorage(TestHost.app());
    }

    @Test
    public void groupTextEndsDeliveredWithStatusPerMember()
    {
        // group() returns ids whose first entry is used as the chat id of the new group; the app's
        // user creates it with m_bob and m_carol as members.
        long chatId = group(m_me, "Climbers", m_bob.user, m_carol.user)[0];
        assertEquals(XmppService.SendResult.SUCCESS, m_service.sendMessage(null, new MsgDataPlain("Hello"), chatId, null));
        for (Phone phone : new Phone[] {m_bob, m_carol})
        {
            XMPPMessage message = phone.next();
            assertEquals("Hello", new MsgDataPlain(message).getText());
            // The key is the creator's user with "-Android-1" appended; the third test builds the
            // key of the app's own group the same way.
            assertEquals(m_me + "-Android-1", message.getExtension().getGroupKey());
        }
        long messageId = dbs().getLastMessageId(chatId);
        // Waits up to WAIT for the stored message to reach DELIVERED, so the status screen opened
        // next has final states to show.
        TestHost.idleUntil(() -> dbs().getMessage(messageId).getStatus() == DbMessage.Status.DELIVERED, WAIT);

        SendStatusActivity status = Robolectric.buildActivity(SendStatusActivity.class,
                new Intent(TestHost.app(), SendStatusActivity.class).putExtra("MessageId", messageId)).setup().get();
        ListView list = ((ListFragment) status.getSupportFragmentManager().findFragmentById(R.id.fragmentSendStatusActivity)).getListView();
        // The adapter fills in asynchronously, so the test polls until it holds two rows, one per
        // member.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 2, WAIT);
        // The names go into a set so the test does not depend on the order in which the rows come.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textViewSendStatusItemName)).getText().toString());
            // Only the first row's view is checked for the header title; it must count 2 of 2
            // members.
            if (i == 0)
            {
                assertEquals("Delivered to 2 of 2", ((TextView) row.findViewById(R.id.textViewSendStatusHeaderTitle)).getText().toString());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Bob", "Carol")), names);
    }

    /**
     * Builds a group definition with m_bob as creator and sole admin, the name "Hikers", and three
     * users: m_bob, the app's user and m_carol.
     */
    private MsgDataEvent definition(EventType type, String key)
    {
        return new MsgDataEvent(TestHost.app(), type, m_bob.user, "Hikers", key, null,
                Collections.singletonList(m_bob.user), Arrays.asList(m_bob.user, m_me, m_carol.user));
    }

    @Test
    public void eventsFromAnotherMemberChangeTheGroup() throws Exception
    {
        String key = m_bob.user + "-Android-1";
        m_bob.send(definition(EventType.NEW_GROUP_DEF, key), m_me, key, "Hikers");
        // Both the group row and its three occupants must exist before later events can change
        // them; otherwise those events would refer to a group the app does not know yet.
        TestHost.idleUntil(() -> dbs().getGroupForKey(key) != null
                && dbs().getOccupantList(dbs().getGroupForKey(key).getGroupId()).size() == 3, WAIT);
        m_bob.send(new MsgDataEvent(EventType.SET_GROUP_NAME, "Peaks"), m_me, key, "Hikers");
        File picture = picture();
        MsgDataEvent image = new MsgDataEvent(TestHost.app(), EventType.SET_GROUP_IMAGE, Uri.fromFile(picture));
        // The picture is uploaded under the server name the event chose before the event is sent,
        // so the file is already on the server when the app fetches it.
        assertTrue(FileUpload.upload(picture.getPath(), image.getOutOfBandFileServer(), 0));
        // From here on the messages carry "Peaks", the name the group has had since the rename.
        m_bob.send(image, m_me, key, "Peaks");
        String dan = TestHost.newUser();
        m_bob.send(new MsgDataEvent(EventType.ADD_GROUP_USER, Collections.singletonList(dan)), m_me, key, "Peaks");
        m_bob.send(new MsgDataEvent(EventType.ADD_GROUP_ADMIN, Collections.singletonList(dan)), m_me, key, "Peaks");
        m_carol.send(new MsgDataEvent(EventType.LEAVE_GROUP, Collections.singletonList(m_carol.user)), m_me, key, "Peaks");
        m_bob.send(new MsgDataEvent(EventType.REM_GROUP_USER, Collections.singletonList(m_me)), m_me, key, "Peaks");

        DbGroup[] group = new DbGroup[1];
        // The lambda stores the group into the array as it reads it, since a lambda cannot assign
        // a local variable. The test waits until push mode is OFF, as it expects after the app's
        // user is removed, and until two occupants remain.
        TestHost.idleUntil(() -> (group[0] = dbs().getGroupForKey(key)).getPushMode() == DbGroup.PushModeType.OFF
                && dbs().getOccupantList(group[0].getGroupId()).size() == 2, WAIT);
        assertEquals("Peaks", group[0].getName());
        assertEquals(m_bob.user, group[0].getCreator());
        // Proves the picture was downloaded into the app's group folder under the name the group
        // row keeps.
        assertTrue(StorageHelper.getGroupFile(TestHost.app(), group[0].getImage()).isFile());
        Map<String, Boolean> admins = new HashMap<>();
        for (DbOccupant occupant : dbs().getOccupantList(group[0].getGroupId()))
        {
            admins.put(occupant.getUser(), occupant.getIsAdmin());
        }
        Map<String, Boolean> expected = new HashMap<>();
        expected.put(m_bob.user, true);
        expected.put(dan, true);
        // Comparing whole maps also proves that only m_bob and the added user remain, both as
        // admins: the creator stays admin, and the ADD_GROUP_ADMIN event took effect.
        assertEquals(expected, admins);
    }

    @Test
    public void definitionIsAskedForAndGiven() throws Exception
    {
        // A text of a group the app does not know: the app asks the sender, who answers
        String key = m_bob.user + "-Android-1";
        m_bob.send(new MsgDataPlain("Hi all"), m_me, key, "Hikers");
        // The app's answer to an unknown group key is a GET_GROUP_DEF event sent back to the
        // sender.
        assertEquals(EventType.GET_GROUP_DEF, m_bob.nextEvent().getEventType());
        m_bob.send(definition(EventType.SET_GROUP_DEF, key), m_me, key, "Hikers");
        // The three occupants listed in the definition prove the SET_GROUP_DEF answer was stored
        // under the sender's key.
        TestHost.idleUntil(() -> dbs().getOccupantList(dbs().getGroupForKey(key).getGroupId()).size() == 3, WAIT);

        // A member asks the app for the definition of the app's group
        group(m_me, "Climbers", m_bob.user, m_carol.user);
        m_bob.send(new MsgDataEvent(EventType.GET_GROUP_DEF), m_me, m_me + "-Android-1", "Climbers");
        MsgDataEvent definition = m_bob.nextEvent();
        assertEquals(EventType.SET_GROUP_DEF, definition.getEventType());
        // The app's user created the group, so it is the only admin, while all three members are
        // listed as users.
        assertEquals(Arrays.asList(m_me), definition.getAdmins());
        assertEquals(3, definition.getUsers().size());
    }
}
