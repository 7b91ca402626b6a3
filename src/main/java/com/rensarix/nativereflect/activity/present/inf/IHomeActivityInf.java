package com.rensarix.nativereflect.activity.present.inf;

import android.content.Context;

/**
 * What HomeActivityPresent calls on its screen. Any of these may come from a background thread.
 */
public interface IHomeActivityInf {
    Context getContext();

    /**
     * @param bleConnect     the pad is connected
     * @param touchDevCreate the driver has made its touch device
     * @param linuxActive    the driver is active
     * @param isResume       true for the stored state reported on resume, false for a change
     */
    void onDeviceStatusChange(boolean bleConnect, boolean touchDevCreate, boolean linuxActive, boolean isResume);

    /**
     * The pad started connecting by itself.
     */
    void onAutoConnect();

    /**
     * The list of added games changed.
     */
    void onUpdateApp();

    /**
     * An app-update check ended: isNeed when a newer app exists, with its version and log.
     */
    void update(boolean isNeed, String version, String updateLog);

    /**
     * The newer app is already downloaded at filePath.
     */
    void updateLocal(String filePath, String updateLog);

    void downfinish(boolean success, String filePath);

    void download(long total, long done);
}
