package com.rensarix.nativereflect.db;

import android.content.ContentValues;

/**
 * A row DBUtils can insert: the values of its columns and the table they go to.
 */
public abstract class DBBaseBean {
    public abstract ContentValues getInsert();

    public abstract String getTable();
}
