/*
 * Walks group creation through the real screens. NewGroupActivity takes a name and optionally a
 * picture, and its continue item starts GroupOccupantsActivity. That screen's search and check
 * boxes pick members, and its create item sends the group. GroupHost supplies the connected user,
 * two member phones and their contacts, and the tests read what each phone receives. One test
 * checks the definition and its uploaded picture. The other checks that a typed name survives
 * recreating the screen and that the create item hides while sending, so only one definition goes
 * out.
 */
package ch.elletia.ajoy.group;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.http.FileDownload;
import ch.elletia.ajoy.msgdata.MsgDataEvent;
import ch.elletia.ajoy.msgdata.MsgDataEvent.EventType;
import ch.elletia.ajoy.storage.DbStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest extends GroupHost
{
    @Test
    public void createdGroupReachesMembersAsDefinition() throws Exception
    {
        // setup runs the activity through create, start and resume, so its views and menu exist.
        NewGroupActivity newGroup = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        ((EditText) newGroup.findViewById(R.id.editTextNewGroupName)).setText("Climbers");
        newGroup.findViewById(R.id.imageButtonNewGroup).performClick();
        // Item 1 of the picture dialog is the choice whose gallery request pickAndCrop then
        // answers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pickAndCrop(newGroup);
        shadowOf(newGroup).clickMenuItem(R.id.menuNewGroupContinue);

        // The occupants screen is built from the very intent the new-group screen started, so it
        // gets whatever that screen put in it.
        GroupOccupantsActivity occupants = Robolectric.buildActivity(GroupOccupantsActivity.class,
                shadowOf(newGroup).getNextStartedActivityForResult().intent).setup().get();
        ListView list = ((ListFragment) occupants.getSupportFragmentManager()
                .findFragmentById(R.id.containerGroupOccupantsActivity)).getListView();
        SearchView search = occupants.findViewById(R.id.searchViewGroupOccupants);
        // The query narrows the list to one contact, which is checked while filtered.
        search.setQuery("car", false);
        // The adapter fills asynchronously, so the count is polled rather than read at once.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 1, WAIT);
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkBoxGroupOccupants).performClick();
        search.setQuery("", false);
        // Clearing the query brings back both contacts; the pick made while filtered must survive
        // this reload.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 2, WAIT);
        // Bob, then Carol, who stays picked
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkBoxGroupOccupants).performClick();
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBoxGroupOccupants)).isChecked());
        shadowOf(occupants).clickMenuItem(R.id.menuGroupOccupantsCreate);
        // isFinishing turns true once the create has gone out and the screen closes itself.
        TestHost.idleUntil(occupants::isFinishing, WAIT);

        // Each member phone receives its own copy of the definition.
        for (Phone phone : new Phone[] {m_bob, m_carol})
        {
            MsgDataEvent event = phone.nextEvent();
            assertEquals(EventType.NEW_GROUP_DEF, event.getEventType());
            assertEquals("Climbers", event.getName());
            // Compared as sets, since the order of users isn't fixed; the creator is a member and
            // the only admin.
            assertEquals(new HashSet<>(Arrays.asList(m_me, m_bob.user, m_carol.user)), new HashSet<>(event.getUsers()));
            assertEquals(Arrays.asList(m_me), event.getAdmins());
            // The event's out-of-band server must serve a downloadable picture; the file is named
            // per phone so the two downloads don't clash.
            assertTrue(FileDownload.download(event.getOutOfBandFileServer(),
                    TestHost.app().getCacheDir() + "/" + phone.user + ".jpg"));
        }
        // Group id 1 is taken as this test's only group: the creator plus two members.
        assertEquals(3, new DbStorage(TestHost.app()).getOccupantList(1).size());
    }

    @Test
    public void groupWithoutPictureKeepsItsNameOverARecreationAndIsCreatedOnce()
    {
        // The controller is kept so the activity can be recreated as on a rotation.
        ActivityController<NewGroupActivity> newGroup = Robolectric.buildActivity(NewGroupActivity.class).setup();
        ((EditText) newGroup.get().findViewById(R.id.editTextNewGroupName)).setText("Hikers");
        // recreate destroys the activity and builds a new one from saved state; the typed name
        // must survive it.
        newGroup.recreate();
        // Idling the main looper lets the new instance finish and prepare its menu.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(newGroup.get(), R.id.menuNewGroupContinue).isVisible());
        shadowOf(newGroup.get()).clickMenuItem(R.id.menuNewGroupContinue);

        GroupOccupantsActivity occupants = Robolectric.buildActivity(GroupOccupantsActivity.class,
                shadowOf(newGroup.get()).getNextStartedActivityForResult().intent).setup().get();
        ListView list = ((ListFragment) occupants.getSupportFragmentManager()
                .findFragmentById(R.id.containerGroupOccupantsActivity)).getListView();
        // With no query, both contacts are listed.
        TestHost.idleUntil(() -> list.getAdapter().getCount() == 2, WAIT);
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkBoxGroupOccupants).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBoxGroupOccupants).performClick();
        // The create item shows only once members are picked, so the test waits for it.
        TestHost.idleUntil(() -> menuItem(occupants, R.id.menuGroupOccupantsCreate).isVisible(), WAIT);
        // While the group is sent, the item is gone, so a second tap cannot create a second group
        shadowOf(occupants).clickMenuItem(R.id.menuGroupOccupantsCreate);
        // Checked right after the click, before anything idles, while the send is still pending.
        assertFalse(menuItem(occupants, R.id.menuGroupOccupantsCreate).isVisible());
        TestHost.idleUntil(occupants::isFinishing, WAIT);
        // The definition m_bob receives carries the name typed before the recreation.
        assertEquals("Hikers", m_bob.nextEvent().getName());
    }

    /**
     * Items are read from the toolbar that backs the action bar, so visibility reflects the
     * activity's real menu.
     */
    private static MenuItem menuItem(Activity activity, int id)
    {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }
}
