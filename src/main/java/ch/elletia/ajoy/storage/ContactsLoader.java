package ch.elletia.ajoy.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.common.CountryInfo;
import ch.elletia.ajoy.http.JabberDbLookup;
import ch.elletia.ajoy.xmpp.service.XmppService;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Load aJoy contacts from address book and update local aJoy database.
 */
public class ContactsLoader {
    private static final String LOG_TAG = ContactsLoader.class.getSimpleName();

    private final Context m_context;
    private final DbStorage m_dbStorage;
    private final XmppServiceConnection m_serviceConnection;
    private XmppService m_service;
    private boolean m_isLoading = false;


    public ContactsLoader(Context context, XmppServiceConnection serviceConnection) {
        m_context = context;
        m_serviceConnection = serviceConnection;
        m_service = null;
        m_dbStorage = new DbStorage(context);
    }

    /**
     * Reloads contacts from address book and adds to local database.
     * Method must be executed in background thread! (DB and network access!)
     */
    public boolean loadContacts() {
        // Prevents a second load from starting while one is running; every exit path below must
        // clear this flag again.
        if (m_isLoading) {
            Log.e(LOG_TAG, "Contacts load already in progress.");
            return false;
        } else {
            m_isLoading = true;
        }

        // The service is taken at load time rather than in the constructor because the connection
        // may bind later; without it no roster entries can be added, so the load stops.
        m_service = m_serviceConnection.getService();
        if (m_service == null) {
            Log.e(LOG_TAG, "loadContacts called without service connection.");
            m_isLoading = false;
            return false;
        }

        // Get current contacts from DB - So we don't loose older chats!
        List<DbContact> oldDbContacts = m_dbStorage.getContactList(false);
        Log.d(LOG_TAG, oldDbContacts.size() + " contacts found in aJoy database");

        // Get contacts from address book.
        List<DbContact> abContacts = getAddressBookContacts();
        Log.d(LOG_TAG, abContacts.size() + " contacts found in address book");

        // update contacts in DB if equal to address book contacts
        List<DbContact> contact2updt = null;
        boolean dbLookupResult = true;

        // If every address-book contact is already in the DB, the existing rows are kept and only
        // contacts without a jabber number are looked up. Otherwise the address book is inserted
        // as new rows and looked up in full, and the old rows are dropped after their chats move
        // over.
        if (compareABContactsWithDBContacts(abContacts, oldDbContacts)) {
            Log.d(LOG_TAG, "Updating existing contacts with jabber info...");
            contact2updt = oldDbContacts;
            dbLookupResult = getLookupUsersForDbContacts(contact2updt, false);
        } else {
            Log.d(LOG_TAG, "Rebuilding contacts from address book...");
            contact2updt = abContacts;
            // Add new contacts to DB.
            if (!addNewContactsToDb(abContacts)) {
                Log.e(LOG_TAG, "Failed to add contacts to DB!");
                m_isLoading = false;
                return false;
            }
            dbLookupResult = getLookupUsersForDbContacts(contact2updt, true);
        }

        if (dbLookupResult) {
            // successfully got jabber numbers? Then we can remove unused contacts
            // and add jabber numbers to existing contacts
            if (contact2updt == abContacts) {
                updateContacts(contact2updt);
                takeoverChats(oldDbContacts, abContacts);
                cleanupDB(oldDbContacts);
            } else {
                updateContacts(contact2updt);
            }
        } else {
            Log.e(LOG_TAG, "DB lookup failed! Maybe not online? Contacts load aborted.");
            // Rows inserted for a rebuild are dropped again, so the old ones stay the only ones.
            if (contact2updt == abContacts) {
                cleanupDB(abContacts);
            }
            m_isLoading = false;
            return false;
        }

        // Clear temporary user information cache
        UserDictionary.getInstance().clear();
        m_isLoading = false;
        return true;
    }


    // Save address book contacts as our own contacts.
    private boolean addNewContactsToDb(List<DbContact> abContacts) {
        // Stops at the first failed insert; rows inserted up to then stay in the DB.
        for (DbContact contact : abContacts) {
            if (m_dbStorage.insertContact(contact)) {
                Log.d(LOG_TAG, "Contact " + contact.getName() + " (" + contact.getContactId() + ") inserted into DB");
            } else {
                Log.d(LOG_TAG, "Failed to add contact " + contact.getName() + " (" + contact.getContactId() + ") to DB");
                return false;
            }

            for (DbNumber number : contact.getNumbers()) {
                // Links the number to the contact row inserted just above.
                number.setContactId(contact.getContactId());
                if (m_dbStorage.insertNumber(number)) {
                    Log.d(LOG_TAG, "Number " + number.getNumber() + " (" + number.getNumberId() + ") inserted into DB");
                } else {
                    Log.d(LOG_TAG, "Failed to add number " + number.getNumber() + " (" + number.getNumberId() + ") to DB");
                    return false;
                }
            }
        }
        return true;
    }


    // Retrieve contacts from android address book
    private List<DbContact> getAddressBookContacts() {
        Uri uri = Phone.CONTENT_URI;

        List<DbContact> contacts = new ArrayList<>();
        // Placeholder with an empty name; a contact with an empty name is never added to the list.
        DbContact cont = new DbContact();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        final String country_code = CountryInfo.getExitCodeForCountry(preferences.getString("iso_code", ""));

        String[] projection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL };
        String sortOrder = Phone.DISPLAY_NAME + " ASC";
        Cursor c = m_context.getContentResolver().query(uri, projection, null, null, sortOrder);
        if (c == null) return contacts;

        c.moveToFirst();
        while (!c.isAfterLast()) {
            String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
            // A contact without a display name is dropped like one with an empty name.
            if (name == null) name = "";
            // Rows are sorted by display name, so a new name closes the previous contact. Entries
            // that share a name are merged into one contact, and a contact with no accepted number
            // is dropped.
            if (cont.getName().compareTo(name) != 0) {
                if (!cont.getName().isEmpty() && cont.getNumbers().size() > 0) {
                    contacts.add(cont);
                }
                cont = new DbContact(name);
            }

            String raw_number = c.getString(c.getColumnIndex(Phone.NUMBER));
            if (raw_number == null || raw_number.length() == 0) {
                c.moveToNext();
                continue;
            }

            // We accept numbers in international format only!
            if (raw_number.charAt(0) != '+') {
                if (country_code == null || !raw_number.startsWith(country_code)) {
                    c.moveToNext();
                    continue;
                }
                raw_number = "+" + raw_number.substring(country_code.length());
            }

            // Keeps only '+' and digits: "+41 79 123" becomes "+4179123".
            String number = raw_number.replaceAll("[^\\+0-9]", "");
            boolean isExisting = false;
            // A number already listed for this contact is skipped.
            for (DbNumber numb : cont.getNumbers()) {
                if (numb.getNumber().equals(number)) {
                    isExisting = true;
                    break;
                }
            }
            if (isExisting) {
                c.moveToNext();
                continue;
            }

            int type = c.getInt(c.getColumnIndex(Phone.TYPE));
            String custom = c.getString(c.getColumnIndex(Phone.LABEL));
            // The label text comes from the type, or from the custom label when the type is
            // custom.
            String typeLabel = (String) Phone.getTypeLabel(m_context.getResources(), type, custom);
            Log.d(LOG_TAG, "Name=" + name + " Nr=" + number + " Label=" + typeLabel);

            // -1 marks a number that is not yet stored in the DB.
            DbNumber num = new DbNumber(-1L);
            num.setLabel(typeLabel);
            num.setNumber(number);
            cont.getNumbers().add(num);

            c.moveToNext();
        }
        c.close();

        if (!cont.getName().isEmpty() && cont.getNumbers().size() > 0) {
            contacts.add(cont);
        }

        return contacts;
    }


    // check if DB contacts are equal to address book contacts
    private boolean compareABContactsWithDBContacts(List<DbContact> abContacts, List<DbContact> dbContacts) {
        // True when every address-book contact has a DB contact of the same name that holds all
        // its numbers with equal labels. Extra DB contacts are allowed, so fewer DB contacts can
        // never match.
        if (dbContacts.size() < abContacts.size()) return false;

        for (DbContact abCont : abContacts) {
            boolean found_contact = false;
            for (DbContact dbCont : dbContacts) {
                if (dbCont.getName().equals(abCont.getName())) {
                    boolean found_number = true;
                    for (DbNumber abNum : abCont.getNumbers()) {
                        boolean found = false;
                        for (DbNumber dbNum : dbCont.getNumbers()) {
                            if (abNum.getNumber().equals(dbNum.getNumber()) && abNum.getLabel().equals(dbNum.getLabel())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            found_number = false;
                            break;
                        }
                    }
                    if (found_number) {
                        found_contact = true;
                        break;
                    }
                }
            }
            if (!found_contact) return false;
        }
        return true;
    }


    // Query a web service to get the aJoy user-name for the given telephone numbers.
    private boolean getLookupUsersForDbContacts(List<DbContact> contacts, boolean allNumbers) {
        List<NumberInfo> numberMapping = new ArrayList<>();
        List<String> userNumbers = new ArrayList<>();

        // Prepare list of telephone numbers to request the aJoy username
        for (DbContact contact : contacts) {
            // When updating existing contacts we only search for the numbers not set yet
            if (!allNumbers && contact.isJabberUser()) {
                continue;
            }

            // userNumbers and numberMapping grow in step, so a position returned by the lookup
            // refers to the same entry in both.
            for (int d = 0; d < contact.getNumbers().size(); d++) {
                DbNumber number = contact.getNumbers().get(d);

                // The leading '+' is dropped for the lookup, so "+4179123" is sent as "4179123".
                // An empty number still takes a slot so the positions stay aligned.
                userNumbers.add(!number.getNumber().isEmpty() ? number.getNumber().substring(1) : "");
                numberMapping.add(new NumberInfo(contact, number.getNumberId(), number.getNumber()));
            }
        }

        // Execute web service to get aJoy users for all given numbers
        List<Integer> positions = JabberDbLookup.lookupUsersSync(userNumbers, JabberDbLookup.LookupType.INDEX_JABBER);

        // A null result means the lookup failed, and the caller aborts the load.
        if (positions == null) {
            // aJoy retrieval failed
            return false;
        }

        // Add all aJoy users to our contact list
        for (int position : positions) {
            // Positions beyond the list are ignored. If a contact has several matching numbers,
            // the last listed position wins.
            if (position < numberMapping.size()) {
                NumberInfo info = numberMapping.get(position);
                info.contact.setJabberNumId(info.numberId);
                info.contact.setJabberNumber(info.number);
                // Marks the contact to be written by updateContacts.
                info.contact.setIsDirty(true);

                // Add user to XMPP service.
                if (m_service != null) {
                    m_service.addUserToRoster(info.contact.getJabberUser(), info.contact.getName());
                }
            }
        }
        return true;
    }


    // adds / updated contacts to our database
    private void updateContacts(List<DbContact> contacts) {
        for (DbContact contact : contacts) {
            // Only contacts changed by the lookup are written.
            if (contact.getIsDirty()) {
                m_dbStorage.updateContact(contact);
                Log.d(LOG_TAG, "Contact " + contact.getName() + " (" + contact.getContactId() + ") updated");
            }
        }
    }


    // find the contact that contains the given jabber-number
    private DbContact findContactWithJabberNumber(String jabber_number, List<DbContact> contacts) {
        if (jabber_number == null || contacts == null)
            return null;

        for (DbContact contact: contacts) {
            if (contact.isJabberUser() && jabber_number.equals(contact.getJabberNumber())) {
                return contact;
            }
        }
        return null;
    }


    // transfer chats from old contacts to new contacts
    // so we don't loose chats when rebuilding contact-list from address book
    private void takeoverChats(List<DbContact> contFrom, List<DbContact> contTo) {
        for (DbContact fromContact : contFrom) {
            // Only contacts that have both a chat and a jabber number have a chat to move.
            if (fromContact.getChatId() == DbChat.CHAT_ID_INVALID || !fromContact.isJabberUser()) {
                continue;
            }

            // find corresponding aJoy user number
            DbNumber aJoyNumber = fromContact.getJabberNumberObject();
            if (aJoyNumber == null)
                continue;

            // find the corresponding "take over" contact, create one if missing
            DbContact toContact = findContactWithJabberNumber(aJoyNumber.getNumber(), contTo);
            // If no new contact has this number, one is created from the old name and number so
            // the chat keeps an owner.
            if(toContact == null) {
                toContact = new DbContact(fromContact.getName());

                // add new contact to DB, if contact could be added, add number
                if (m_dbStorage.insertContact(toContact)) {
                    DbNumber toNumber = new DbNumber(toContact.getContactId(), aJoyNumber.getLabel(), aJoyNumber.getNumber());
                    if (m_dbStorage.insertNumber(toNumber)) {
                        toContact.setJabberNumId(toNumber.getNumberId());
                        toContact.setJabberNumber(toNumber.getNumber());
                        // update contact, so its jabber reference is valid
                        m_dbStorage.updateContact(toContact);
                    }
                }
            }

            // Get chat object to move
            DbChat chat = m_dbStorage.getChat(fromContact.getChatId());
            if (chat != null) {
                // adjust chat info and write record
                chat.setContactId(toContact.getContactId());
                m_dbStorage.updateChat(chat);
                Log.d(LOG_TAG, "Chat (" + chat.getChatId() + ") taken over from " +
                        fromContact.getName() + " to " + toContact.getName());

                toContact.setChatId(chat.getChatId());
                // The old contact loses its chat reference, so the chat is not moved twice.
                fromContact.setChatId(DbChat.CHAT_ID_INVALID);
            }
        }
    }


    // Clean up database by removing obsolete contacts
    private void cleanupDB(List<DbContact> contacts) {
        // Deletes every old contact, not only unmatched ones, because the rebuilt rows replace
        // them.
        for (DbContact contact : contacts) {
            m_dbStorage.deleteContact(contact.getContactId());
            Log.d(LOG_TAG, "Old contact " + contact.getName() + " (" + contact.getContactId() + ") deleted");
        }
    }


    /**
     * sub-class to hold relation between DB contact and telephone-number to
     * request corresponding aJoy user
     */
    private static class NumberInfo {
        final DbContact contact;
        final long numberId;
        final String number;

        NumberInfo(DbContact contact, long numberId, String number) {
            this.contact = contact;
            this.numberId = numberId;
            this.number = number;
        }
    }
}
