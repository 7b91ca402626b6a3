/*
 * Single-method callback that receives the GATT connection and status when a device passes
 * verification.
 */
package com.rensarix.nativereflect.inf;

import android.bluetooth.BluetoothGatt;

public interface IDeviceVerifyCallback {
    void onSuccess(BluetoothGatt gatt, int status);
}
