/*
 * Wraps the in-process broadcast manager so a screen can register one receiver for several actions
 * and unregister it later.
 */
package com.rensarix.nativereflect.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's in-process broadcasts (battery, firmware and name of the pad).
 */
public class LocalBroadCast {
    private LocalBroadcastManager broadcastManager;

    public LocalBroadCast(Context context) {
        // getInstance hands back the one manager for the whole process, so every wrapper reaches
        // the same receivers.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    /**
     * With no actions the filter matches nothing, so the receiver is registered but never called.
     */
    public void register(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        broadcastManager.registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver) {
        broadcastManager.unregisterReceiver(receiver);
    }
}
