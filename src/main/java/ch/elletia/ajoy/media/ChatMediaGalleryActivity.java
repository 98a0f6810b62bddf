/*
 * Shows the media gallery of one chat, with the chat id taken from the launching intent and handed
 * to a gallery fragment. A toolbar spinner chooses between image, puzzle and video messages, and a
 * selection tells the fragment to reload for that type. After each load the fragment calls back
 * through onDataChanged, and the activity then rebuilds the spinner labels with per-type message
 * counts read from storage. The XMPP service connection is bound in onResume and unbound in
 * onPause.
 */
package ch.elletia.ajoy.media;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.storage.DbStorage;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class ChatMediaGalleryActivity extends AppCompatActivity
        implements ChatMediaGalleryFragment.OnDataChangedListener {
    public static final String PARAM_CHAT_ID = "ChatId";

    private static final String LOG_TAG = "ChatMediaGalleryActivity";
    private XmppServiceConnection m_serviceConnection = null;
    private ChatMediaGalleryFragment m_fragment = null;
    private ArrayAdapter<String> m_spinnerAdapter = null;
    private long m_chatId = -1L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per activity instance and reused by every onResume/onPause pair for binding
        // and unbinding.
        m_serviceConnection = new XmppServiceConnection(this, null);

        setContentView(R.layout.activity_chat_media_gallery_container);

        // Falls back to -1 when the intent carries no chat id, and the value is passed on to the
        // fragment and the count queries unchanged.
        m_chatId = getIntent().getLongExtra(PARAM_CHAT_ID, -1L);
        // Adding a fragment after re-creation would stack a second copy in the container, because
        // the fragment manager has already restored the first one.
        if (savedInstanceState == null) {
            m_fragment = ChatMediaGalleryFragment.newInstance(m_chatId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.containerChatMediaGalleryActivity, m_fragment)
                    .commit();
        } else {
            // The fragment was restored by the fragment manager
            m_fragment = (ChatMediaGalleryFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.containerChatMediaGalleryActivity);
        }

        Toolbar toolbar = findViewById(R.id.toolbarChatMediaGallery);
        setSupportActionBar(toolbar);
        // The up arrow posts android.R.id.home, which onOptionsItemSelected turns into a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppCompatSpinner spinnerMediaTypes = findViewById(R.id.spinnerMediaTypes);
        // The adapter starts empty, and setupSpinnerData fills it once the fragment reports its
        // first finished load.
        m_spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_view);
        m_spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerMediaTypes.setAdapter(m_spinnerAdapter);
        spinnerMediaTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View view,
                                           int position, long id) {
                    DbMessage.ContentType contentType = DbMessage.ContentType.INVALID;
                    // The positions must follow the order of the add calls in setupSpinnerData: 0
                    // image, 1 puzzle, 2 video. Any other position sends INVALID.
                    switch (position) {
                        case 0:
                            contentType = DbMessage.ContentType.IMAGE;
                            break;
                        case 1:
                            contentType = DbMessage.ContentType.PUZZLE;
                            break;
                        case 2:
                            contentType = DbMessage.ContentType.VIDEO;
                            break;
                    }
                    if (m_fragment != null) {
                        m_fragment.reloadMediaGallery(contentType);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataChanged() {
        setupSpinnerData();
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume");
        super.onResume();
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause() {
        Log.v(LOG_TAG, "onPause");
        super.onPause();
        m_serviceConnection.unbindService();
    }

    /**
     * Recounts the three types on every call and replaces the labels. For example, 4 image
     * messages give the first entry the image label followed by " (4)". Clearing and re-adding
     * keeps exactly three entries in the same order, so the position mapping in the spinner
     * listener stays valid.
     */
    private void setupSpinnerData() {
        DbStorage dbStorage = new DbStorage(this);
        int imageCount = dbStorage.getMessageCount(m_chatId, DbMessage.ContentType.IMAGE);
        int puzzleCount = dbStorage.getMessageCount(m_chatId, DbMessage.ContentType.PUZZLE);
        int videoCount = dbStorage.getMessageCount(m_chatId, DbMessage.ContentType.VIDEO);
        m_spinnerAdapter.clear();
        m_spinnerAdapter.add(getResources().getString(R.string.medias_image) + " (" + imageCount + ")");
        m_spinnerAdapter.add(getResources().getString(R.string.medias_puzzle) + " (" + puzzleCount + ")");
        m_spinnerAdapter.add(getResources().getString(R.string.medias_video) + " (" + videoCount + ")");
    }
}
