/*
 * Wraps one broadcast receiver. register() subscribes it to USB_STATE broadcasts, and each
 * broadcast hands its connected extra to whichever callback is set at that moment.
 */
package com.rensarix.nativereflect.inf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens to the system's USB state broadcasts and tells the callback whether a USB cable is
 * connected.
 */
public class UsbStateChangeManager {
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    private static final String USB_CONNECTED = "connected";

    private Context context;
    private UsbCallback callback;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before setCallback are dropped. The callback is read on each
            // broadcast, so it can be replaced at any time.
            if (ACTION_USB_STATE.equals(intent.getAction()) && callback != null) {
                // A broadcast without the connected extra reports false.
                callback.onUsbConnect(intent.getBooleanExtra(USB_CONNECTED, false));
            }
        }
    };

    public UsbStateChangeManager(Context context) {
        this.context = context;
    }

    public void setCallback(UsbCallback callback) {
        this.callback = callback;
    }

    /**
     * Nothing is heard until this is called. Without a handler argument, onReceive runs on the
     * main thread.
     */
    public void register() {
        context.registerReceiver(receiver, new IntentFilter(ACTION_USB_STATE));
    }
}
