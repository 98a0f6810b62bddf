package ch.elletia.ajoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.storage.DbChat;
import ch.elletia.ajoy.storage.DbContact;
import ch.elletia.ajoy.storage.DbNumber;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.database.TableContact;

public class ContactListFragment
	extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>,
	           SearchView.OnQueryTextListener
{
	/** List view adapter */
	private ContactListAdapter m_adapter;

	/** Search view */
	private SearchView m_searchView;


	/**
	 * @see ListFragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create and set list adapter
		m_adapter = new ContactListAdapter(getContactListActivity());

		setListAdapter(m_adapter);

		// Load data in background
		LoaderManager.getInstance(this).initLoader(1, null, this);

		m_searchView = null;
	}

	/**
	 * @see ListFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_contact_list_fragment, container, false);
	}

	/**
	 * @see ListFragment#onViewCreated(View, Bundle)
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);

		m_searchView = view.findViewById(R.id.searchViewContactList);
		//noinspection ConstantConditions
		m_searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		m_searchView.setOnQueryTextListener(this);
	}

	/**
	 * @see LoaderManager.LoaderCallbacks#onCreateLoader(int, Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Get settings (always filter contacts for group invites)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Group invites always filter, whatever the saved preference says.
		boolean filterContacts = getContactListActivity().isSelectGroupContact() ||
		                         prefs.getBoolean("contact_list_filter", false);

		String[] cols = { "contact._id",
		                  "contact.name",
		                  "contact.jab_num_id",
		                  "number.number",
		                  "chat._id AS chat_id" };
		// An empty selection string means no WHERE clause, so all contacts are listed.
		String where = filterContacts ? "contact.jab_num_id NOT NULL" : "";

		if (args != null) {
			// Search text
			String query = args.getString("search");

			if (query != null && !query.isEmpty()) {
				if (!where.isEmpty())
					where += " AND ";

				// Escape quotes to keep the search text a literal
				where += "contact.name LIKE '%" + query.replace("'", "''") + "%'";
			}
		}

		// Sorting by LOWER(contact.name) is what lets ContactListAdapter.isNewGroup compare only
		// adjacent rows to draw letter headers.
		return new CursorLoader(getActivity(), TableContact.CONTENT_URI, cols, where, null, "LOWER(contact.name) ASC");
	}

	/**
	 * @see LoaderManager.LoaderCallbacks#onLoadFinished(Loader, Object)
	 */
	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		m_adapter.swapCursor(data);
	}

	/**
	 * @see LoaderManager.LoaderCallbacks#onLoaderReset(Loader)
	 */
	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		m_adapter.swapCursor(null);
	}

	/**
	 * @see SearchView.OnQueryTextListener#onQueryTextSubmit(String)
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		updateList();
		return false;
	}

	/**
	 * @see SearchView.OnQueryTextListener#onQueryTextChange(String)
	 */
	@Override
	public boolean onQueryTextChange(String s) {
		updateList();
		return false;
	}

	/**
	 * @see ListFragment#onListItemClick(ListView, View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, @NonNull View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Long contactId = (Long)v.getTag(R.id.tag_contact_id);
		Long jabNumId = (Long)v.getTag(R.id.tag_jabber_num_id);
		Long chatId = (Long)v.getTag(R.id.tag_chat_id);
		String name = (v.getTag(R.id.tag_name) == null) ? "" : (String)v.getTag(R.id.tag_name);
		String number = (v.getTag(R.id.tag_number) == null) ? "" : (String)v.getTag(R.id.tag_number);

		// In group selection mode no chat is opened. The caller receives -1 as chat ID together
		// with the contact's name, number and jabber number ID.
		if (getContactListActivity().isSelectGroupContact())
			closeActivityForChat(-1, name, number, jabNumId);
		else {
			// Contacts with a jabber number ID open their chat, or get one inserted first.
			// Contacts without one go through the number selection and confirmation dialogs.
			if (jabNumId != null) {
				// We have a jabber number -> chat allowed
				if (chatId != null)
					closeActivityForChat(chatId, name, number, jabNumId);
				else if (contactId != null) {
					// We have no chat for this contact, so create one
					DbStorage storage = new DbStorage(getActivity());
					DbChat chat = new DbChat();

					chat.setContactId(contactId);

					// If the insert fails, the activity stays open and nothing is returned.
					if (storage.insertChat(chat))
						closeActivityForChat(chat.getChatId(), name, number, jabNumId);
				}
			}
			else {
				if (contactId != null)
					showNumberSelectionDialog(contactId);
			}
		}
	}


	/**
	 * Update the list
	 */
	public void updateList() {
		// This must run after onViewCreated, which sets m_searchView. The search text and the
		// saved filter are read again on every restart.
		Bundle bundle = new Bundle();

		bundle.putString("search", m_searchView.getQuery().toString());
		LoaderManager.getInstance(this).restartLoader(1, bundle, this);
	}

	/**
	 * Casts the activity to a contact list activity
	 *
	 * @return Contact list activity
	 */
	private ContactListActivity getContactListActivity() {
		return (ContactListActivity)getActivity();
	}

	/**
	 * Close the activity with the chat ID/no. of the selected contact
	 *
	 * @param chatId     ID of chat to be opened
	 * @param name       Name of contact
	 * @param number     Number of contact
	 * @param jabNumId   Jabber Number ID
	 */
	private void closeActivityForChat(long chatId, String name, String number, long jabNumId) {
		Intent intentResult = new Intent();

		intentResult.putExtra(ContactListActivity.PARAM_CHAT_ID, chatId);
		intentResult.putExtra(ContactListActivity.PARAM_NAME, name);
		intentResult.putExtra(ContactListActivity.PARAM_NUMBER, number);
		intentResult.putExtra(ContactListActivity.PARAM_JAB_NUM_ID, jabNumId);

		// The result extras use the ContactListActivity PARAM_ keys.
		getActivity().setResult(Activity.RESULT_OK, intentResult);
		getActivity().finish();
	}

	/**
	 * Show a dialog, from where to select a number of a contact
	 *
	 * @param contactId Contact ID
	 */
	private void showNumberSelectionDialog(long contactId) {
		// Query contact and its numbers from local database
		DbContact contact = new DbStorage(getActivity()).getContact(contactId, true);

		if (contact == null)
			return;

		// Create selection items
		CharSequence[] numbers = new CharSequence[contact.getNumbers().size()];
		int i = 0;

		for (DbNumber number : contact.getNumbers()) {
			numbers[i] = "";

			// With label "Mobile" and number "123" the item reads "Mobile: 123". With an empty
			// label it reads ": 123".
			if (!number.getLabel().isEmpty())
				numbers[i] = number.getLabel();

			numbers[i] += ": " + number.getNumber();

			i++;
		}

		// Build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.contact_list_number_selection_title)
		       .setItems(numbers, (dialog, which) -> {
		       	// Selection done, show confirmation dialog
		       	if ((which >= 0) && (which < contact.getNumbers().size()))
				    showConfirmationDialog(contact, contact.getNumbers().get(which).getNumber());
		       });

		// Create dialog
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Show a confirmation dialog to start a new chat
	 *
	 * @param contact Contact
	 * @param number The number
	 */
	private void showConfirmationDialog(DbContact contact, String number) {
		String text = String.format(getResources().getString(R.string.contact_list_number_confirmation), number);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_information)
		       .setMessage(text)
		       .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> startNewChat(contact, number))
		       .setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {
			       /* empty */
		       });

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Insert a new chat and close this activity
	 *
	 * @param contact Contact
	 * @param number  Number
	 */
	private void startNewChat(DbContact contact, String number) {
		if (contact == null || number == null)
			return;

		long chatId = contact.getChatId();

		// A chat ID of -1 means the contact has no chat yet, so one is inserted first.
		if (chatId == -1) {
			// Insert chat for the contact
			DbStorage storage = new DbStorage(getActivity());
			DbChat chat = new DbChat();

			chat.setContactId(contact.getContactId());

			if (!storage.insertChat(chat))
				return;

			chatId = chat.getChatId();
		}

		// -1 is returned as jabber number ID because this path only serves contacts without one.
		closeActivityForChat(chatId, contact.getName(), number, -1);
	}
}
