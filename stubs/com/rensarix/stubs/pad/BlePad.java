package com.rensarix.stubs.pad;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.rensarix.sdk.util.HSUUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the BLE pad (the game pad whose keys the app maps to touches), a device for runs
 * under Robolectric, built on its Bluetooth shadows. advertise() turns Bluetooth on and puts the
 * pad in the app's LE scans; bond() makes it a pad the system already knows. When the app
 * connects, the pad serves its GATT table: the touch service HSUUID.s_TOUCH_SERVICE with the
 * handshake characteristic s_CJZC_SERVICE (write, notify) and the key frame characteristic
 * s_TOUCH_DATA_MULTIPLE (notify, with its user description "Keys"), the battery level, and device information with firmware
 * revision and name. Handshake: when the app writes 0xDD the pad answers 0x0E 0x01 (enable
 * touch), and the app then turns the key frame notifications on. A key frame is one or more
 * 7-byte records [keyCode, action, index, x high, x low, y high, y low] (HSBleManager's layout);
 * the pad sends them only once their notifications are on. The pad repeats a held key's hold
 * record (action 1) while the key is held; sendKey sends one record, so whoever holds a key here
 * sends its hold record again and again, as the pad does. Whatever the pad sends reaches the app
 * later on the main looper, as a radio's answers would: tests idle the main looper.
 */
public class BlePad {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private final BluetoothDevice device;
    private final int battery;
    private final String firmware;
    private final String name;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic handshake;
    private BluetoothGattCharacteristic touchData;
    private boolean touchNotify = false;

    /**
     * advertisedName is what scans show ("MUJA" and "MUJA_A" are sent the 0xDD handshake by the
     * app); name is what the device name characteristic reads.
     */
    public BlePad(String advertisedName, String address, int battery, String firmware, String name) {
        this.battery = battery;
        this.firmware = firmware;
        this.name = name;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(advertisedName);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt bluetoothGatt) {
                serve(bluetoothGatt);
            }
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    public void bond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * One key record of a frame.
     */
    public static byte[] record(int keyCode, int action, int index, int x, int y) {
        return new byte[]{(byte) keyCode, (byte) action, (byte) index, (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y};
    }

    /**
     * Sends a frame of one key record.
     */
    public void sendKey(int keyCode, int action, int index, int x, int y) {
        sendFrame(record(keyCode, action, index, x, y));
    }

    public void sendFrame(final byte[] frame) {
        radio.post(new Runnable() {
            @Override
            public void run() {
                if (touchNotify) {
                    notifyApp(touchData, frame);
                }
            }
        });
    }

    /**
     * The link drops with status (8: the link timed out), as when the pad goes out of range.
     */
    public void drop(final int status) {
        radio.post(new Runnable() {
            @Override
            public void run() {
                appCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        appCallback.onCharacteristicChanged(gatt, characteristic, value);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void serve(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
        touchNotify = false;
        final ShadowBluetoothGatt shadowGatt = shadowOf(bluetoothGatt);
        BluetoothGattService touch = new BluetoothGattService(HSUUID.s_TOUCH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        handshake = characteristic(touch, HSUUID.s_CJZC_SERVICE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        touchData = characteristic(touch, HSUUID.s_TOUCH_DATA_MULTIPLE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
        description.setValue("Keys".getBytes());
        touchData.addDescriptor(description);
        BluetoothGattService batteryService = new BluetoothGattService(HSUUID.s_Battery_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(batteryService, HSUUID.s_Battery_Level, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) battery});
        BluetoothGattService info = new BluetoothGattService(HSUUID.s_Device_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(info, HSUUID.s_Device_Firmware_version, BluetoothGattCharacteristic.PROPERTY_READ, firmware.getBytes());
        characteristic(info, HSUUID.s_Device_Name, BluetoothGattCharacteristic.PROPERTY_READ, name.getBytes());
        shadowGatt.addDiscoverableService(touch);
        shadowGatt.addDiscoverableService(batteryService);
        shadowGatt.addDiscoverableService(info);
        shadowGatt.allowCharacteristicNotification(handshake);
        shadowGatt.allowCharacteristicNotification(touchData);
        appCallback = shadowGatt.getGattCallback();
        // The pad sees the app's writes on their way to the app's callback.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                appCallback.onCharacteristicRead(g, characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] value = characteristic.getValue();
                if (characteristic == handshake && value != null && value.length > 0 && value[0] == (byte) 0xDD) {
                    radio.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyApp(handshake, new byte[]{0x0E, 0x01});
                        }
                    });
                }
                appCallback.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getCharacteristic() == touchData && CCC.equals(descriptor.getUuid())) {
                    touchNotify = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                appCallback.onDescriptorWrite(g, descriptor, status);
            }
        });
        radio.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }
}
