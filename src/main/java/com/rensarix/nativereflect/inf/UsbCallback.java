/*
 * Receives USB cable state: true when it is connected.
 */
package com.rensarix.nativereflect.inf;

public interface UsbCallback {
    void onUsbConnect(boolean state);
}
