/*
 * Builds the app's service objects once at process start and wires them into three data paths.
 * Touch points from the BLE SDK reach characteristHandle and go out through touchSocketClient as
 * text lines. Driver reports arriving at statusSocketServer update LinuxServiceManager and refresh
 * the UI. BLE verify and disconnect events do the same and are also passed to an optional verify
 * callback. Other code reaches the objects through the static instance and the getters, which
 * return null before onCreate has assigned them.
 */
package com.rensarix.nativereflect;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.rensarix.nativereflect.db.DbDefineConfigHelp;
import com.rensarix.nativereflect.impl.DeviceConnectReceiveImpl;
import com.rensarix.nativereflect.impl.HSHandleTouchEventImpl;
import com.rensarix.nativereflect.impl.HSKeyBeanManagerImpl;
import com.rensarix.nativereflect.impl.IDeviceConnectReceiveImpl;
import com.rensarix.nativereflect.impl.LinuxServiceManager;
import com.rensarix.nativereflect.inf.IDeviceVerifyCallback;
import com.rensarix.nativereflect.inf.TcpSocketCallback;
import com.rensarix.nativereflect.inf.UsbCallback;
import com.rensarix.nativereflect.inf.UsbStateChangeManager;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.sock.StatusSocketClient;
import com.rensarix.nativereflect.sock.StatusSocketServer;
import com.rensarix.nativereflect.sock.TouchSocketClient;
import com.rensarix.nativereflect.utils.LocalBroadCast;
import com.rensarix.sdk.ble.HSBleManager;
import com.rensarix.sdk.inf.IBleStatusChangeCallback;
import com.rensarix.sdk.touch.HSCharacteristHandle;
import com.rensarix.sdk.util.HSUUID;

import java.util.UUID;

/**
 * Exposes the collaborators that onCreate creates; setters only swap listeners and never rebuild a
 * service.
 */
public class MyApplication extends Application {
    /**
     * Forwards USB state changes to whichever listener was last passed to setUsbCallback, and
     * drops them while none is set. The manager holds this fixed wrapper, so the listener can be
     * swapped without registering again.
     */
    private UsbCallback callback = new UsbCallback() {
        @Override
        public void onUsbConnect(boolean state) {
            if (usbCallback != null) {
                usbCallback.onUsbConnect(state);
            }
        }
    };

    /**
     * Null until setUsbCallback is called; passing null detaches the current listener, so later
     * USB changes are dropped.
     */
    private UsbCallback usbCallback;

    public void setUsbCallback(UsbCallback usbCallback) {
        this.usbCallback = usbCallback;
    }

    /**
     * Written once, at the end of onCreate; there is no reset in onTerminate.
     */
    private static MyApplication instance;
    private UsbStateChangeManager usbStateChangeManager;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The same instance as getInstance(): null until onCreate has finished.
     */
    public static MyApplication getApplication() {
        return instance;
    }

    private LinuxServiceManager linuxServiceManager;
    private HSKeyBeanManagerImpl hsKeyBeanManager;
    private HSBleManager mSdkManager;
    private PlugManager plugManager;
    private LocalBroadCast localBroadCast;
    private StatusSocketServer statusSocketServer;
    /**
     * Used only by startTcpipDriver, as a one-shot reachability check of the driver's status port.
     */
    private StatusSocketClient driverProbe;
    private TouchSocketClient touchSocketClient;
    private IDeviceVerifyCallback iDeviceVerifyCallback;
    /**
     * Bound to the looper of the "work" HandlerThread; posting before onCreate throws a
     * NullPointerException because the field is still null.
     */
    private Handler workHandler;

    public LinuxServiceManager getLinuxServiceManager() {
        return linuxServiceManager;
    }

    public HSKeyBeanManagerImpl getHsKeyBeanManager() {
        return hsKeyBeanManager;
    }

    public HSBleManager getmSdkManager() {
        return mSdkManager;
    }

    public PlugManager getPlugManager() {
        return plugManager;
    }

    public DeviceConnectReceiveImpl getDeviceConnectReceive() {
        return DeviceConnectReceiveImpl.getInstance();
    }

    public LocalBroadCast getLocalBroadCast() {
        return localBroadCast;
    }

    public TouchSocketClient getTouchSocketClient() {
        return touchSocketClient;
    }

    public void setiDeviceVerifyCallback(IDeviceVerifyCallback iDeviceVerifyCallback) {
        this.iDeviceVerifyCallback = iDeviceVerifyCallback;
    }

    /**
     * Only issues the request to the SDK; no value comes back from this call.
     */
    public void readCharacteristic(UUID service, UUID characteristic) {
        mSdkManager.readCharacteristic(service, characteristic);
    }

    /**
     * Runs the task on the application's worker thread, off the main thread.
     */
    public void runWithOutUIThread(Runnable runnable) {
        // All posted tasks share one thread and run in post order, so two tasks never overlap, and
        // a slow task delays the ones behind it.
        workHandler.post(runnable);
    }

    public void showFloat() {
        plugManager.showFloat();
    }

    public void sendGetDriverStatusRequest() {
        linuxServiceManager.sendGetDriverStatusRequest();
    }

    public void sendNowVersion() {
        linuxServiceManager.sendNowVersion();
    }

    /**
     * The app's side of the driver link (the report server on 9731) runs from onCreate; this tells
     * the callback whether the driver answers on its status port.
     */
    public void startTcpipDriver(final TcpSocketCallback callback) {
        driverProbe.isConnect(new StatusSocketClient.Callback() {
            @Override
            public void onResult(boolean result) {
                // A null callback is allowed; the probe still runs and its result is discarded.
                if (callback != null) {
                    callback.onComplete(result);
                }
            }
        });
    }

    /**
     * Keeps LinuxServiceManager and the verify callback current with the pad's link, and starts
     * the battery, firmware and name read chain that DeviceConnectReceiveImpl continues.
     */
    private IDeviceConnectReceiveImpl deviceConnectReceive = new IDeviceConnectReceiveImpl() {
        @Override
        public void onDeviceVerifySuccess(BluetoothGatt gatt, int status) {
            // Sets the flag before sendConnect and notifyUi, so the message and the refreshed UI
            // both see the connected state.
            linuxServiceManager.setDeviceBleConnect(true);
            linuxServiceManager.sendConnect();
            linuxServiceManager.notifyUi();
            if (iDeviceVerifyCallback != null) {
                iDeviceVerifyCallback.onSuccess(gatt, status);
            }
            // Starts the device info reads only after the listener has been told of the verified
            // link.
            getDeviceConnectReceive().initDeviceInfo();
            readCharacteristic(HSUUID.s_Battery_Service, HSUUID.s_Battery_Level);
        }

        @Override
        public void onDeviceDisConnected(BluetoothGatt gatt, int status) {
            linuxServiceManager.setDeviceBleConnect(false);
            linuxServiceManager.sendDisConnect();
            linuxServiceManager.notifyUi();
        }
    };

    /**
     * Status codes are ignored; only a lost connection matters here, because the connected state
     * is set only after verification in deviceConnectReceive.
     */
    private IBleStatusChangeCallback bleStatusChangeCallback = new IBleStatusChangeCallback() {
        @Override
        public void statucchange(int status) {
        }

        @Override
        public void deviceconnectChange(boolean status, BluetoothDevice device) {
            // A connect report (true) changes nothing, so an unverified device never shows as
            // connected.
            if (!status) {
                linuxServiceManager.setDeviceBleConnect(false);
                linuxServiceManager.notifyUi();
            }
        }
    };

    /**
     * The driver's reports: start, stop and sleep of its touch device, and the screen device path.
     */
    private StatusSocketServer.StatusCallback statusCallback = new StatusSocketServer.StatusCallback() {
        @Override
        public void callback(int code, String value) {
            // Codes outside these four leave the state unchanged but still refresh the UI below;
            // value is read only for GET_SCREEN_DEV.
            switch (code) {
                case START:
                    linuxServiceManager.setCreatTouchDev(true);
                    break;
                case STOP:
                case DEVICE_SLEEP:
                    linuxServiceManager.setCreatTouchDev(false);
                    break;
                case GET_SCREEN_DEV:
                    linuxServiceManager.setScreenDevPath(value);
                    break;
            }
            linuxServiceManager.notifyUi();
        }
    };

    /**
     * Carries every touch point to the driver's touch port as "p<id>,<action>,<x>,<y>\n".
     */
    private HSCharacteristHandle characteristHandle = new HSCharacteristHandle() {
        @Override
        public void sendPoint(int id, int x, int y, int action, byte tag) {
            // Example: id 1, action 0, x 120, y 340 gives "p1,0,120,340\n"; the tag byte is not
            // sent.
            touchSocketClient.send("p" + id + "," + action + "," + x + "," + y + "\n", null);
        }
    };

    public UsbStateChangeManager getUsbStateChangeManager() {
        return usbStateChangeManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // USB watching is registered first, so the wrapper callback is in place before any
        // broadcast can arrive.
        usbStateChangeManager = new UsbStateChangeManager(this);
        usbStateChangeManager.setCallback(callback);
        usbStateChangeManager.register();
        registerActivityLifecycleCallbacks(callbacks);
        // The thread must be started before getLooper, because a HandlerThread that has not been
        // started has no looper to give.
        HandlerThread workThread = new HandlerThread("work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        localBroadCast = new LocalBroadCast(this);
        linuxServiceManager = new LinuxServiceManager();
        driverProbe = new StatusSocketClient();
        touchSocketClient = new TouchSocketClient();
        // statusCallback is a field initializer and already exists here; the server starts
        // reporting at once, so linuxServiceManager has to be created before it.
        statusSocketServer = new StatusSocketServer(statusCallback);
        statusSocketServer.start();
        hsKeyBeanManager = new HSKeyBeanManagerImpl();
        plugManager = new PlugManager(this);
        // The receiver is attached before the SDK manager gets the same singleton, so verify
        // events from the first connection reach deviceConnectReceive.
        DeviceConnectReceiveImpl.getInstance().setIhsConnectRecevive(deviceConnectReceive);
        mSdkManager = new HSBleManager(this, DeviceConnectReceiveImpl.getInstance());
        // hsKeyBeanManager, created above, must exist before the touch handler is built from it.
        mSdkManager.setTouchEventHandler(HSHandleTouchEventImpl.getInstance(hsKeyBeanManager));
        mSdkManager.setCharacteristHandle(characteristHandle);
        mSdkManager.setBleStatusChangeCallback(bleStatusChangeCallback);
        // Assigned last, so getInstance returns null until onCreate has finished.
        instance = this;
        // Seeding reads getApplication(), so it starts once the instance is set.
        new DbDefineConfigHelp(this);
    }

    /**
     * Stops the report server so its port is free again (called by emulated runs; a real process
     * just ends).
     */
    @Override
    public void onTerminate() {
        // The server is stopped before super.onTerminate.
        statusSocketServer.stop();
        super.onTerminate();
    }

    /**
     * Matches on the locale's language code: "zh" gives true and "en" gives false; the country and
     * script are ignored.
     */
    public boolean isCn() {
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.endsWith("zh")) {
            return true;
        }
        return false;
    }

    /**
     * Counts activities that are started but not yet stopped. Zero means no activity of this app
     * is visible.
     */
    private int appCount = 0;

    /**
     * A value above zero means at least one activity of this app is started and not yet stopped.
     */
    public int getAppCount() {
        return appCount;
    }

    /**
     * Registered in onCreate, so activities started before registration would not be counted; only
     * start and stop change the count.
     */
    private ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Paired with the decrement in onActivityStopped: A started gives 1, B started gives
            // 2, A stopped gives 1.
            appCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }


        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A stop always follows its own start, so the count stays at zero or above.
            appCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

}
