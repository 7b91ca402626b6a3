package com.rensarix.nativereflect.db.bean;

import android.content.ContentValues;

import com.rensarix.nativereflect.db.DBBaseBean;

/**
 * Row of the "define_title" table: a group of preset configs for one package. content_id names the
 * define_content rows of the group.
 */
public class DefineTitle extends DBBaseBean {
    public static final String TABLE_NAME = "define_title";
    private String name;
    private String pkgName;
    private int content_id;

    public DefineTitle(String name, String pkgName, int content_id) {
        this.name = name;
        this.pkgName = pkgName;
        this.content_id = content_id;
    }

    public String getName() {
        return name;
    }

    public int getContent_id() {
        return content_id;
    }

    @Override
    public ContentValues getInsert() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("pkgName", pkgName);
        contentValues.put("content_id", content_id);
        return contentValues;
    }

    @Override
    public String getTable() {
        return TABLE_NAME;
    }
}
