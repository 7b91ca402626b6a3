/*
 * Holds one preset row as DBUtils.getDefineContent reads it, and turns it back into column values
 * for DBUtils.insert. content_id together with pkgName ties the preset to its define_title group.
 */
package com.rensarix.nativereflect.db.bean;

import android.content.ContentValues;

import com.rensarix.nativereflect.db.DBBaseBean;

/**
 * Row of the "define_content" table: one preset config (title, introduction and key map JSON) in
 * the group of its package whose define_title has the same content_id.
 */
public class DefineContent extends DBBaseBean {
    public static final String TABLE_NAME = "define_content";
    /**
     * Matched together with pkgName by DBUtils.getDefineContent, so one number can name groups in
     * several packages.
     */
    private int content_id;
    private String pkgName;
    private String title;
    private String introduce;
    private String config;
    private String extra;

    public DefineContent(int content_id, String pkgName, String title, String introduce, String config, String extra) {
        this.content_id = content_id;
        this.pkgName = pkgName;
        this.title = title;
        this.introduce = introduce;
        this.config = config;
        this.extra = extra;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getTitle() {
        return title;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getConfig() {
        return config;
    }

    @Override
    public ContentValues getInsert() {
        // No id is put, so the database assigns the key. define_content has no unique constraint,
        // so inserting the same preset twice adds two rows.
        ContentValues contentValues = new ContentValues();
        contentValues.put("content_id", content_id);
        contentValues.put("pkgName", pkgName);
        contentValues.put("title", title);
        contentValues.put("introduce", introduce);
        contentValues.put("config", config);
        contentValues.put("extra", extra);
        return contentValues;
    }

    @Override
    public String getTable() {
        return TABLE_NAME;
    }
}
