/*
 * Runs message downloads on background threads from a fragment that is kept across activity
 * recreation. downloadMessage wraps the connection and message in a DownloadTask, which calls the
 * connection's downloadMessage off the main thread.
 */
package ch.elletia.ajoy;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

/**
 * "Headless" fragment that keeps running (when the activity is destroyed).
 *
 */
public class DownloadTaskFragment extends Fragment {

    private static final class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private final DbMessage m_dbMessage;
        private final XmppServiceConnection m_connection;

        DownloadTask(final XmppServiceConnection connection, final DbMessage dbMessage) {
            this.m_connection = connection;
            this.m_dbMessage = dbMessage;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            return m_connection.downloadMessage(m_dbMessage);
        }
    }

    public void downloadMessage(final XmppServiceConnection connection, final DbMessage dbMessage) {
        // The thread pool executor lets several downloads run at once instead of queuing on the
        // serial default executor.
        new DownloadTask(connection, dbMessage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance when the activity is recreated, for example on a
        // configuration change.
        setRetainInstance(true);
    }
}
