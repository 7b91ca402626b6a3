package com.rensarix.nativereflect.inf;

import com.rensarix.nativereflect.bean.UpdateFwNewBean;

public interface ILocalUpdateCallback {
    /**
     * 更新完成回调通知
     * @param success isSuccess=true更新成功
     * @param error 错误日志
     */
    void update(boolean success,String error,String IOFHex);

    /**
     * Unlike update(), this has no success flag, only a file path and log text.
     */
    void updateLocal(String filePath,String updateLog);

    void updateFw(UpdateFwNewBean bean);

    void downfinish(boolean success, String filePath);
}
