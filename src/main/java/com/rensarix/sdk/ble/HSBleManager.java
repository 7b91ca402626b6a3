package com.rensarix.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.rensarix.sdk.inf.IBleStatusChangeCallback;
import com.rensarix.sdk.inf.IHSBleScanCallBack;
import com.rensarix.sdk.inf.IHSConnectCallback;
import com.rensarix.sdk.inf.IHSConnectRecevive;
import com.rensarix.sdk.inf.IHShandleTouchEvent;
import com.rensarix.sdk.touch.HSCharacteristHandle;
import com.rensarix.sdk.touch.HSDeviceLeakPointOptimize;
import com.rensarix.sdk.touch.HSOrderClickCmdManager;
import com.rensarix.sdk.touch.HSTouchCommand;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;
import com.rensarix.sdk.util.HSUUID;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's link to the pad: scans for pads, connects to a chosen one or to one the system already
 * knows, reads its characteristics and hands every GATT event of the link to the
 * IHSConnectRecevive it was made with. Each connection gets its own HSBluetoothGatt, so the
 * handshake starts from mode 0; reaching active mode (2) counts as verified.
 *
 * Key frames: each notification on HSUUID.s_TOUCH_DATA_MULTIPLE holds one or more records of 7
 * bytes, [keyCode, action, index, x high, x low, y high, y low], every byte unsigned and x, y
 * big-endian in the pad's own coordinates; action 0 is a press, 1 a hold, 2 a release, and index
 * is the touch id the key uses (0 to 31). The pad repeats a held key's hold record while it is
 * held, and each one keeps the key's touch down (HSDeviceLeakPointOptimize releases a touch that
 * is not refreshed). Bytes after the last whole record are dropped. Each
 * record is one handleTouchEvent call on the manager's thread; the commands it returns, and the
 * due ones HSOrderClickCmdManager hands out (polled every 10 ms while verified), go to the
 * HSCharacteristHandle through HSDeviceLeakPointOptimize.
 */
public class HSBleManager {
    private static final int RECORD_SIZE = 7;
    private static final long POLL_TIME = 10;
    private static final long SYSTEM_CONNECT_TIME = 10 * 1000;

    private Context mContext;
    private IHSConnectRecevive mConnectRecevive;
    private IHShandleTouchEvent touchEventHandler;
    private HSCharacteristHandle characteristHandle;
    private HSDeviceLeakPointOptimize leakPointOptimize;
    private IBleStatusChangeCallback bleStatusChangeCallback;
    private HandlerThread mThread = new HandlerThread("ble");
    private Handler mHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private GattCallback mGattCallback;
    private boolean isConnected = false;
    private boolean isScanning = false;
    private IHSBleScanCallBack scanCallBack;
    private IHSConnectCallback connectCallback;

    public HSBleManager(Context context, IHSConnectRecevive connectRecevive) {
        mContext = context;
        mConnectRecevive = connectRecevive;
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        HSTouchMapKeyUtils.init(context);
        context.registerReceiver(adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * The pad advertises a name starting with "MUJA".
     */
    public static boolean isSupportDevice(BluetoothDevice device) {
        return device != null && device.getName() != null && device.getName().startsWith("MUJA");
    }

    public void setTouchEventHandler(IHShandleTouchEvent touchEventHandler) {
        this.touchEventHandler = touchEventHandler;
    }

    public void setCharacteristHandle(HSCharacteristHandle characteristHandle) {
        this.characteristHandle = characteristHandle;
        leakPointOptimize = HSDeviceLeakPointOptimize.getInstance(characteristHandle);
    }

    public void setBleStatusChangeCallback(IBleStatusChangeCallback bleStatusChangeCallback) {
        this.bleStatusChangeCallback = bleStatusChangeCallback;
    }

    /**
     * True while a pad is connected and has finished the handshake.
     */
    public boolean isConnect() {
        return isConnected && mGattCallback != null && mGattCallback.getDeviceMODE() == 2;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public BluetoothDevice getConnectedDevice() {
        if (isConnected && mGatt != null) {
            return mGatt.getDevice();
        }
        return null;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Scans for ms milliseconds, then tells the callback scanfinish. Every advertisement is passed
     * on, supported or not; a scan that cannot start or fails tells scanfailed.
     */
    public void startScanning(long ms, IHSBleScanCallBack callBack) {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            if (callBack != null) {
                callBack.scanfailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
            return;
        }
        scanCallBack = callBack;
        isScanning = true;
        mHandler.postDelayed(scanTimeoutRunnable, ms);
        scanner.startScan(scanCallback);
    }

    /**
     * Ends the scan; the scan's own callback hears nothing more, the one given here (if any) is
     * told scanfinish.
     */
    public void stopScanning(IHSBleScanCallBack callBack) {
        mHandler.removeCallbacks(scanTimeoutRunnable);
        if (isScanning) {
            BluetoothAdapter adapter = getAdapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
        isScanning = false;
        scanCallBack = null;
        if (callBack != null) {
            callBack.scanfinish();
        }
    }

    private Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanning(scanCallBack);
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            IHSBleScanCallBack callBack = scanCallBack;
            if (callBack != null) {
                callBack.onScanResult(result.getDevice(), result.getRssi());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            IHSBleScanCallBack callBack = scanCallBack;
            if (callBack != null) {
                List<BluetoothDevice> devices = new ArrayList<>();
                for (ScanResult result : results) {
                    devices.add(result.getDevice());
                }
                callBack.onBatchScanResults(devices);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            IHSBleScanCallBack callBack = scanCallBack;
            mHandler.removeCallbacks(scanTimeoutRunnable);
            isScanning = false;
            scanCallBack = null;
            if (callBack != null) {
                callBack.scanfailed(errorCode);
            }
        }
    };

    /**
     * Connects to the device, dropping any earlier link. The callback hears actionfinish once, on
     * the main thread (callers touch views): when the handshake is done, when the link drops, or
     * after timeoutMs, when an unfinished attempt is given up.
     */
    public void connectBySystem(BluetoothDevice device, long timeoutMs, IHSConnectCallback callback) {
        closeGatt();
        connectCallback = callback;
        mHandler.postDelayed(connectTimeoutRunnable, timeoutMs);
        mGattCallback = new GattCallback();
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Connects to a pad the system already holds a link to, or else to a bonded one. False when
     * Bluetooth is off or there is no such pad.
     */
    public boolean checkSystemAndConnect(IHSConnectCallback callback) {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        List<BluetoothDevice> devices = new ArrayList<>(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
        devices.addAll(adapter.getBondedDevices());
        for (BluetoothDevice device : devices) {
            if (isSupportDevice(device)) {
                connectBySystem(device, SYSTEM_CONNECT_TIME, callback);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a read; the value arrives through the receiver's onCharacteristicRead. Nothing happens
     * without a link or when the pad lacks the characteristic.
     */
    public void readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    private void closeGatt() {
        mHandler.removeCallbacks(pollRunnable);
        if (mGatt != null) {
            BluetoothGatt gatt = mGatt;
            mGatt = null;
            gatt.disconnect();
            gatt.close();
        }
        isConnected = false;
    }

    private void finishConnect() {
        mHandler.removeCallbacks(connectTimeoutRunnable);
        final IHSConnectCallback callback = connectCallback;
        connectCallback = null;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.actionfinish();
                }
            });
        }
    }

    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnect()) {
                closeGatt();
            }
            finishConnect();
        }
    };

    /**
     * Decodes one key frame (see the class comment) into handleTouchEvent calls.
     */
    private void handleFrame(byte[] frame) {
        for (int i = 0; i + RECORD_SIZE <= frame.length; i += RECORD_SIZE) {
            int keyCode = frame[i] & 0xFF;
            int action = frame[i + 1] & 0xFF;
            int index = frame[i + 2] & 0xFF;
            int x = ((frame[i + 3] & 0xFF) << 8) | (frame[i + 4] & 0xFF);
            int y = ((frame[i + 5] & 0xFF) << 8) | (frame[i + 6] & 0xFF);
            if (touchEventHandler != null) {
                sendCommands(touchEventHandler.handleTouchEvent(keyCode, action, index, x, y));
            }
        }
    }

    /**
     * Sends each command through the leak-point filter, which may rewrite its action or drop it
     * as a repeat (-1).
     */
    private void sendCommands(HSTouchCommand[] commands) {
        if (commands == null || characteristHandle == null) {
            return;
        }
        for (HSTouchCommand command : commands) {
            if (command == null) {
                continue;
            }
            int action = leakPointOptimize.optimize(command.getPointId(), command.getX(), command.getY(), command.getAction(), command.getTag());
            if (action != -1) {
                characteristHandle.sendPoint(command.getPointId(), command.getX(), command.getY(), action, command.getTag());
            }
        }
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            sendCommands(HSOrderClickCmdManager.getinstance().getCmd());
            mHandler.postDelayed(this, POLL_TIME);
        }
    };

    private BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bleStatusChangeCallback != null) {
                bleStatusChangeCallback.statucchange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            }
        }
    };

    /**
     * One connection's handshake (HSBluetoothGatt), passing every event on to the receiver.
     */
    private class GattCallback extends HSBluetoothGatt {
        @Override
        protected void onDeviceConnected(BluetoothGatt gatt, int newState) {
            mGatt = gatt;
            isConnected = true;
            mConnectRecevive.onDeviceConnected(gatt, newState);
            if (bleStatusChangeCallback != null) {
                bleStatusChangeCallback.deviceconnectChange(true, gatt.getDevice());
            }
        }

        @Override
        protected void onDeviceDisConnected(BluetoothGatt gatt, int newState) {
            isConnected = false;
            mHandler.removeCallbacks(pollRunnable);
            mConnectRecevive.onDeviceDisConnected(gatt, newState);
            if (bleStatusChangeCallback != null) {
                bleStatusChangeCallback.deviceconnectChange(false, gatt.getDevice());
            }
            finishConnect();
        }

        @Override
        public void onActiveMode() {
            super.onActiveMode();
            mConnectRecevive.onActiveMode();
            mConnectRecevive.onDeviceVerifySuccess(mGatt, BluetoothGatt.GATT_SUCCESS);
            mHandler.removeCallbacks(pollRunnable);
            mHandler.post(pollRunnable);
            finishConnect();
        }

        @Override
        public void onTouchPad() {
            super.onTouchPad();
            mConnectRecevive.onTouchPad();
        }

        @Override
        protected void onDeviceVerifyFailed() {
            mConnectRecevive.onDeviceVerifyFailed();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            mConnectRecevive.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mConnectRecevive.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (HSUUID.s_TOUCH_DATA_MULTIPLE.equals(characteristic.getUuid()) && characteristic.getValue() != null) {
                final byte[] frame = characteristic.getValue().clone();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleFrame(frame);
                    }
                });
            }
            mConnectRecevive.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            mConnectRecevive.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            mConnectRecevive.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            mConnectRecevive.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            mConnectRecevive.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            mConnectRecevive.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            mConnectRecevive.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            mConnectRecevive.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }
    }
}
