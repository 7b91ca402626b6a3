/*
 * Tracks three flags: driver active, device Bluetooth connected and touch device created. It also
 * tracks the screen device path, and it pushes flag changes to an optional
 * ILinuxServiceStatusCallback. Commands go out as short strings through one StatusSocketClient.
 * The status request and the version string are sent straight away. Connect, disconnect,
 * clear-touch and screen requests are posted to a private HandlerThread, where they run one at a
 * time in order of their due time. Set the callback before any state change, because notifications
 * made while it is null are dropped rather than replayed.
 */
package com.rensarix.nativereflect.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.inf.ILinuxServiceStatusCallback;
import com.rensarix.nativereflect.inf.ISockCallback;
import com.rensarix.nativereflect.sock.StatusSocketClient;

public class LinuxServiceManager {
    private boolean isActive = false;
    private boolean isDeviceBleConnect = false;
    private boolean isCreatTouchDev = false;
    private ILinuxServiceStatusCallback callback;//服务回调 前台更新状态
    private StatusSocketClient statusSocketClient;
    private String screenDevPath = "";
    private HandlerThread handlerThread;
    private Handler mHandler;
    /**
     * Counts status requests that failed in a row. It is reset to 0 on a success or when the tenth
     * failure gives up.
     */
    private int sendFailedNumber = 0;
    /**
     * Uptime in milliseconds at which the latest disconnect is due to run. It stays 0 until the
     * first disconnect, so Math.max in sendConnect then always picks now plus 1500.
     */
    private long disconnectTime = 0;

    /**
     * Starts the handler thread at once, so the manager can queue delayed sends as soon as it is
     * built.
     */
    public LinuxServiceManager() {
        statusSocketClient = new StatusSocketClient();
        handlerThread = new HandlerThread("cmd_handler");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public void setCallback(ILinuxServiceStatusCallback callback) {
        this.callback = callback;
    }


    /**
     * Notifies the callback on every call, even when the value has not changed.
     */
    public void setActive(boolean bActive) {
        this.isActive = bActive;
        if (this.callback != null) {
            this.callback.onLinuxActive(isActive);
        }
    }

    /**
     * 发起激活状态获取请求
     */

    public void sendGetDriverStatusRequest() {
        if (statusSocketClient != null) {
            statusSocketClient.send("a", new ISockCallback() {
                @Override
                public void sendresult(boolean result) {
                    // Success resets the failure count and marks the driver active. Failures retry
                    // at once, up to 10 in a row, then mark it inactive and reset the count.
                    if (result) {
                        sendFailedNumber = 0;
                        isActive = true;
                        // The flag is already set, and setActive is called again only to forward
                        // it to onLinuxActive.
                        setActive(LinuxServiceManager.this.isActive);
                        notifyUi();
                    } else {
                        sendFailedNumber++;
                        if (sendFailedNumber < 10) {
                            sendGetDriverStatusRequest();
                        } else {
                            sendFailedNumber = 0;
                            isActive = false;
                            setActive(LinuxServiceManager.this.isActive);
                            notifyUi();
                        }

                    }
                }
            });
        }
    }

    /**
     * 发送驱动版本
     */
    public void sendNowVersion() {
        if (statusSocketClient != null) {
            // Pads the number to three digits, so 8 becomes "008" and the message is "v008".
            statusSocketClient.send("v" + String.format("%03d", 8), null);
        }
    }


    /**
     * Example: a disconnect at uptime 10000 is due at 13000. A connect at 10500 gets max(12000,
     * 13000) = 13000, so it is queued after the "e" at the same time. A connect at 20000 gets
     * 21500.
     */
    public void sendConnect() {
        // Connect and disconnect share one queue. With 1500 and 3000 ms delays, a connect posted
        // within 1.5 s after a disconnect waits until the disconnect has run.
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (statusSocketClient != null) {
                    statusSocketClient.send("c", null);
                }
            }
        }, Math.max(SystemClock.uptimeMillis() + 1500, disconnectTime));


    }

    public void sendDisConnect() {
        // The due time is stored before posting, so a later sendConnect can read it.
        disconnectTime = SystemClock.uptimeMillis() + 3000;
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (statusSocketClient != null) {
                    statusSocketClient.send("e", null);
                }
            }
        }, disconnectTime);

    }

    /**
     * 清楚触摸操作
     */
    public void sendClearTouch(long time) {
        // The time argument is a delay in milliseconds; zero or a negative value queues "r" to run
        // as soon as earlier messages are done.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (statusSocketClient != null) {
                    statusSocketClient.send("r", null);
                }
            }
        }, time);

    }

    public void sendGetScreenDev() {
        // Posted with no delay, but it still waits behind any message already due, for example a
        // pending connect.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (statusSocketClient != null) {
                    statusSocketClient.send("b", null);
                }
            }
        });
    }

    /**
     * Both branches mark the driver active and send all three callbacks in the same order. With
     * true, the Bluetooth link is assumed up. With false, it is read from the application's SDK
     * manager instead.
     */
    public void setCreatTouchDev(boolean creatTouchDev) {
        isActive = true;
        if (creatTouchDev) {
            isDeviceBleConnect = true;
            isCreatTouchDev = true;
            if (this.callback != null) {
                this.callback.onLinuxActive(isActive);
                this.callback.onBleConnect(isDeviceBleConnect);
                this.callback.onLinuxDevCreate(isCreatTouchDev);
            }
        } else {
            isDeviceBleConnect = MyApplication.getApplication().getmSdkManager().isConnect();
            isCreatTouchDev = false;
            if (this.callback != null) {
                this.callback.onLinuxActive(isActive);
                this.callback.onBleConnect(isDeviceBleConnect);
                this.callback.onLinuxDevCreate(isCreatTouchDev);
            }
        }
    }

    public void notifyUi(){
        if (this.callback != null) {
            this.callback.onNotifyUi();
        }
    }

    /**
     * A disconnect also clears the touch-device flag. The callback hears only onBleConnect,
     * though, so a listener learns of the cleared flag only through isCreatTouchDev.
     */
    public void setDeviceBleConnect(boolean bConnect) {
        this.isDeviceBleConnect = bConnect;
        if (!bConnect) {
            isCreatTouchDev = false;
        }
        if (this.callback != null) {
            this.callback.onBleConnect(isDeviceBleConnect);
        }
    }

    /**
     * Closes only the socket client. The handler thread keeps running and posts already queued are
     * not removed.
     */
    public void closesocket() {
        if (this.statusSocketClient != null) {
            this.statusSocketClient.close();
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isCreatTouchDev() {
        return isCreatTouchDev;
    }

    public boolean isDeviceBleConnect() {
        return isDeviceBleConnect;
    }

    /**
     * Starts as "" until a path is set here.
     */
    public void setScreenDevPath(String path) {
        this.screenDevPath = path;
    }

    public String getScreenDevPath() {
        return screenDevPath;
    }
}
