/*
 * Checks that plain-text test messages, each carrying an integer count, arrive with no gap, and
 * logs an error and vibrates the device for one second on a gap, on non-numeric text or on a
 * message that is not plain text. handleMessage keeps the last accepted number in
 * m_testNumberPrevious across calls, so one instance must see the messages in arrival order.
 */
package ch.elletia.ajoy.test;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import ch.elletia.ajoy.msgdata.MsgData;
import ch.elletia.ajoy.msgdata.MsgDataFactory;
import ch.elletia.ajoy.msgdata.MsgDataPlain;
import ch.elletia.ajoy.storage.DbMessage;
import ch.elletia.ajoy.xmpp.XMPPMessage;

public class TestReceive
{
    private static final String LOG_TAG = TestReceive.class.getSimpleName();

    private final Context m_context;

    /**
     * Last number received; 0 until the first test message, and the baseline the next number must
     * exceed by exactly one.
     */
    private int m_testNumberPrevious;

    public TestReceive(final Context context)
    {
        m_context = context;
        m_testNumberPrevious = 0;
    }

    /**
     * Checks that received test messages arrive in consecutive order
     */
    public void handleMessage(final XMPPMessage xmppMessage)
    {
        MsgData msgData = MsgDataFactory.createMsgDataFromXmppMessage(xmppMessage);

        if (msgData.getContentType() == DbMessage.ContentType.PLAIN)
        {
            final MsgDataPlain msgDataPlain = (MsgDataPlain) msgData;
            Log.i(LOG_TAG, "Received test message: " + msgDataPlain.getText());

            try
            {
                final int testNumber = Integer.parseInt(msgDataPlain.getText());

                // Numbers of 1 or less are taken without a check and start a new sequence, so a
                // restarted sender's 1 after 7 raises no error, while 5 after 3 does because 4 was
                // expected.
                if (testNumber > 1)
                {
                    if ((m_testNumberPrevious + 1) != testNumber)
                    {
                        Log.e(LOG_TAG, "Test Receive Error: " + (m_testNumberPrevious + 1) + " expected, " +
                                testNumber + " received - message lost?");
                        signalError();
                    }
                }
                // Stored even after a mismatch, so one lost message raises one error and the count
                // then continues from the number received.
                m_testNumberPrevious = testNumber;
            }
            catch (Exception ex)
            {
                // Reached when parseInt rejects the text, for example a word; the previous number
                // is kept.
                Log.e(LOG_TAG, "Test Receive Error: " + (m_testNumberPrevious + 1) + " expected, not a test message received");
                signalError();
            }
        }
        else
        {
            Log.e(LOG_TAG, "Test Receive Error: " + (m_testNumberPrevious + 1) + " expected, not a plain text message received");
            signalError();
        }
    }

    private void signalError()
    {
        Vibrator vibrator = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);
    }
}
