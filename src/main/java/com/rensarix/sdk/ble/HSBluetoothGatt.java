/*
 * Runs a handshake with a touch device over GATT callbacks and records how far it got in MODE,
 * which getDeviceMODE exposes. On connect, services are discovered, or cached ones are reused, and
 * notifications are enabled on the s_CJZC_SERVICE characteristic of the touch service. When that
 * descriptor write completes on a device named MUJA or MUJA_A, the byte 0xDD is written to the
 * same characteristic. Notification replies on it then either set MODE to 1 or enable
 * notifications on s_TOUCH_DATA_MULTIPLE, whose successful descriptor write sets MODE to 2.
 * Subclasses override the empty protected hooks to observe connection and failure events.
 */
package com.rensarix.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.rensarix.sdk.util.HSUUID;

import java.util.List;
import java.util.UUID;

class HSBluetoothGatt extends BluetoothGattCallback {
    private static String TAG = "com.rensarix.sdk.ble.HSBluetoothGatt";

    public int getDeviceMODE() {
        return MODE;
    }
    /**
     * Starts at 0 and is only ever raised, to 1 by onTouchPad or to 2 by onActiveMode; nothing
     * here resets it on disconnect.
     */
    private int MODE = 0;

    private boolean enableTouch = false;

    /**
     * The Client Characteristic Configuration descriptor, 0x2902 placed on the Bluetooth base
     * UUID; writing it is what makes the remote side actually send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public HSBluetoothGatt() {
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Transitions reported with a non-success status are ignored, but for a drop (such as a
        // link timeout), which still reaches the subclass and close.
        if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
            switch (newState) {
                case BluetoothGatt.STATE_DISCONNECTED:
                    onDeviceDisConnected(gatt, newState);
                    // After close the BluetoothGatt object cannot be reused, so any reconnection
                    // needs a new one.
                    if (gatt != null) {
                        gatt.close();
                    }
                    break;
                case BluetoothGatt.STATE_CONNECTED:
                    onDeviceConnected(gatt, newState);
                    // If the stack already holds services for this gatt, discovery is skipped and
                    // onServicesDiscovered is called directly; status here is always GATT_SUCCESS,
                    // because a connect with another status never reaches this case.
                    if (gatt != null && ((gatt.getServices() == null) || (gatt.getServices().size() == 0))) {
                        gatt.discoverServices();
                    } else if (gatt != null && gatt.getServices().size() > 0) {
                        onServicesDiscovered(gatt, status);
                    }
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                // Only notifies the hook; close happens when the later STATE_DISCONNECTED arrives.
                case BluetoothProfile.STATE_DISCONNECTING:
                    onDeviceDisConnected(gatt, newState);
                    break;
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A gatt without the touch service gets no further step and no failure callback, so MODE
        // stays at 0.
        if (gatt != null) {
            BluetoothGattService touchService = gatt.getService(HSUUID.s_TOUCH_SERVICE);
            if (touchService != null) {
                // The outcome of this descriptor write arrives in onDescriptorWrite, which
                // continues the handshake.
                setCharacteristicNotification(gatt, touchService, HSUUID.s_CJZC_SERVICE, true);
            }
        } else {
            onDeviceVerifyFailed();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications from every other characteristic are ignored.
        if (characteristic.getUuid().equals(HSUUID.s_CJZC_SERVICE)) {
            if(gatt!=null){
                byte[] data = characteristic.getValue();
                if (data.length > 0) {
                    // Two reply formats are accepted: a 0x0E prefix followed by a code, or a
                    // single code byte. For example {0x0E, 0x01} and {0xDD} both enable
                    // multi-touch notifications, while {0x0E, 0x06} and {0xBD} set MODE to 1; an
                    // empty value does nothing.
                    if (data[0] == (byte)0x0E) {
                        if (data.length > 1 && 0x01 == data[1]) {
                            setActiveModeTouchEnable(gatt);
                        }
                        if (data.length > 1 && 0x06 == data[1]) {
                            onTouchPad();
                        }
                    } else {
                        // These are the same byte values that setActiveDevice and setTouchPad
                        // write to this characteristic.
                        if ((byte)0xDD == data[0]) {
                            setActiveModeTouchEnable(gatt);
                        }
                        if ((byte)0xBD == data[0]) {
                            onTouchPad();
                        }
                    }
                }
            }else{
                onDeviceVerifyFailed();

            }

        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (descriptor != null && gatt != null) {
            // Notifications on s_TOUCH_DATA_MULTIPLE are only enabled by setActiveModeTouchEnable,
            // so this write completing successfully moves MODE to 2.
            if (HSUUID.s_TOUCH_DATA_MULTIPLE.equals(descriptor.getCharacteristic().getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onActiveMode();
                }
            }else if(HSUUID.s_CJZC_SERVICE.equals(descriptor.getCharacteristic().getUuid())){
                // Only these two device names trigger the 0xDD write; for any other name the
                // handshake stops here unless the device sends a notification on its own. A null
                // name matches neither.
                if("MUJA".equals(gatt.getDevice().getName())){
                        setActiveDevice(gatt);
                }
                if("MUJA_A".equals(gatt.getDevice().getName())){
                    setActiveDevice(gatt);
                }
            }

        }
    }

    /**
     * Writes the single byte 0xDD; completion reaches onCharacteristicWrite, which does nothing,
     * so progress is only seen through the notification handled in onCharacteristicChanged.
     */
    public void setActiveDevice(BluetoothGatt gatt) {
        if (gatt != null) {
            BluetoothGattService touchService = gatt.getService(HSUUID.s_TOUCH_SERVICE);
            if (touchService != null) {
                BluetoothGattCharacteristic touchCharacteristic = touchService.getCharacteristic(HSUUID.s_CJZC_SERVICE);
                if (touchCharacteristic != null) {
                    byte [] data= {(byte)0xDD};
                    touchCharacteristic.setValue(data);
                }

                gatt.writeCharacteristic(touchCharacteristic);
            }
        }
    }

    /**
     * Writes the single byte 0xBD; gatt is dereferenced without a check, so callers must pass a
     * non-null one.
     */
    public void setTouchPad(BluetoothGatt gatt) {


        BluetoothGattService touchService = gatt.getService(HSUUID.s_TOUCH_SERVICE);

        if (touchService != null) {
            BluetoothGattCharacteristic touchCharacteristic = touchService.getCharacteristic(HSUUID.s_CJZC_SERVICE);
            if (touchCharacteristic != null) {
                byte [] data= {(byte)0xBD};
                touchCharacteristic.setValue(data);


            }

            gatt.writeCharacteristic(touchCharacteristic);

        }

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    protected void onDeviceDisConnected(BluetoothGatt gatt, int newState) {
    }

    protected void onDeviceConnected(BluetoothGatt gatt, int newState) {

    }

    protected void onDeviceVerifySuccess(BluetoothGatt gatt, int status) {
    }

    protected void onDeviceVerifyFailed() {
    }


    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }


    /**
     * Public, so a subclass can override it to react to the touch-pad reply, but then MODE is only
     * set if it calls super.
     */
    public void onTouchPad() {
        MODE = 1;
    }

    public void onActiveMode() {
        MODE = 2;
    }


    /**
     * gatt must be non-null. A missing touch service returns silently, while a failure to enable
     * notifications on s_TOUCH_DATA_MULTIPLE is reported through onDeviceVerifyFailed.
     */
    public void setActiveModeTouchEnable(BluetoothGatt gatt) {
        BluetoothGattService touchService = gatt.getService(HSUUID.s_TOUCH_SERVICE);
        if (touchService != null) {
            if (!setCharacteristicNotification(gatt, touchService, HSUUID.s_TOUCH_DATA_MULTIPLE, true)) {
                onDeviceVerifyFailed();
            }
        }
    }

    /**
     * Returns false when gatt or the service is null or the characteristic is absent. The
     * characteristic's client configuration descriptor (0x2902) is set to ENABLE_NOTIFICATION_VALUE;
     * its other descriptors are left alone, and one write is pending at a time.
     */
    public final boolean setCharacteristicNotification(BluetoothGatt bluetoothGatt, BluetoothGattService touchService, UUID characteristicUUID, boolean enable) {
        boolean isSuccess = false;
        if (bluetoothGatt != null && touchService != null && touchService.getCharacteristic(characteristicUUID) != null) {
            BluetoothGattCharacteristic characteristic = touchService.getCharacteristic(characteristicUUID);
            // Counts as success unless a descriptor write fails
            isSuccess = true;
            if (bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                if (descriptors != null && descriptors.size() > 0) {
                    for (BluetoothGattDescriptor descriptor : descriptors) {
                        if (!CLIENT_CONFIG.equals(descriptor.getUuid())) {
                            continue;
                        }
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean isWrite = bluetoothGatt.writeDescriptor(descriptor);
                        // The non-short-circuit & keeps the loop writing every matching
                        // descriptor. With a single 0x2902 descriptor, the result equals that one
                        // writeDescriptor return.
                        isSuccess = isSuccess & isWrite;
                    }
                }

            }
        }
        return isSuccess;
    }

}
