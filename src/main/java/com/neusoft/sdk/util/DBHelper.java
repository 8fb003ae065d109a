package com.neusoft.sdk.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's cache database, in the shape DBOperate reads and writes:
 * userInfo holds one static message per session (ID = NeuDispatcher.indexID), recordInfo the
 * session's dynamic records (PID), errorInfo and locationInfo extra data per session, and
 * accountList the name set by setAccount.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "neusoft_sdk.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists userInfo(ID integer, msg text)");
		db.execSQL("create table if not exists recordInfo(PID integer, msg text)");
		db.execSQL("create table if not exists errorInfo(ID integer, name text, reason text)");
		db.execSQL("create table if not exists locationInfo(ID integer, Loc text, Country text, Province text, City text)");
		db.execSQL("create table if not exists accountList(ID integer, name text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
