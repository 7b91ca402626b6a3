package com.rensarix.nativereflect.service;

import android.app.Activity;
import android.os.Build;

import com.rensarix.nativereflect.activity.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Nordic's DFU service for this app: DfuNotifitionFunc starts it with the pad's address and the
 * downloaded firmware zip; its notification opens DfuNotificationActivity.
 */
public class DfuUpdateService extends DfuBaseService {

    @Override
    public void onCreate() {
        // From Android 8 the service runs in the foreground, and its notification needs the
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        super.onCreate();
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuNotificationActivity.class;
    }
}
