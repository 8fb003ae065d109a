/*
 * Holds the single url column of the serverUrl table and converts it between ContentValues and a
 * Cursor, handling _ID the same way as the other table classes here.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

public class ServerUrlTable extends CloudPushBaseTable {
    public static final String SERVER_URL = "url";

    private String url;

    @Override
    public String getTableName() {
        return "serverUrl";
    }

    @Override
    public String toCreateSql() {
    	StringBuilder sql = new StringBuilder();
        sql.append(createTableHeader(true));
        sql.append(SERVER_URL).append(" TEXT );");
        return sql.toString();
    }

    @Override
    public ContentValues getValues() {
        ContentValues ret = new ContentValues();
        ret.put("_ID", id);
        // A null url is left out rather than stored, so an update with no url leaves the column
        // unchanged.
        if (url != null) {
            ret.put(SERVER_URL, url);
        }
        return ret;
    }

    @Override
    public void setValues(Cursor c) {
        id = c.getLong(c.getColumnIndex("_ID"));
        url = c.getString(c.getColumnIndex(SERVER_URL));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
