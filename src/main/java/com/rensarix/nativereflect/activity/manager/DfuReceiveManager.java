/*
 * Base class for IHSConnectRecevive listeners. Every callback it overrides is an empty body except
 * onCharacteristicRead, which it redeclares abstract. Subclasses must implement that one and
 * override only the other events they need; the rest are ignored.
 */
package com.rensarix.nativereflect.activity.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.rensarix.sdk.inf.IHSConnectRecevive;

public abstract class DfuReceiveManager implements IHSConnectRecevive {
	@Override
	public void onDeviceConnected(BluetoothGatt gatt, int state) {

	}

	@Override
	public void onDeviceDisConnected(BluetoothGatt gatt, int state) {

	}

	@Override
	public void onDeviceVerifyFailed() {

	}

	@Override
	public void onTouchPad() {

	}

	@Override
	public void onActiveMode() {

	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

	}

	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

	}

	/**
	 * Kept abstract so each subclass has to handle characteristic reads, the one event here
	 * without a default body.
	 */
	@Override
	public abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
											  int status);

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
									  int status) {

	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

	}

	@Override
	public void onDeviceVerifySuccess(BluetoothGatt gatt, int status) {

	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

	}

	@Override
	public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

	}

	@Override
	public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

	}
}
