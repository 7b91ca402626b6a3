/*
 * An abstract adapter for the IHSConnectRecevive interface that gives each callback shown here an
 * empty body. A subclass overrides only the events it cares about, and the others are silently
 * ignored. The Bluetooth callbacks take the same parameters as Android's BluetoothGattCallback
 * methods of the same names.
 */
package com.rensarix.nativereflect.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.rensarix.sdk.inf.IHSConnectRecevive;

/**
 * The class declares no abstract methods but is still abstract, so it cannot be created with new
 * directly. Callers must use a named or anonymous subclass.
 */
public abstract class IDeviceConnectReceiveImpl implements IHSConnectRecevive {
    @Override
    public void onDeviceConnected(BluetoothGatt gatt, int status) {

    }

    @Override
    public void onDeviceDisConnected(BluetoothGatt gatt, int status) {

    }

    @Override
    public void onDeviceVerifySuccess(BluetoothGatt gatt, int status) {

    }

    /**
     * This is the only verify callback without a gatt or status, so an override gets no connection
     * to act on.
     */
    @Override
    public void onDeviceVerifyFailed() {

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

    }

    /**
     * onTouchPad and onActiveMode come from IHSConnectRecevive itself, not from the GATT callback
     * set, and they take no arguments.
     */
    @Override
    public void onTouchPad() {

    }

    @Override
    public void onActiveMode() {

    }
}
