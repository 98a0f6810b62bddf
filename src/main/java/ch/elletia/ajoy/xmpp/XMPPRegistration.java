/*
 * Registers accounts on the XMPP server through a separate connection for each call. registerUser
 * connects without sending presence, creates the account with the password from
 * getPasswordForUser, and maps every outcome to a Result. The password depends only on the user
 * name, so any phone can compute it for the same user. Once the connection is up, it is closed
 * again in every case.
 */
package ch.elletia.ajoy.xmpp;

import android.util.Log;

import ch.elletia.ajoy.xmpp.service.XmppService;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.SHA1;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Creates XMPP accounts by in-band registration, for the own user and for invited buddies.
 * The password of an account follows from its user name, so a buddy registered by someone else
 * can later log in from his own phone.
 */
public class XMPPRegistration
{
    private static final String LOG_TAG = XMPPRegistration.class.getSimpleName();

    // Mixed into the password of every account
    private static final String PASSWORD_SUFFIX = "@aJoy";

    /**
     * INFO_USER_EXISTS means the server reported the name as taken, not that registration broke.
     */
    public enum Result
    {
        SUCCESS,
        INFO_USER_EXISTS,
        ERROR_TOO_QUICKLY,
        ERROR_SERVER_TIMEOUT,
        ERROR_FAILED
    }

    /**
     * Password of the account of a user (hex SHA-1 of user name and app constant)
     *
     * @param user  User name (phone number without '+')
     * @return      Password
     */
    public static String getPasswordForUser(String user)
    {
        // Deterministic: the same user name always yields the same 40-character lower-case hex
        // string.
        return SHA1.hex(user + PASSWORD_SUFFIX);
    }

    /**
     * Register user on the XMPP server, on a connection of its own. Blocks, so never call it from
     * the main thread.
     *
     * @param user  User name (phone number without '+')
     * @return      Registration result
     */
    public static Result registerUser(String user)
    {
        XMPPTCPConnection connection = null;
        try
        {
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
            builder.setKeystoreType(null);                      // System default is used
            builder.setXmppDomain(XmppService.XMPP_DOMAIN);
            builder.setHost(XmppService.XMPP_SERVER);
            builder.setPort(XmppService.XMPP_PORT);
            // No presence is sent, because this connection only creates an account and never logs
            // in.
            builder.setSendPresence(false);

            connection = new XMPPTCPConnection(builder.build());
            connection.connect();

            // Localpart.from throws XmppStringprepException for a user name that is not valid as a
            // JID localpart; that case is handled below.
            AccountManager.getInstance(connection).createAccount(Localpart.from(user), getPasswordForUser(user));

            Log.i(LOG_TAG, "User " + user + " registered");
            return Result.SUCCESS;
        }
        catch (XMPPException.XMPPErrorException e)
        {
            // Maps the server's refusal. conflict means the name is taken, and resource_constraint
            // means the server limits how often accounts may be created. Any other condition is a
            // plain failure.
            XMPPError.Condition condition = e.getXMPPError().getCondition();
            Log.i(LOG_TAG, "Registration of " + user + " refused: " + condition);

            if (condition == XMPPError.Condition.conflict)
                return Result.INFO_USER_EXISTS;

            if (condition == XMPPError.Condition.resource_constraint)
                return Result.ERROR_TOO_QUICKLY;

            return Result.ERROR_FAILED;
        }
        catch (XmppStringprepException e)
        {
            Log.e(LOG_TAG, "Registration of " + user + " failed, invalid user name: " + e.getMessage());
            return Result.ERROR_FAILED;
        }
        catch (SmackException.NoResponseException | SmackException.ConnectionException |
               SmackException.NotConnectedException | IOException e)
        {
            // Network-level failures map to ERROR_SERVER_TIMEOUT, so callers can tell an
            // unreachable server apart from a refusal.
            Log.e(LOG_TAG, "Registration of " + user + " failed, no server: " + e.getMessage());
            return Result.ERROR_SERVER_TIMEOUT;
        }
        catch (Exception e)
        {
            // Any other exception, such as an InterruptedException from connect, ends as
            // ERROR_FAILED instead of reaching the caller.
            Log.e(LOG_TAG, "Registration of " + user + " failed: " + e.getMessage());
            return Result.ERROR_FAILED;
        }
        finally
        {
            // A connection that never came up is not closed, which would wait for the server
            if (connection != null && connection.isConnected())
                connection.disconnect();
        }
    }
}
