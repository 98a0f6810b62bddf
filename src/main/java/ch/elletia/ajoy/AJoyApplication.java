/*
 * Defines the shared preference key strings under which the app stores its settings, flags and
 * counters. ChatListActivity reads REGISTRATION_DONE_KEY from the default shared preferences to
 * decide whether registration still has to run.
 */
package ch.elletia.ajoy;

import android.app.Application;

/**
 * Application base class
 */

public class AJoyApplication extends Application
{
	// shared preferences keys
    public static final String NICKNAME_KEY = "nickname";
    public static final String ISO_CODE_KEY = "iso_code";
    public static final String AUTO_CONNECT_KEY = "auto_connect";
    public static final String REGISTRATION_DONE_KEY = "registration_done";
	public static final String JABBER_USER_NAME_KEY = "jabber_user_name";
    public static final String JABBER_PASSWORD_KEY = "jabber_password";
    /**
     * The stored key text differs from the constant's name. Values already saved can only be found
     * under this exact string, so changing the string would make them unreachable.
     */
    public static final String FCM_REGISTRATION_ID_KEY = "gcm_registration_id";
	public static final String PUSH_SUBSCRIPTION_DONE_KEY = "push_subscription_done";
	public static final String LAST_CONTACTS_REFRESH_KEY = "last_contacts_refresh";
	public static final String CONTACT_LIST_FILTER_KEY = "contact_list_filter";
	public static final String TIP_WRITE_FRIENDS_DONE_KEY = "tip_write_friends_done";
	public static final String TIP_MISSING_CONTACTS_DONE_KEY = "tip_missing_contacts_done";
	public static final String LAST_REC_MSG_ID_KEY = "last_rec_msg_id";
	public static final String LAST_REC_MSG_USER_KEY = "last_rec_msg_user";
	public static final String PUZZLE_GRID_COUNT_KEY = "puzzle_grid_count";
	public static final String GROUP_KEY_COUNTER_KEY = "group_key_counter";
	public static final String STORAGE_FILE_COUNTER_KEY = "storage_file_counter";
}
