/*
 * Exercises the group info screen and its child screens against a group of the app's user and the
 * two member phones. The main test renames the group, changes its picture, adds a fourth member
 * and removes one. Each child screen is built from the intent the info screen requested, and its
 * result is fed back by hand. The test then checks the events each phone received, in order, and
 * the chat's event lines. The other tests recreate screens mid-operation and check that the rename
 * reaches storage, the member list survives, and a picture prepared before the rotation starts no
 * cropper on the destroyed screen.
 */
package ch.elletia.ajoy.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import ch.elletia.ajoy.ContactListActivity;
import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.msgdata.MsgDataEvent.EventType;
import ch.elletia.ajoy.storage.DbStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest extends GroupHost
{
    /**
     * Chat id at 0, group id at 1, seeded before every test.
     */
    private long[] m_ids;

    @Before
    public void addGroup()
    {
        m_ids = group(m_me, "Climbers", m_bob.user, m_carol.user);
    }

    private ActivityController<GroupInfoActivity> openInfo()
    {
        // The extras use the literal keys "ChatId" and "GroupId"; the rename test uses
        // GroupNameActivity's constants instead.
        return Robolectric.buildActivity(GroupInfoActivity.class, new Intent(TestHost.app(), GroupInfoActivity.class)
                .putExtra("ChatId", m_ids[0]).putExtra("GroupId", m_ids[1])).setup();
    }

    private static ListView members(GroupInfoActivity info)
    {
        return ((ListFragment) info.getSupportFragmentManager().findFragmentById(R.id.fragmentGroupInfoActivity)).getListView();
    }

    @Test
    public void changesReachMembersAsEventsAndShowInChat() throws Exception
    {
        ActivityController<GroupInfoActivity> controller = openInfo();
        GroupInfoActivity info = controller.get();
        ShadowActivity shadow = shadowOf(info);

        // Rename
        info.findViewById(R.id.textViewGroupInfoName).performClick();
        // Robolectric does not route results between built activities, so each child's result is
        // handed back with receiveResult.
        Intent nameIntent = shadow.getNextStartedActivityForResult().intent;
        GroupNameActivity rename = Robolectric.buildActivity(GroupNameActivity.class, nameIntent).setup().get();
        ((EditText) rename.findViewById(R.id.editTextGroupName)).setText("Summit");
        shadowOf(rename).clickMenuItem(R.id.menuGroupNameOk);
        TestHost.idleUntil(rename::isFinishing, WAIT);
        shadow.receiveResult(nameIntent, shadowOf(rename).getResultCode(), null);
        assertEquals("Summit", ((TextView) info.findViewById(R.id.textViewGroupInfoName)).getText().toString());

        // New picture from the gallery; the screen binds again when it shows after the crop screen
        info.findViewById(R.id.imageButtonGroupInfoImage).performClick();
        Intent imageIntent = shadow.getNextStartedActivityForResult().intent;
        ActivityController<GroupImageActivity> image = Robolectric.buildActivity(GroupImageActivity.class, imageIntent).setup();
        shadowOf(image.get()).clickMenuItem(R.id.menuGroupImageEdit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickAndCrop(image.get());
        image.pause().resume();
        TestHost.idleUntil(image.get()::isFinishing, WAIT);
        shadow.receiveResult(imageIntent, shadowOf(image.get()).getResultCode(), null);

        // Add Dave from the contact list
        Phone dave = new Phone();
        contact(dave.user, "Dave");
        info.findViewById(R.id.textViewGroupInfoAddOccupant).performClick();
        Intent pickIntent = shadow.getNextStartedActivityForResult().intent;
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, pickIntent).setup().get();
        ListView contactList = ((ListFragment) contacts.getSupportFragmentManager()
                .findFragmentById(R.id.containerContactListActivity)).getListView();
        // Three contacts: the two members and the new one, at index 2.
        TestHost.idleUntil(() -> contactList.getAdapter().getCount() == 3, WAIT);
        // Picking row 2 sets the contact list's result, which is returned to the info screen
        // below.
        contactList.performItemClick(contactList.getAdapter().getView(2, null, contactList), 2, contactList.getAdapter().getItemId(2));
        shadow.receiveResult(pickIntent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // The info screen binds again when it shows after the contact list
        controller.pause().resume();
        // The new member first receives the whole group definition, then an event listing only
        // himself.
        assertEquals(EventType.SET_GROUP_DEF, dave.nextEvent().getEventType());
        assertEquals(Collections.singletonList(dave.user), dave.nextEvent().getUsers());

        // Remove Carol
        ListView list = members(info);
        // Four rows: the owner, the two phones and the new member.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 4, WAIT);
        // Rows are cursors; the member to remove is found by its user column, not by position.
        for (int i = 0; i < 4; i++)
        {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (m_carol.user.equals(row.getString(row.getColumnIndex("user"))))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        // Item 0 of the member dialog leads to a confirmation, accepted with its positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count drops to three once the removal is stored.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 3, WAIT);

        // Each original member gets the four changes in the order made; the removed member still
        // receives its own removal.
        for (Phone phone : new Phone[] {m_bob, m_carol})
        {
            assertEquals("Summit", phone.nextEvent().getName());
            MsgDataEvent picture = phone.nextEvent();
            assertEquals(EventType.SET_GROUP_IMAGE, picture.getEventType());
            assertNotNull(picture.getOutOfBandFileServer());
            assertEquals(Collections.singletonList(dave.user), phone.nextEvent().getUsers());
            MsgDataEvent removed = phone.nextEvent();
            assertEquals(EventType.REM_GROUP_USER, removed.getEventType());
            assertEquals(Collections.singletonList(m_carol.user), removed.getUsers());
        }
        // containsAll, as the chat may hold other event lines as well.
        assertTrue(chatLines(m_ids[0]).containsAll(Arrays.asList("You renamed the group to “Summit”",
                "You changed the group picture", "You added Dave", "You removed Carol")));
    }

    @Test
    public void renameSentWhileTheScreenRotatesEndsOnTheNewScreen() throws Exception
    {
        ActivityController<GroupNameActivity> rename = Robolectric.buildActivity(GroupNameActivity.class,
                new Intent(TestHost.app(), GroupNameActivity.class).putExtra(GroupNameActivity.PARAM_CHAT_ID, m_ids[0])
                        .putExtra(GroupNameActivity.PARAM_GROUP_ID, m_ids[1])).setup();
        ((EditText) rename.get().findViewById(R.id.editTextGroupName)).setText("Summit");
        shadowOf(rename.get()).clickMenuItem(R.id.menuGroupNameOk);
        // The rename is out before the screen rotates; its result comes after
        assertEquals("Summit", m_bob.nextEventQueued().getName());
        rename.recreate();
        // The recreated screen must take up the pending result and finish.
        TestHost.idleUntil(rename.get()::isFinishing, WAIT);
        // The stored name shows the rename was applied despite the rotation.
        assertEquals("Summit", new DbStorage(TestHost.app()).getGroup(m_ids[1]).getName());
    }

    @Test
    public void membersStayListedAfterRotation()
    {
        ActivityController<GroupInfoActivity> controller = openInfo();
        // The list is loaded before the recreation, so the check below is about surviving it.
        TestHost.idleUntil(() -> members(controller.get()).getAdapter().getCount() == 3, WAIT);
        controller.recreate();
        // Idling lets the new instance restore its list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, members(controller.get()).getAdapter().getCount());
    }

    @Test
    public void pictureStillPreparedWhenTheScreenRotatesIsPickedAgainOnTheNewScreen() throws Exception
    {
        ActivityController<GroupImageActivity> image = Robolectric.buildActivity(GroupImageActivity.class,
                new Intent(TestHost.app(), GroupImageActivity.class).putExtra("ChatId", m_ids[0]).putExtra("GroupId", m_ids[1])).setup();
        // Kept to check at the end that the destroyed instance started nothing.
        GroupImageActivity rotated = image.get();
        shadowOf(rotated).clickMenuItem(R.id.menuGroupImageEdit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(rotated).getNextStartedActivityForResult().intent;
        // The pick result reaches the first instance, which starts preparing the picture.
        shadowOf(rotated).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));

        // The screen rotates while the picture is prepared for the cropper: the destroyed screen
        // starts no cropper, and the new one takes the next pick
        image.recreate();
        shadowOf(image.get()).clickMenuItem(R.id.menuGroupImageEdit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickAndCrop(image.get());
        // Checked after the new instance's cropper ran, so a late start from the old instance
        // would be queued by now.
        assertNull(shadowOf(rotated).getNextStartedActivityForResult());
    }
}
