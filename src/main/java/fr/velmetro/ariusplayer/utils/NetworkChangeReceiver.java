/*
 * Turns connectivity and screen broadcasts into one French status line each, logged at LOG level
 * under the receiver's name to both logcat and the log file.
 */
package fr.velmetro.ariusplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Logs connectivity changes and the screen going on or off.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message;
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null active network counts as disconnected; when connected, the type name is
            // appended in parentheses.
            message = info != null && info.isConnected() ? "Réseau connecté (" + info.getTypeName() + ")" : "Réseau déconnecté";
        } else {
            // Every non-connectivity action except ACTION_SCREEN_ON yields "Écran éteint".
            message = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? "Écran allumé" : "Écran éteint";
        }
        Log.i("NetworkChangeReceiver", message)
                .toLogcat()
                .toLogFile();
    }
}
