/*
 * Registers this device for push delivery: it fetches the Firebase messaging token, then on a
 * background task subscribes it with the backend under the user name stored in preferences, first
 * unsubscribing a different previous token. Only after a successful subscribe is the token saved
 * in its own preferences file, a backup requested and a done flag set in the default preferences.
 * On devices whose build fingerprint marks them as emulators, the Play services check and the
 * subscription are skipped, and both checks report success.
 */
package ch.elletia.ajoy.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import ch.elletia.ajoy.DataBackupAgent;
import ch.elletia.ajoy.http.PushSubscription;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

public class FcmHelper
{
    /**
     * Separate private preferences file holding only the last subscribed registration ID.
     */
    private static final String FCM_PREFS_FILE = "gcm_preferences";
    private static final String LOG_TAG = FcmHelper.class.getSimpleName();

    /**
     * Request code passed to the Play services error dialog so its activity result can be told
     * apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;



    public static boolean checkPlayServices(Activity activity)
    {
        if (isEmulator())
        {
            return true;
        }

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // A user-resolvable problem shows the resolution dialog; any other failure logs and
        // finishes the activity. Both paths return false.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.e(LOG_TAG, "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }


    public static void subscribePushInBackground(Context context)
    {
        if (isEmulator())
        {
            return;
        }

        // The token arrives asynchronously; the backend calls then run on an AsyncTask so they
        // stay off the main thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
        {
            if (!task.isSuccessful() || (task.getResult() == null))
            {
                Log.e(LOG_TAG, "Get Firebase token failed", task.getException());
                return;
            }

            String token = task.getResult();
            Log.i(LOG_TAG, "Subscribe push with new token");

            SubscribePushBackgroundTask pushTask = new SubscribePushBackgroundTask(context, token);
            pushTask.execute(null, null, null);
        });
    }

    public static boolean isPushSubscriptionDone(Context context)
    {
        if (isEmulator())
        {
            return true;
        }

        // The flag is written only by storePushSubscriptionDone after a successful backend
        // subscribe, so it stays false until then.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (sharedPreferences.getBoolean("push_subscription_done", false));
    }

    private static void storePushSubscriptionDone(Context context)
    {
        Log.i(LOG_TAG, "Store push subscription success");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("push_subscription_done", true);
        editor.apply();
    }



    private static void storeRegistrationId(Context context, String strRegId)
    {
        Log.i(LOG_TAG, "Store push registration ID");

        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                FCM_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("gcm_registration_id", strRegId);
        editor.apply();

        // Trigger FCM registration ID backup
        DataBackupAgent.triggerBackup(context);
    }



    /**
     * Returns false without any network call when jabber_user_name is empty. With a stored ID that
     * differs from strRegId, the old one is unsubscribed first, and a failed unsubscribe also
     * skips the subscribe; an equal or missing stored ID goes straight to subscribe.
     */
    private static boolean sendRegistrationIdToBackend(Context context, String strRegId)
    {
        boolean bSuccess = false;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strJabberUserName = sharedPrefs.getString("jabber_user_name", "");

        if (!strJabberUserName.isEmpty())
        {
            SharedPreferences prefs = context.getSharedPreferences(FCM_PREFS_FILE, Context.MODE_PRIVATE);
            String strPrevRegId = prefs.getString("gcm_registration_id", "");

            if (!strPrevRegId.isEmpty())
            {
                if (!strPrevRegId.equals(strRegId))
                {
                    Log.i(LOG_TAG, "Un-subscribing push...");
                    bSuccess = PushSubscription.unsubscribe(strJabberUserName, strPrevRegId);
                }
                else
                {
                    Log.i(LOG_TAG, "Registration ID did not change");
                    bSuccess = true;
                }
            }
            else
            {
                bSuccess = true;
            }

            if (bSuccess)
            {
                Log.i(LOG_TAG, "Subscribing push...");
                bSuccess = PushSubscription.subscribe(strJabberUserName, strRegId);
            }
        }

        return bSuccess;
    }


    private static boolean isEmulator()
    {
        // Treats a fingerprint containing vbox or generic as an emulator.
        return (   (Build.FINGERPRINT != null)
                && ((Build.FINGERPRINT.contains("vbox")) || (Build.FINGERPRINT.contains("generic"))));
    }



    private static final class SubscribePushBackgroundTask extends AsyncTask<Void, Void, Integer>
    {
        private final WeakReference<Context> m_refContext;
        private final String m_token;


        SubscribePushBackgroundTask(Context context, String token)
        {
            m_refContext = new WeakReference<>(context);
            m_token = token;
        }


        @Override
        protected Integer doInBackground(Void... voids)
        {
            // The context may have been collected since the token callback; then nothing is sent
            // and 0 is returned.
            final Context context = m_refContext.get();
            if (null == context)
            {
                return 0;
            }

            boolean bPushSubscribeOk = sendRegistrationIdToBackend(context, m_token);
            // Stored only on success, so a failed attempt leaves the previous ID in place to be
            // unsubscribed next time.
            if (bPushSubscribeOk)
            {
                storeRegistrationId(context, m_token);
                storePushSubscriptionDone(context);
            }

            return bPushSubscribeOk ? 1 : 0;
        }
    }
}
