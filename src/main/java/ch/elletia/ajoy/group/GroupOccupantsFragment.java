package ch.elletia.ajoy.group;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.database.TableContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the Jabber contacts with search, keeps the selected occupants, and tells the activity to
 * update the "Create group" item on every change.
 */
public class GroupOccupantsFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener {

    // Adapter for providing data for the list
    private GroupOccupantsAdapter m_adapter;

    // Other Views
    private TextView m_occupantsView;

    // Selected occupants. Using a map allows for easy add/remove operations. The key is the
    // jabber number of the user, and the hashmap value is the user name.
    private HashMap<String, String> m_groupOccupants;

    //=============================================================================================
    // Lifecycle and UI events
    //=============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize members
        m_occupantsView = null;
        m_groupOccupants = new HashMap<>();

        // Set custom adapter and create loader
        m_adapter = new GroupOccupantsAdapter(this);
        setListAdapter(m_adapter);
        // Loader id 1 must match the id used by every restartLoader() call in this class.
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Instantiate the fragment's layout
        return inflater.inflate(R.layout.activity_group_occupants_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize the view of the selected occupants. It is scrollable to show the entire list.
        m_occupantsView = view.findViewById(R.id.textViewGroupOccupantsSelected);
        m_occupantsView.setMovementMethod(new ScrollingMovementMethod());
        // Runs only after m_occupantsView is set, because the update writes to that view. It also
        // refreshes the activity's menu item.
        updateOccupantsViewAndMenu();

        // Initialize search view
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = view.findViewById(R.id.searchViewGroupOccupants);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Called when a new loader needs to be created. This fragment only has one
        // Loader, so we don't care about the ID.

        // Define the columns to retrieve
        String[] projection = new String[] {
                "contact._id",
                "contact.name",
                "number.number" };

        // Define the WHERE clause. Only Jabber users are shown, i.e. contacts with a
        // jabber number. In addition, if specified, search the contact name that
        // matches the search. Avoid the selection of the own user.
        String selection = "contact.jab_num_id NOT NULL" +
                " AND " +
                "number.number" + "<>" + DatabaseUtils.sqlEscapeString(getMyNumber());

        // args is null on the first load and after initList(), so then no name filter is applied.
        if (args != null) {
            String search = args.getString("search");
            if (search != null) {
                // The search text is wrapped in wildcards and quoted. For example, "an" becomes
                // LIKE '%an%'. Any % or _ typed by the user still acts as a wildcard.
                selection = selection + " AND " +
                        "contact.name" + " LIKE " +
                        DatabaseUtils.sqlEscapeString("%" + search + "%");
            }
        }

        // Retrieve the list of contacts that have a jabber number. Do a case-insensitive
        // sort by the contact name.
        String sortOrder = "LOWER(contact.name) ASC";
        // The case-insensitive sort is what the adapter's letter headers rely on.
        return new CursorLoader(getActivity(), TableContact.CONTENT_URI, projection, selection, null, sortOrder);
    }

    /**
     * swapCursor() does not close the old cursor. The loader owns its cursors and closes them
     * itself.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Called when a previously created loader has finished its load
        m_adapter.swapCursor(data);
    }

    /**
     * Drops the reference before the loader closes its cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when a previously created loader is reset, making the data unavailable
        m_adapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Update the list with the submitted search string
        Bundle bundle = new Bundle();
        bundle.putString("search", query);
        LoaderManager.getInstance(this).restartLoader(1, bundle, this);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Update the list as soon as user changes the search string
        Bundle bundle = new Bundle();
        bundle.putString("search", newText);
        // Each keystroke restarts the query with the current text.
        LoaderManager.getInstance(this).restartLoader(1, bundle, this);
        return false;
    }

    //=============================================================================================
    // Methods for handling of the list of selected occupants
    //=============================================================================================

    public String getGroupOccupant(String occupant) {
        // Returns the stored name, or null when the user is not selected. The adapter may pass a
        // null user.
        return m_groupOccupants.get(occupant);
    }

    public void addGroupOccupant(String occupant, String name) {
        m_groupOccupants.put(occupant, name);
        updateOccupantsViewAndMenu();
    }

    public void removeGroupOccupant(String occupant) {
        m_groupOccupants.remove(occupant);
        updateOccupantsViewAndMenu();
    }

    /**
     * Restarting with null args also clears any active search filter.
     */
    public void initList() {
        // Used by GroupOccupantsActivity when the list of contacts has been refreshed.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    public List<String> getOccupantUsersList() {
        // Returns a copy, so callers may modify it without changing the selection.
        return new ArrayList<>(m_groupOccupants.keySet());
    }

    private List<String> getOccupantNamesList() {
        return new ArrayList<>(m_groupOccupants.values());
    }

    private void updateOccupantsViewAndMenu() {
        // Sort the occupants to make them always appear in the same order
        StringBuilder builder = new StringBuilder();
        List<String> sortedNames = getOccupantNamesList();
        // HashMap iteration order is unspecified, so sorting keeps the displayed names stable.
        Collections.sort(sortedNames, new StringComparator());
        for (String name : sortedNames) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(name);
        }

        // Set the occupant names in the text view
        m_occupantsView.setText(builder.toString());

        // Show the selected contacts only when non-empty
        m_occupantsView.setVisibility((builder.length() == 0) ? View.GONE : View.VISIBLE);

        // Update the menu to show/hide the "Create group" item
        GroupOccupantsActivity activity = (GroupOccupantsActivity) getActivity();
        // The cast assumes the host activity is GroupOccupantsActivity.
        activity.updateMenuItemCreate();
    }

    private String getMyNumber() {
        // Get own Jabber user name and add "+" which is used as first character of the
        // contacts number in the DB.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // For example, "alice" gives "+alice". The loader uses it to exclude the own contact.
        return "+" + preferences.getString("jabber_user_name", "");
    }

    private static class StringComparator implements Comparator<String> {
        @Override
        public int compare(String top, String bottom) {
            // Case-insensitive, matching the order of the contact list.
            return top.compareToIgnoreCase(bottom);
        }
    }
}
