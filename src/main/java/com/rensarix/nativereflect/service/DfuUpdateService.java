package com.rensarix.nativereflect.service;

import android.app.Activity;

import com.rensarix.nativereflect.activity.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service for this app: DfuNotifitionFunc starts it with the pad's address and the
 * downloaded firmware zip; its notification opens DfuNotificationActivity.
 */
public class DfuUpdateService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuNotificationActivity.class;
    }
}
