/*
 * Stores a udid string in the uniqueId table's single TEXT column, writing it through
 * ContentValues and reading it from a Cursor.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

public class UniqueIdTable extends CloudPushBaseTable {


    public static final String UDID_NAME = "udid";

    private String udid;

    @Override
    public String getTableName() {
        return "uniqueId";
    }

    @Override
    public String toCreateSql() {

    	StringBuilder sql = new StringBuilder();
        sql.append(createTableHeader(true));
        sql.append(UDID_NAME).append(" TEXT );");
        return sql.toString();
    }

    @Override
    public ContentValues getValues() {
        ContentValues ret = new ContentValues();
        ret.put("_ID", id);
        if (udid != null) {
            ret.put(UDID_NAME, udid);
        }
        return ret;
    }

    @Override
    public void setValues(Cursor c) {
        // Both _ID and udid are found by name, so the cursor must select both columns.
        id = c.getLong(c.getColumnIndex("_ID"));
        udid = c.getString(c.getColumnIndex(UDID_NAME));
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}
