/*
 * Turns each screen on/off broadcast into a start command for XmppService that carries the new
 * state.
 */
package ch.elletia.ajoy.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.elletia.ajoy.xmpp.service.XmppService;

/**
 * Receives screen on/off (registered by XmppService) and hands the state to the service as the
 * boolean extra "screen_on" of a start command.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any action other than ACTION_SCREEN_ON, including a null action, is reported as screen
        // off.
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());

        Intent serviceIntent = new Intent(context, XmppService.class);
        serviceIntent.putExtra("screen_on", screenOn);
        context.startService(serviceIntent);
    }
}
