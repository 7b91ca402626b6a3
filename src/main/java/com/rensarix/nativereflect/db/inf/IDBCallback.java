package com.rensarix.nativereflect.db.inf;

public interface IDBCallback {
    /**
     * @param result true when the statement succeeded
     * @param id     the new row id of an insert, the changed row count otherwise, -1 on failure
     */
    void callback(boolean result, long id);
}
