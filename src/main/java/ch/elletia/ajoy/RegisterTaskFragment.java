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
        // The task reads m_callbacks when it ends, so the result goes to the host attached then.
        // If none is attached, the result is dropped.
        new RegisterTask(this, user).execute();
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

        private final WeakReference<RegisterTaskFragment> m_refFragment;
        private final String m_user;

        RegisterTask(RegisterTaskFragment fragment, String user) {
            m_refFragment = new WeakReference<>(fragment);
            m_user = user;
        }

        @Override
        protected XMPPRegistration.Result doInBackground(Void... none) {
            return XMPPRegistration.registerUser(m_user);
        }

        @Override
        protected void onPostExecute(XMPPRegistration.Result result) {
            // The result is silently dropped if no activity is attached to the fragment.
            if ((m_refFragment.get() != null) && (m_refFragment.get().m_callbacks != null)) {
                m_refFragment.get().m_callbacks.onUserRegistered(result);
            }
        }
    }

}
