/*
 * Forwards connectivity-change broadcasts to AudioStreamService; other actions are ignored.
 */
package com.Renrivo.android.slitte.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.service.AudioStreamService;

public class NetworkStateChangedBroadcastReceiver extends BroadcastReceiver {
    public NetworkStateChangedBroadcastReceiver() {
        Logger.enter();
    }

    @Override public void onReceive(Context _context, Intent _intent) {
        Logger.enter();

        if (_intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The copy keeps the broadcast's action and extras, so the service sees the same
            // connectivity action; setClass then targets the service explicitly, which
            // startService needs to reach it.
            Intent intent = new Intent(_intent);
            intent.setClass(_context, AudioStreamService.class);
            _context.startService(intent);
        }
    }

}
