/*
 * Hosts the send status list for one message. It reads the message id from the launching intent
 * and exposes it through getMessageId, which the contained fragment uses to filter its query; the
 * XMPP service stays bound while the screen is resumed.
 */
package ch.elletia.ajoy.group;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

public class SendStatusActivity extends AppCompatActivity
{
    // Log tag
    private static final String LOG_TAG = SendStatusActivity.class.getSimpleName();

    /**
     * Intent extra key under which callers pass the id of the message as a long.
     */
    public static final String PARAM_MESSAGE_ID  = "MessageId";

    private XmppServiceConnection m_serviceConnection;

    private long m_messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_serviceConnection = new XmppServiceConnection(this, null);
        // The id is -1 when the caller omits the extra.
        m_messageId = getIntent().getLongExtra(PARAM_MESSAGE_ID, -1);

        setContentView(R.layout.activity_send_status_container);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.group_send_status_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume");

        super.onResume();
        m_serviceConnection.bindService();
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause");

        super.onPause();
        m_serviceConnection.unbindService();
    }

    /**
     * SendStatusFragment reads this when it builds its loader, so it holds the intent value only
     * after onCreate has run.
     */
    public long getMessageId()
    {
        return m_messageId;
    }
}
