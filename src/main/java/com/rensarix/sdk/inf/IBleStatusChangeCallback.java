/*
 * Callback taking an int status and a BluetoothDevice's connection-state changes.
 */
package com.rensarix.sdk.inf;

import android.bluetooth.BluetoothDevice;

public interface IBleStatusChangeCallback {
    void statucchange(int status);
    void deviceconnectChange(boolean status, BluetoothDevice device);
}
