package com.rensarix.nativereflect.inf;

public interface TcpSocketCallback {
    /**
     * @param result true when the driver answered on its status port
     */
    void onComplete(boolean result);
}
