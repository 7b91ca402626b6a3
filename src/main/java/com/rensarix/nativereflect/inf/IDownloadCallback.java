package com.rensarix.nativereflect.inf;

public interface IDownloadCallback {
    /**
     * Progress of a download, in bytes.
     */
    void download(long total, long done);

    void downloadfinish();

    void downloadfailed();
}
