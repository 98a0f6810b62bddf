/*
 * Answers two questions about the device's active network: whether it can carry traffic, and
 * whether it should be treated as slow. On API 29 and above, both methods read the active
 * network's transport capabilities. On older versions they use the legacy NetworkInfo type and,
 * for mobile data, the radio technology reported by TelephonyManager. isConnected defaults to
 * false and isConnectionPoor to true, so a caller sees "disconnected" and "poor" when there is no
 * network or the transport is not one of those listed.
 */
package ch.elletia.ajoy.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class ConnectivityHelper
{
    private ConnectivityHelper()
    {
    }

    public static boolean isConnected(final Context context)
    {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
        {
            // API 29 and above take the capabilities path; below that, the deprecated NetworkInfo
            // path decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                final NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                // A null capabilities result ends in false.
                if (networkCapabilities != null)
                {
                    // Only these four transports count as connected; a network with any other
                    // transport returns false.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    {
                        return true;
                    }
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    {
                        return true;
                    }
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    {
                        return true;
                    }
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                    {
                        return true;
                    }
                }
            }
            else
            {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Before API 29, any active network type counts, as long as it reports connected.
                if ((networkInfo != null) && (networkInfo.isConnected()))
                {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isConnectionPoor(final Context context)
    {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                final NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null)
                {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    {
                        // Cellular counts as poor below 400 kbps of estimated upstream bandwidth:
                        // 384 gives true, 1000 gives false.
                        return ((networkCapabilities.getLinkUpstreamBandwidthKbps() >= 400) ? false : true);
                    }
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    {
                        // Wi-Fi, Ethernet and Bluetooth are always treated as good, whatever their
                        // measured bandwidth.
                        return false;
                    }
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    {
                        return false;
                    }
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                    {
                        return false;
                    }
                }
            }
            else
            {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if ((networkInfo != null) && (networkInfo.isConnected()))
                {
                    // Connected Wi-Fi, Ethernet and Bluetooth are good, and mobile depends on the
                    // radio technology. Any other type falls out of the switch and ends in true.
                    switch (networkInfo.getType())
                    {
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_ETHERNET:
                        case ConnectivityManager.TYPE_BLUETOOTH:
                            return false;
                        case ConnectivityManager.TYPE_MOBILE:
                            return isMobileConnectionSlow(context);
                    }
                }
            }
        }
        // Reached when there is no manager, no capabilities, a disconnected network or an unlisted
        // type, and each of these counts as poor.
        return true;
    }

    private static boolean isMobileConnectionSlow(final Context context)
    {
        // Without a telephony service, the mobile link counts as not slow.
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            // UNKNOWN counts as slow too. Any type not listed counts as fast.
            switch (telephonyManager.getNetworkType())
            {
                // The listed codes are second-generation radio technologies, plus UNKNOWN and GSM;
                // LTE or NR, for example, fall through to false.
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return true;
            }
        }
        return false;
    }
}
