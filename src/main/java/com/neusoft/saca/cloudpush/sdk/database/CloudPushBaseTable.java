package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Base of the SDK's table rows: the _ID key column shared by every table, and the SQL and value
 * conversions each table supplies.
 */
public abstract class CloudPushBaseTable {

	protected Long id;

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public abstract String getTableName();

	public abstract String toCreateSql();

	public abstract ContentValues getValues();

	public abstract void setValues(Cursor c);

	public String toDropSql() {
		return "DROP TABLE IF EXISTS " + getTableName();
	}

	/**
	 * "CREATE TABLE name (_ID ..." with a trailing comma when more columns follow.
	 */
	protected String createTableHeader(boolean hasColumns) {
		return "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ " (_ID INTEGER PRIMARY KEY AUTOINCREMENT" + (hasColumns ? ", " : "");
	}
}
