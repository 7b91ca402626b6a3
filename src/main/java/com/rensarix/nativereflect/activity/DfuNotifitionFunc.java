/*
 * Downloads a firmware zip through OtherTaskService into the external cache as dfu.zip, then
 * flashes it to the connected Bluetooth device with the Nordic DFU library, reporting each stage
 * to a Callback. start hands a download Intent to the service. downloadCallback reacts to
 * progress, completion and failure, and on completion starts DfuUpdateService through
 * DfuServiceInitiator. Library events reach dfuProgressListenerAdapter only between onResume and
 * onPause, which register and unregister it, and each is turned into a callback message. canStart
 * is true only after setUpdateservice and setUpdateFwBean have supplied a service and a non-empty
 * firmware list.
 */
package com.rensarix.nativereflect.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.inf.IDownloadCallback;
import com.rensarix.nativereflect.service.DfuUpdateService;
import com.rensarix.nativereflect.service.OtherTaskService;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuNotifitionFunc {
    public static String TAG = DfuNotifitionFunc.class.getName();
    private DfuNotificationActivity context;
    private Callback callback;
    private UpdateFwNewBean updateFwBean;
    private String fwPath = "";
    private BluetoothDevice mDfuDevice;
    /**
     * Set when a DFU run is started and checked by startDfu so a second run is not launched. It is
     * cleared on abort, on error and when a download cannot start.
     */
    boolean dfuModeFlag = false;
    private OtherTaskService updateservice;
    private DfuServiceController controller;
    /**
     * Makes the downloading status fire only on the first progress report. The first call moves
     * once from 0 to 1, bumps it to 2 and sends the status; later calls give 3, 4 and so on, never
     * 1 again. Finish and failure reset it to 0.
     */
    private int once = 0;
    private IDownloadCallback downloadCallback = new IDownloadCallback() {
        @Override
        public void download(long total, long done) {
            once++;
            if (callback != null) {
                if (once == 1) {
                    once++;
                    callback.status(true, context.getString(R.string.download_fw));
                }

            }

        }

        @Override
        public void downloadfinish() {
            once = 0;
            // The file check confirms the download produced dfu.zip. The target device is taken
            // from the application's SDK manager at this moment, not when the download began.
            if (new File(fwPath).exists()) {
                mDfuDevice = MyApplication.getApplication().getmSdkManager().getConnectedDevice();
                startDfu(mDfuDevice);
            } else {
                if (callback != null) {
                    callback.status(true, context.getString(R.string.download_failed));
                }

            }
        }

        @Override
        public void downloadfailed() {
            once = 0;
            if (callback != null) {
                callback.status(true, context.getString(R.string.download_f));
            }
        }
    };

    public DfuNotifitionFunc(DfuNotificationActivity context, Callback callback) {
        this.context = context;
        this.callback = callback;
        fwPath = context.getExternalCacheDir() + File.separator + "dfu.zip";

    }

    public void destory() {
        context = null;
        callback = null;
    }

    public void setUpdateservice(OtherTaskService service) {
        updateservice = service;
    }

    public void setUpdateFwBean(UpdateFwNewBean updateFwBean) {
        this.updateFwBean = updateFwBean;
    }

    /**
     * False when no service is bound, or when the bean is null or has no firmware entries.
     */
    public boolean canStart() {
        if (updateservice == null || (updateFwBean == null || updateFwBean.data == null || updateFwBean.data.size() == 0)) {
            return false;
        }
        return true;
    }

    public void start() {
        // deleteOnExit only marks the path for removal when the VM exits; it does not remove an
        // existing file now.
        new File(fwPath).deleteOnExit();
        if (updateservice != null) {
            updateservice.setCallback(downloadCallback);
            // A false return means the service refused the request. In that case the run flag is
            // cleared and a download failure is shown, but only while a callback is attached.
            boolean started = updateservice.update(getdownloadIntent());
            if (!started) {
                if (callback != null) {
                    dfuModeFlag = false;
                    callback.status(true, context.getString(R.string.download_failed));
                }
            }
        }
    }

    /**
     * Must be paired with onPause so the listener does not stay registered against the activity.
     */
    public void onResume() {
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListenerAdapter);
    }

    public void onPause() {
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListenerAdapter);
    }

    /**
     * Builds the request for OtherTaskService.update: a download flag, the target path and the URL
     * of the first firmware entry. Callers must pass canStart first, because get(0) on an empty
     * list throws.
     */
    private Intent getdownloadIntent() {
        Intent intent = new Intent();
        intent.putExtra("com.download", true);
        intent.putExtra("com.downloadfilepath", fwPath);
        intent.putExtra("com.downloadurlonHandleIntent", updateFwBean.data.get(0).getPath());
        return intent;
    }

    /**
     * Returns silently if a run is already active or no connected device with an address exists.
     * The initiator does not keep the bond, does not force DFU, asks for a packet receipt every 12
     * packets and allows buttonless secure DFU. It reads the zip from fwPath rather than a URI.
     */
    private void startDfu(BluetoothDevice device) {
        if (dfuModeFlag) {
            return;
        }
        if (device == null || device.getAddress() == null) {
            return;
        }
        if (callback != null) {
            callback.status(false, context.getString(R.string.start_fw_update));
        }
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setZip(null, fwPath);
        controller = starter.start(context, DfuUpdateService.class);
        dfuModeFlag = true;
    }

    /**
     * Translates library events into callback calls. The finish flag is true for messages the
     * screen should draw and false for intermediate stages.
     */
    private DfuProgressListenerAdapter dfuProgressListenerAdapter = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuAborted(String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            // Clearing the flag lets a later finished download start DFU again. The device address
            // is passed as the reason, with type 0.
            dfuModeFlag = false;
            if (callback != null) {
                callback.onDfuAborted(0, deviceAddress);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            if (callback != null) {
                // The reboot text goes out first; onDfuCompleted then starts the screen's
                // countdown.
                callback.status(true, context.getString(R.string.update_finish_reboot));
                callback.onDfuCompleted();
            }

        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            if (callback != null) {
                callback.status(false, context.getString(R.string.updateing));
            }
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            super.onDfuProcessStarting(deviceAddress);
            if (callback != null) {
                callback.status(false, context.getString(R.string.start_update_fw));
            }
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            super.onEnablingDfuMode(deviceAddress);
            if (callback != null) {
                callback.status(true, context.getString(R.string.enablingdfumode));
            }
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            if (callback != null) {
                callback.progress(percent);
            }
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
            if (callback != null) {
                callback.status(false, context.getString(R.string.connect_success));
            }
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            super.onDeviceConnecting(deviceAddress);
            if (callback != null) {
                callback.status(false, context.getString(R.string.connecting));
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);
            if (callback != null) {
                callback.status(false, context.getString(R.string.disconnect));
            }
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
            if (callback != null) {
                callback.status(false, context.getString(R.string.disconnecting));
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
            // Clears the run flag, logs the library's codes and reports type 1 with the library
            // message as the reason.
            dfuModeFlag = false;
            Log.v("dfuPoint", "msg=" + message + " error=" + error + " errorType=" + errorType);
            if (callback != null) {
                callback.status(true, context.getString(R.string.update_failed_retry));
                callback.onDfuAborted(1, message);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
            if (callback != null) {
                callback.status(false, context.getString(R.string.fw_check));
            }
        }
    };

    /**
     * Receives stages from the helper: status for text, progress for the percentage, and
     * onDfuCompleted and onDfuAborted for the end of a run.
     */
    public interface Callback {
        void status(boolean finish, String msg);

        void onDfuCompleted();

        void onDfuAborted(int type, String reason);

        void progress(int progress);
    }
}
