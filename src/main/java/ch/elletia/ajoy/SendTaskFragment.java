package ch.elletia.ajoy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.xmpp.service.XmppService;
import ch.elletia.ajoy.xmpp.service.XmppServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Retained fragment, so sends survive activity recreation. Tasks use THREAD_POOL_EXECUTOR, so they
 * may run in parallel and finish in any order.
 */
public class SendTaskFragment extends Fragment {

    private SendTaskCallbacks m_callbacks;

    // listener for activity
    public interface SendTaskCallbacks {
        void onMessageSent(XmppService.SendResult sendResult, DbMessage dbMessage, MsgData msgData);
    }

    /**
     * Each task reads m_callbacks when it ends, so the result goes to the host attached then. If
     * none is attached, the result is dropped.
     */
    public void sendChatState(XmppServiceConnection xmppServiceConnection, boolean composing, String partnerOverride) {
        new SendTask(this, xmppServiceConnection, composing, partnerOverride).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void sendMessage(XmppServiceConnection xmppServiceConnection, MsgData msgData,
                            long chatId) {
        // Sends new content from msgData. The DbMessage overload resends a stored message instead,
        // with msgData null.
        new SendTask(this, xmppServiceConnection, null, msgData, chatId, null).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void sendMessage(XmppServiceConnection xmppServiceConnection, MsgData msgData,
                            long chatId, String partnerOverride) {
        new SendTask(this, xmppServiceConnection, null, msgData, chatId, partnerOverride).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void sendMessage(XmppServiceConnection xmppServiceConnection, DbMessage dbMessage,
                            long chatId) {
        new SendTask(this, xmppServiceConnection, dbMessage, null, chatId, null).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SendTaskCallbacks, or this cast throws
        // ClassCastException.
        m_callbacks = (SendTaskCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_callbacks = null;
    }

    private static final class SendTask extends AsyncTask<Void, Void, XmppService.SendResult> {

        private final WeakReference<SendTaskFragment> m_refFragment;
        private final XmppServiceConnection m_connection;
        private final DbMessage m_dbMessage;
        private final MsgData m_msgData;
        private final long m_chatId;
        private final String m_user;
        /**
         * Boxed on purpose. Non-null marks a chat-state task and null marks a message send, which
         * doInBackground and onPostExecute branch on.
         */
        private final Boolean m_composing;

        /**
         * @param fragment             fragment whose host gets the result
         * @param xmppServiceConnection xmpp service connection
         * @param composing            chat state to send
         * @param partnerOverride      user to send to (may be null)
         */
        SendTask(SendTaskFragment fragment, XmppServiceConnection xmppServiceConnection,
                 boolean composing, String partnerOverride) {
            m_refFragment = new WeakReference<>(fragment);
            m_connection = xmppServiceConnection;
            m_dbMessage = null;
            m_msgData = null;
            // A chat state is not tied to a chat, so 0 is only a filler here.
            m_chatId = 0;
            m_user = partnerOverride;
            m_composing = composing;
        }

        /**
         * @param fragment             fragment whose host gets the result
         * @param xmppServiceConnection xmpp service connection
         * @param dbMessage            database message object (may be null)
         * @param msgData              message data object (may be null)
         * @param chatId               chat id
         * @param partnerOverride      user to send to (may be null)
         */
        SendTask(SendTaskFragment fragment, XmppServiceConnection xmppServiceConnection,
                 DbMessage dbMessage, MsgData msgData, long chatId, String partnerOverride) {
            m_refFragment = new WeakReference<>(fragment);
            m_connection = xmppServiceConnection;
            m_dbMessage = dbMessage;
            m_msgData = msgData;
            m_chatId = chatId;
            m_user = partnerOverride;
            m_composing = null;
        }

        @Override
        protected XmppService.SendResult doInBackground(Void... none) {
            if (m_composing != null) {
                return m_connection.sendChatState(m_composing, m_user);
            } else {
                return m_connection.sendMessage(m_dbMessage, m_msgData, m_chatId, m_user);
            }
        }

        @Override
        protected void onPostExecute(XmppService.SendResult sendResult) {
            if ((m_refFragment.get() != null) && (m_refFragment.get().m_callbacks != null)) {
                // Chat-state results are never reported. Only message sends reach onMessageSent,
                // together with the objects they were started with.
                if (m_composing == null) {
                    m_refFragment.get().m_callbacks.onMessageSent(sendResult, m_dbMessage, m_msgData);
                }
            }
        }
    }

}
