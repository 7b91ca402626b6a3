package com.rensarix.nativereflect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.rensarix.nativereflect.inf.UsbCallback;
import com.rensarix.nativereflect.inf.UsbStateChangeManager;

public class Myapplication extends Application {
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

    private UsbCallback usbCallback;

    public void setUsbCallback(UsbCallback usbCallback) {
        this.usbCallback = usbCallback;
    }

    private static Myapplication instance;
    private UsbStateChangeManager usbStateChangeManager;

    public static Myapplication getInstance() {
        return instance;
    }

    public UsbStateChangeManager getUsbStateChangeManager() {
        return usbStateChangeManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        usbStateChangeManager = new UsbStateChangeManager(this);
        usbStateChangeManager.setCallback(callback);
        usbStateChangeManager.register();
        registerActivityLifecycleCallbacks(callbacks);
        // Assigned last, so getInstance returns null until onCreate has finished.
        instance = this;
    }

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

    public int getAppCount() {
        return appCount;
    }

    private ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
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
