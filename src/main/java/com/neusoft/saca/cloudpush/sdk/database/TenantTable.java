/*
 * Stores a tenant id string in the one-column tenant table, converting between the tid column,
 * ContentValues and a Cursor.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

public class TenantTable extends CloudPushBaseTable {

    public static final String TENANT_ID = "tid";

    private String tid;

    @Override
    public String getTableName() {
        return "tenant";
    }

    @Override
    public String toCreateSql() {
    	StringBuilder sql = new StringBuilder();
        sql.append(createTableHeader(true));
        sql.append(TENANT_ID).append(" TEXT );");
        return sql.toString();
    }

    @Override
    public ContentValues getValues() {
        ContentValues ret = new ContentValues();
        ret.put("_ID", id);
        // When tenantId was never set, the key is skipped. An insert then stores NULL in the
        // nullable tid column, and an update keeps the old value.
        if (tid != null) {
            ret.put(TENANT_ID, tid);
        }
        return ret;
    }

    @Override
    public void setValues(Cursor c) {
        id = c.getLong(c.getColumnIndex("_ID"));
        tid = c.getString(c.getColumnIndex(TENANT_ID));
    }

    public String getTenantId() {
        return tid;
    }

    public void setTenantId(String tenantId) {
        this.tid = tenantId;
    }
}
