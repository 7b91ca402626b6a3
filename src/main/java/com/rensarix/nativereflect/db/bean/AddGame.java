package com.rensarix.nativereflect.db.bean;

import android.content.ContentValues;

import com.rensarix.nativereflect.db.DBBaseBean;

/**
 * Row of the "add_game" table: a game added to the home screen. The package name is unique, so
 * adding one game twice fails.
 */
public class AddGame extends DBBaseBean {
    public static final String TABLE_NAME = "add_game";
    private long id;
    private String pkgName;
    private String appName;

    public AddGame(long id, String pkgName, String appName) {
        this.id = id;
        this.pkgName = pkgName;
        this.appName = appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    @Override
    public ContentValues getInsert() {
        ContentValues contentValues = new ContentValues();
        // a negative id leaves the key to the database
        if (id >= 0)
            contentValues.put("id", id);
        contentValues.put("pkgName", pkgName);
        contentValues.put("appName", appName);
        return contentValues;
    }

    @Override
    public String getTable() {
        return TABLE_NAME;
    }
}
