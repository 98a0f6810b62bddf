package ch.elletia.ajoy;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ch.elletia.ajoy.xmpp.XMPPRegistration;

import java.lang.ref.WeakReference;

/**
 * Retained fragment, so a running registration survives activity recreation. The host is re-bound
 * through onAttach.
 */
public class RegisterTaskFragment extends Fragment {

    private RegisterTaskCallbacks m_callbacks;

    // listener for activity
    interface RegisterTaskCallbacks {
        void onUserRegistered(XMPPRegistration.Result regResult);
    }

    public void registerUser(String user) {
        // Captures m_callbacks as it is now. If called while detached, the result is dropped.
        new RegisterTask(m_callbacks, user).execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RegisterTaskCallbacks, or this cast throws
        // ClassCastException.
        m_callbacks = (RegisterTaskCallbacks) context;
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

    private static final class RegisterTask extends AsyncTask<Void, Void, XMPPRegistration.Result> {

        private final WeakReference<RegisterTaskCallbacks> m_refCallbacks;
        private final String m_user;

        RegisterTask(RegisterTaskCallbacks callbacks, String user) {
            m_refCallbacks = new WeakReference<>(callbacks);
            m_user = user;
        }

        @Override
        protected XMPPRegistration.Result doInBackground(Void... none) {
            return XMPPRegistration.registerUser(m_user);
        }

        @Override
        protected void onPostExecute(XMPPRegistration.Result result) {
            // The result is silently dropped if the activity that started the task is gone.
            if (m_refCallbacks.get() != null) {
                m_refCallbacks.get().onUserRegistered(result);
            }
        }
    }

}
