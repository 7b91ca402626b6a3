package com.rensarix.nativereflect.inf;

public interface ISockCallback {
    /**
     * @param result true when the data was written to the socket
     */
    void sendresult(boolean result);
}
