package com.rensarix.nativereflect.inf;

import com.rensarix.nativereflect.bean.UpdateFwNewBean;

public interface ILocalUpdateCallback {
    /**
     * The answer of the app update check.
     * @param isNeed true when the server has a newer version; its download follows
     * @param version the server's version name, null when the answer was bad
     * @param updateLog the server's notes on the version, null when the answer was bad
     */
    void update(boolean isNeed,String version,String updateLog);

    /**
     * Unlike update(), this has no success flag, only a file path and log text.
     */
    void updateLocal(String filePath,String updateLog);

    void updateFw(UpdateFwNewBean bean);

    void downfinish(boolean success, String filePath);
}
