/*
 * Database row bean for the config table, holding an id, a name, a detail and a config string,
 * which getInsert turns into ContentValues and getTable names the target table for.
 */
package com.rensarix.nativereflect.db.bean;

import android.content.ContentValues;

import com.rensarix.nativereflect.db.DBBaseBean;

public class KeyConfig extends DBBaseBean {
    public static final String TABLE_NAME = "config";
    private long id;
    private String name;
    private String detail;
    private String config;

    /**
     * Pass a negative id when the database should assign the key; getInsert then leaves the id
     * column out.
     */
    public KeyConfig(long id, String name, String detail, String config) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.config = config;
    }

    /**
     * The int argument widens to the long field.
     */
    public void setId(int id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }

    public String getDetail() {
        return detail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ContentValues getInsert() {
        ContentValues contentValues = new ContentValues();
        // a negative id leaves the key to the database
        if (id >= 0)
            contentValues.put("id", id);
        // Name, detail and config are put even when null, so the columns are written as null
        // rather than skipped.
        contentValues.put("name", name);
        contentValues.put("detail", detail);
        contentValues.put("config", config);
        return contentValues;
    }


    @Override
    public String getTable() {
        return TABLE_NAME;
    }
}
