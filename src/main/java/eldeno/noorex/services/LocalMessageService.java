/*
 * Static helpers around the application instance's LocalBroadcastManager, for in-process
 * broadcasts whose filters match on a MessageServiceAction name.
 */
package eldeno.noorex.services;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import eldeno.noorex.AndroidApplication;

public final class LocalMessageService {

    public static void sendBroadCast(Intent intent) {
        try{
            // A NullPointerException while sending is caught and ignored, so the caller carries on
            // with the broadcast undelivered.
            getLocalBroadcastManager().sendBroadcast(intent);
        } catch (NullPointerException e) {

        }

    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(AndroidApplication.getInstance());
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        getLocalBroadcastManager().unregisterReceiver(receiver);
    }

    public static void registerReceiver(BroadcastReceiver receiver, MessageServiceAction action) {
        // The filter's action is the enum name, so a sender must set the action to, for example,
        // "ACTIVITY" to reach this receiver.
        getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter(action.name()));
    }
}
