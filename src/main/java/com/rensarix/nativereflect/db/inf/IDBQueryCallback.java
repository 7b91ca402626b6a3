/*
 * Receives a DBUtils query result on the database thread.
 */
package com.rensarix.nativereflect.db.inf;

public interface IDBQueryCallback<T> {
    void result(T t);
}
