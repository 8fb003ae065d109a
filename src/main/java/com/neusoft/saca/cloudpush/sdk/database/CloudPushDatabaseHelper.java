/*
 * Opens the SDK's SQLite database at schema version 7 and owns the table definitions listed in the
 * constructor. onCreate runs each table's create SQL in list order. onUpgrade drops every listed
 * table and recreates them, so stored rows are lost on an upgrade. Both database getters catch
 * SQLiteException and return null instead, so each caller must null-check.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.util.ArrayList;
import java.util.List;

public class CloudPushDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "CloudPushDatabaseHelper";

	private List<CloudPushBaseTable> tables = new ArrayList<CloudPushBaseTable>();

	public CloudPushDatabaseHelper(Context context, String dbPrefix) {
		// The prefix is joined to "cloudpush.db" with no separator added; an empty prefix gives
		// the plain name.
		super(context , dbPrefix+"cloudpush.db", null, 7);
		tables.add(new AppInfoTable()) ;
		tables.add(new MessageTable()) ;
		tables.add(new ServerUrlTable()) ;
		tables.add(new UniqueIdTable()) ;
		tables.add(new MessageEncTable());
		tables.add(new TenantTable()) ;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CPLog.d(TAG, "onCreate begin");
		for ( CloudPushBaseTable table : tables ){
			CPLog.d(TAG, "create table:"+table.getTableName());
			db.execSQL(table.toCreateSql());
		}
		CPLog.d(TAG, "onCreate end.");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		CPLog.d(TAG, "onUpgrade begin drop table.");
		for ( CloudPushBaseTable table : tables ){
			CPLog.d(TAG, "drop table:"+table.getTableName());
			db.execSQL(table.toDropSql());
		}
		CPLog.d(TAG, "onUpgrade end drop table.");
		// Recreation reuses onCreate, so both paths build the same schema.
		onCreate(db);
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db=null;
		try{
			db=super.getReadableDatabase();
		}catch(SQLiteException e){
			CPLog.e(TAG, "getReadableDatabase", e);
		}
		return db;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db=null;
		try{
			db=super.getWritableDatabase();
		}catch(SQLiteException e){
			CPLog.e(TAG, "getWritableDatabase", e);
		}
		return db;
	}
}
