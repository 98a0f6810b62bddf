/*
 * Shows a profile screen either for the local user, when no user extra is given, or for a chat
 * partner, with the picture, a blurred copy of it as background, the number, the nickname and the
 * link's encryption state. onCreate fills what is known locally and leaves the rest blank. The
 * service binding is made in onResume and released in onPause, and each binding change calls
 * onBindingChanged, which fills in the number, nickname and encryption text. When connected, the
 * partner's nickname is fetched on a background thread and applied on the UI thread. The menu
 * opens the media gallery for the chat id passed in.
 */
package ch.elletia.ajoy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.media.ChatMediaGalleryActivity;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.storage.UserDictionary;
import ch.elletia.ajoy.utilities.BitmapHelper;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import com.vdurmont.emoji.EmojiParser;

public class ProfileInfoActivity extends AppCompatActivity implements XmppServiceConnection.Interface {

    public static final String PARAM_USER = "User";
    public static final String PARAM_CHAT_ID = "ChatId";

    private static final String LOG_TAG = ProfileInfoActivity.class.getSimpleName();

    private XmppServiceConnection m_serviceConnection = null;
    private TextView m_textViewNickname = null;
    private TextView m_textViewNumber = null;
    private TextView m_textViewEncryption = null;
    private String m_name = null;
    private String m_number = null;
    /**
     * Set only when a partner is shown, so it is what makes onBindingChanged update the partner
     * fields.
     */
    private String m_userOther = null;
    /**
     * Stays -1 when the caller passed no chat id, and is handed on unchanged to the media gallery.
     */
    private long m_chatId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info);
        // Passing this activity as the listener is what makes binding changes reach
        // onBindingChanged.
        m_serviceConnection = new XmppServiceConnection(this, this);

        String user = getIntent().getStringExtra(PARAM_USER);

        // chat id for media gallery
        m_chatId = getIntent().getLongExtra(PARAM_CHAT_ID, -1);

        // get views
        final ImageView imageViewProfileImage = findViewById(R.id.imageViewProfileInfoImage);
        final ImageView imageViewProfileBlur = findViewById(R.id.imageViewProfileInfoBlur);
        m_textViewNickname = findViewById(R.id.textViewProfileInfoNickname);
        m_textViewNumber = findViewById(R.id.textViewProfileInfoNumber);
        m_textViewEncryption = findViewById(R.id.textViewProfileInfoEncryption);

        Bitmap image;
        // no user specified, show my own image
        if (user == null) {
            image = BitmapHelper.getMyImage(this);
            setTitle(getResources().getString(R.string.profile_info_name_myself));

            // The stored name has no plus sign, so one is added only when it is non-empty:
            // "41791234567" becomes "+41791234567", while an empty value stays empty.
            String userName = PreferenceManager.getDefaultSharedPreferences(this).getString("jabber_user_name", "");
            if (userName.isEmpty()) {
                userName = "";
            } else {
                userName = "+" + userName;
            }
            m_textViewNumber.setText(userName);
            String nickname = PreferenceManager.getDefaultSharedPreferences(this).getString("nickname", "");
            m_textViewNickname.setText(nickname);
        } else {
            // show chat partner profile
            image = BitmapHelper.getBuddyImage(this, user);
            // The number is kept with the plus sign, and this form is what isAddressBookUser looks
            // up later.
            m_number = "+" + user;
            m_name = UserDictionary.getInstance().getNameOfUser(this, user);
            m_userOther = user;
            setTitle(m_name);

            // Left blank until onBindingChanged knows whether the service is connected and the
            // number is in the address book.
            m_textViewNumber.setText("");
            m_textViewNickname.setText("");
        }
        // The background is blurred from the same bitmap, so it always matches the profile
        // picture.
        imageViewProfileBlur.setImageBitmap(BitmapHelper.generateBlurImage(this, image));
        imageViewProfileImage.setImageBitmap(image);
        m_textViewEncryption.setText("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling these lets a nickname lookup that ends after destruction see the null check in
        // updateNickname and skip the views.
        m_textViewNickname = null;
        m_textViewNumber = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.menuProfileInfoMedia) {
            Intent intent = new Intent(this, ChatMediaGalleryActivity.class);
            intent.putExtra(PARAM_CHAT_ID, m_chatId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");
        super.onResume();
        // Binding on each resume means onBindingChanged can run again every time the screen comes
        // back.
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause() {
        Log.v(LOG_TAG, "onPause");
        super.onPause();
        m_serviceConnection.unbindService();
    }

    @Override
    public void onBindingChanged(boolean bound) {
        // Partner fields are set only when bound and a partner is shown. Offline, the number shows
        // only if it is in the address book, and the nickname falls back to the dictionary name.
        if (m_userOther != null && bound) {
            if (m_serviceConnection.isConnected()) {
                updateNickname(m_userOther);
            } else {
                // display number if it is in the address book
                if (isAddressBookUser(m_number)) {
                    m_textViewNumber.setText(m_number);
                } else {
                    m_textViewNumber.setText(R.string.profile_info_number_unknown);
                }
                m_textViewNickname.setText(m_name);
            }
        }
        // The encryption line is filled for both the own profile and a partner's, but only while
        // bound.
        if (bound) {
            if (m_serviceConnection.isConnected()) {
                String encryptionText;
                if (m_serviceConnection.isSecure()) {
                    // The string resource may hold emoji aliases, which EmojiParser turns into
                    // Unicode characters before display.
                    encryptionText = EmojiParser.parseToUnicode(getResources().getString(R.string.profile_info_encrypted));
                } else {
                    encryptionText = EmojiParser.parseToUnicode(getResources().getString(R.string.profile_info_not_encrypted));
                }
                m_textViewEncryption.setText(encryptionText);
            } else {
                m_textViewEncryption.setText(R.string.profile_info_not_connected);
            }
        }
    }

    private void updateNickname(final String user) {
        // The nickname lookup goes through the service, so it runs off the main thread and only
        // the view changes are posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                final String nickname = m_serviceConnection.lookupNickname(user);
                runOnUiThread(() -> {
                    if (m_textViewNumber != null && m_textViewNickname != null) {
                        // display number and nickname
                        if (isAddressBookUser(m_number)) {
                            m_textViewNumber.setText(m_number);
                        } else {
                            m_textViewNumber.setText(R.string.profile_info_number_unknown);
                        }
                        // A null or empty nickname from the server falls back to the name from the
                        // user dictionary.
                        if (nickname != null && !nickname.isEmpty()) {
                            m_textViewNickname.setText(nickname);
                        } else {
                            m_textViewNickname.setText(m_name);
                        }
                    }
                });
            }
        }.start();
    }

    private boolean isAddressBookUser(String number) {
        // A new DbStorage is made per call, and a non-null result from getNumber counts as being
        // in the address book.
        DbStorage dbStorage = new DbStorage(this);
        return dbStorage.getNumber(number) != null;
    }

}
