/*
 * Maps one row of the appinfo table. toCreateSql gives its schema, getValues turns the fields into
 * ContentValues for insert or update, and setValues fills them from a cursor row.
 * CloudPushDatabaseManager passes instances to its insert, update and find calls.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

public class AppInfoTable extends CloudPushBaseTable {
	public static final String APP_KEY = "appkey";
	public static final String PACKAGE_NAME = "packageName";
	public static final String TOKEN = "token";
	public static final String FLG = "flg";
	
	private String appKey ;
	private String packageName ;
	private String token ;
	private int flg = 1;
	
	@Override
	public String getTableName() {
		return "appinfo";
	}

	@Override
	public String toCreateSql() {
		StringBuilder sb = new StringBuilder();
		// The header comes from the base class; the columns after it are appkey, packageName and
		// flg.
		sb.append(createTableHeader(true));
		sb.append(APP_KEY).append(" TEXT NOT NULL,");
		sb.append(PACKAGE_NAME).append(" TEXT  NOT NULL,");
		sb.append(FLG).append(" INTEGER ");
		sb.append(");");
		return sb.toString();
	}

	@Override
	public ContentValues getValues(){
		ContentValues values = new ContentValues();
		// _ID is written only for a positive id, so a new object inserts without one. Null string
		// fields are left out, so an update leaves those columns as they are.
		if ( id != null && id > 0 ){
			values.put("_ID", id);
		}
		if ( appKey != null){
			values.put(APP_KEY, appKey);
		}
		if ( packageName != null){
			values.put(PACKAGE_NAME, packageName);
		}
		if ( token != null){
			values.put(TOKEN, token);
		}
		// flg is always written, and it is 1 unless set otherwise.
		values.put(FLG, flg);
		return values;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	public int getFlg() {
		return flg;
	}

	public void setFlg(int flg) {
		this.flg = flg;
	}

	@Override
	public void setValues(Cursor cursor ){
		// Reads from the cursor's current row by column name, so the caller must have moved the
		// cursor onto a row.
		this.id = cursor.getLong(cursor.getColumnIndex("_ID"));
		this.appKey = cursor.getString(cursor.getColumnIndex(APP_KEY));
		this.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
		this.flg = cursor.getInt(cursor.getColumnIndex(FLG));
	}
}
