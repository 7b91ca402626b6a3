/*
 * Keeps one shared set of device details and relays Bluetooth GATT callbacks. When a delegate has
 * been set through setIhsConnectRecevive, every callback is passed on to it. onCharacteristicRead
 * also parses battery level, firmware version and device name into the shared DeviceInfo and
 * broadcasts each value locally. Each parsed read can start the next read through MyApplication,
 * chaining battery, then firmware, then name, while those values are missing. initDeviceInfo
 * resets the details and broadcasts cleared values.
 */
package com.rensarix.nativereflect.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.text.TextUtils;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.DeviceInfo;
import com.rensarix.nativereflect.utils.ToastUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.inf.IHSConnectRecevive;
import com.rensarix.sdk.util.HSUUID;

public class DeviceConnectReceiveImpl implements IHSConnectRecevive {
    /**
     * Optional receiver; while it is null, only characteristic reads do any work here.
     */
    private IHSConnectRecevive ihsConnectRecevive;

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private DeviceInfo deviceInfo = new DeviceInfo();
    private static DeviceConnectReceiveImpl instance;

    /**
     * Created on the first call and shared after that, so every caller sees the same DeviceInfo.
     */
    public static DeviceConnectReceiveImpl getInstance() {
        if (instance == null) {
            instance = new DeviceConnectReceiveImpl();
        }
        return instance;
    }

    private DeviceConnectReceiveImpl() {

    }

    /**
     * Recreates the holder if it is null and resets it. It then sends battery 0 and empty firmware
     * and name strings on the same three actions the read handler uses, so receivers show cleared
     * values.
     */
    public void initDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        deviceInfo.init();
        Intent battery = new Intent("com.rensarix.battery");
        battery.putExtra("data", 0);
        MyApplication.getApplication().getLocalBroadCast().getBroadcastManager().sendBroadcastSync(battery);
        Intent fwversion = new Intent("com.rensarix.fwversion");
        fwversion.putExtra("data", "");
        MyApplication.getApplication().getLocalBroadCast().getBroadcastManager().sendBroadcastSync(fwversion);
        Intent name = new Intent("com.rensarix.devicename");
        name.putExtra("data", "");
        MyApplication.getApplication().getLocalBroadCast().getBroadcastManager().sendBroadcastSync(name);
    }

    public void setIhsConnectRecevive(IHSConnectRecevive ihsConnectRecevive) {
        this.ihsConnectRecevive = ihsConnectRecevive;
    }

    @Override
    public void onDeviceVerifySuccess(BluetoothGatt gatt, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onDeviceVerifySuccess(gatt, status);
        }
    }

    @Override
    public void onDeviceVerifyFailed() {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onDeviceVerifyFailed();
        }
    }

    @Override
    public void onTouchPad() {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onTouchPad();
        }
    }

    @Override
    public void onActiveMode() {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onActiveMode();
        }
    }

    @Override
    public void onDeviceConnected(BluetoothGatt gatt, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onDeviceConnected(gatt, status);
        }
    }


    @Override
    public void onDeviceDisConnected(BluetoothGatt gatt, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onDeviceDisConnected(gatt, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onCharacteristicRead(gatt, characteristic, status);
        }
        // Only the first byte is used, as a signed Java byte, so values 0 to 127 come out as read
        // and higher bytes become negative. A null or empty value leaves battery at 0 and does not
        // change the stored level.
        if (characteristic.getUuid().equals(HSUUID.s_Battery_Level)) {
            int battery = 0;
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                battery = value[0];
                deviceInfo.setBatteryLevel(battery);
            }
            {
                if (MyApplication.getApplication() != null) {
                    Intent intent = new Intent("com.rensarix.battery");
                    intent.putExtra("data", battery);
                    // Any level of 10 or less, including the 0 of an empty read, flags low power
                    // and shows a toast; a first byte of 8 sends data 8 with devicelowpower true.
                    if (battery <= 10) {
                        intent.putExtra("devicelowpower", true);
                        ToastUtils.toast(MyApplication.getApplication(), MyApplication.getApplication().getString(R.string.low_power_tips));
                    } else {
                        intent.putExtra("devicelowpower", false);
                    }
                    MyApplication.getApplication().getLocalBroadCast().getBroadcastManager().sendBroadcastSync(intent);
                }

            }


            // Drives the read chain: a stored level of 0 reads the battery again, so a device
            // reporting 0 is re-read on each such callback. Otherwise, an empty firmware version
            // starts the firmware read, and that read's handler below goes on to the name.
            if (deviceInfo.getBatteryLevel() == 0) {
                MyApplication.getApplication().readCharacteristic(HSUUID.s_Battery_Service, HSUUID.s_Battery_Level);

            } else if (TextUtils.isEmpty(deviceInfo.getFirmwareVersion())) {
                MyApplication.getApplication().readCharacteristic(HSUUID.s_Device_Service, HSUUID.s_Device_Firmware_version);
            }

        }

        if (characteristic.getUuid().equals(HSUUID.s_Device_Firmware_version)) {
            byte[] data = characteristic.getValue();
            // A null value stops handling here, so this callback starts no name read.
            if (data == null) {
                return;
            }

            StringBuilder builder = new StringBuilder();
            // Each byte is turned into text by Utils.backchar and appended in order, and the
            // result is stored as the firmware version.
            for (int i = 0; i < data.length; i++) {
                builder.append(Utils.backchar(data[i]));
            }
            String fw = builder.toString();
            deviceInfo.setFirmwareVersion(fw);
            // The UI service is told about the new version before the broadcast goes out.
            MyApplication.getApplication().getLinuxServiceManager().notifyUi();
            if (MyApplication.getApplication() != null) {
                Intent intent = new Intent("com.rensarix.fwversion");
                intent.putExtra("data", fw);
                MyApplication.getApplication().getLocalBroadCast().getBroadcastManager().sendBroadcastSync(intent);
            }
            // The name is read only while it is still empty, which ends the chain once all three
            // values are known.
            if (TextUtils.isEmpty(deviceInfo.getDeviceName())) {
                MyApplication.getApplication().readCharacteristic(HSUUID.s_Device_Service, HSUUID.s_Device_Name);
            }
        }

        if (characteristic.getUuid().equals(HSUUID.s_Device_Name)) {
            byte[] value = characteristic.getValue();
            // A null value (a failed read) ends handling, as for the firmware.
            if (value == null) {
                return;
            }
            // Bytes are decoded with the platform default charset, which is UTF-8 on Android, and
            // nothing is trimmed.
            String deviceName = new String(value);
            deviceInfo.setDeviceName(deviceName);

            {
                if (MyApplication.getApplication() != null) {
                    Intent intent = new Intent("com.rensarix.devicename");
                    intent.putExtra("data", deviceName);
                    MyApplication.getApplication().getLocalBroadCast().getBroadcastManager().sendBroadcastSync(intent);
                }
            }
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onDescriptorRead(gatt, descriptor, status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onMtuChanged(gatt, mtu, status);
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onPhyRead(gatt, txPhy, rxPhy, status);
        }
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (ihsConnectRecevive != null) {
            ihsConnectRecevive.onReliableWriteCompleted(gatt, status);
        }
    }
}
