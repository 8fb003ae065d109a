/*
 * Single access point to the SDK database, built once per process behind a double-checked lock on
 * a volatile field. The constructor picks the database location and opens it once as a check.
 * After that, each method asks the helper for a database and does nothing, or returns an empty
 * default, when the helper gives null. Generic insert, delete and find work on any
 * CloudPushBaseTable, which supplies the table name, its ContentValues and its cursor mapping. The
 * named methods cover app info, messages, MessageEncTable rows and the server URL, unique id and
 * tenant tables, each read from its first row.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.PathUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CloudPushDatabaseManager {

	private static final String TAG = "CloudPushDatabaseManager";
	private static volatile CloudPushDatabaseManager cpDbMgr = null;
	private Context mContext = null;
	private CloudPushDatabaseHelper mDBOpenHelper;

	private CloudPushDatabaseManager(Context cotext) {
		mContext = cotext;
		try {
			String dbPath = PathUtil.getSdkRootPath((mContext));
			// 不使用sdcard存放db时，使用默认路径
			if (!CommonUtil.isSdcardDB(mContext)) {
				dbPath = "";
			}
			CPLog.d(TAG, "dbPath = " + dbPath);
			mDBOpenHelper = new CloudPushDatabaseHelper(mContext, dbPath);
			// 检查Db是否可以使用
			SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
			if (db != null) {
				// The probe query's cursor is closed at once; only its success matters.
				db.rawQuery(" select 1 ", null).close();
			}
		} catch (SQLiteException e) {
			CPLog.d(TAG, "db open error.");
		}
	}

	/***
	 * 每一个上下文打开的数据库应该唯一的。
	 * 
	 * @param context
	 *            上下文
	 * @return 对象
	 */
	public static CloudPushDatabaseManager getInstance(Context context) {
		// The second null check inside the lock stops two threads that both saw null from building
		// two instances.
		if (cpDbMgr == null) {
			synchronized (CloudPushDatabaseManager.class) {
				if (cpDbMgr == null) {
					// The first caller's context is kept, and contexts passed later are ignored.
					cpDbMgr = new CloudPushDatabaseManager(context);
				}
			}
		}
		return cpDbMgr;
	}

	public long insert(CloudPushBaseTable table) {
		CPLog.d(TAG, "insert " + table.getTableName());
		// Returns the new row id, or -1 when the database is unavailable or SQLiteDatabase.insert
		// fails.
		long ret = -1;
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		if (db != null) {
			ret = db.insert(table.getTableName(), null, table.getValues());
		}
		return ret;
	}

	public void delete(CloudPushBaseTable table, int id) {
		CPLog.d(TAG, "delete " + table.getTableName() + ", id= " + id);
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		if (db != null) {
			// A positive id deletes that one row by _ID. Zero or a negative id deletes every row,
			// so delete(new MessageTable(), 0) empties the message table.
			if (id > 0) {
				String[] vars = { Integer.toString(id) };
				db.delete(table.getTableName(), "_ID = ?",
						vars);
			} else {
				db.delete(table.getTableName(), null, null);
			}
		}
	}

	public List<CloudPushBaseTable> find(CloudPushBaseTable table,
			String selection, String[] selectionArgs) {
		CPLog.d(TAG, "find " + table.getTableName() + ", where = " + selection);
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		List<CloudPushBaseTable> ret = new ArrayList<CloudPushBaseTable>();
		if (db != null) {
			Cursor cursor = db.query(table.getTableName(), null, selection,
					selectionArgs, null, null, null);
			while (cursor.moveToNext()) {
				try {
					// Each row becomes a new object of the argument's runtime class, which needs
					// an accessible no-argument constructor. When instantiation fails, the row is
					// logged and skipped.
					CloudPushBaseTable target = table.getClass().newInstance();
					target.setValues(cursor);
					ret.add(target);
				} catch (InstantiationException e) {
					CPLog.e(TAG, "find error", e);
				} catch (IllegalAccessException e) {
					CPLog.e(TAG, "find error", e);
				}

			}
			cursor.close();
		}
		// Never null: the list is empty when the database is unavailable or nothing matches.
		return ret;
	}


	public AppInfoTable findAppInfo(String appKey) {
		CPLog.d(TAG, "find appkey = " + appKey);

		AppInfoTable ret = null;
		// Null only for a null appKey. Otherwise a fresh AppInfoTable is returned even when no row
		// matches, and only the first matching row is read.
		if (appKey != null) {
			SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
			ret = new AppInfoTable();
			if (db != null) {
				String[] selectionArgs = { appKey  };
				Cursor cursor = db.query(ret.getTableName(), null,
						AppInfoTable.APP_KEY + " = ? ", selectionArgs, null,
						null, null);
				
				if (cursor.moveToNext()) {
					ret.setValues(cursor);
				}
				cursor.close();
			}
		}
		return ret;
	}
	
	public String getServerUrl(){
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		
		ServerUrlTable table = new ServerUrlTable();
		if (db != null) {
			Cursor cursor = db.query(table.getTableName(), null,
					null, null, null,
					null, null);
			
			if (cursor.moveToNext()) {
				table.setValues(cursor);
			}
			cursor.close();
		}
		// With no row or no database, the fresh object's own url value is returned.
		return table.getUrl();
	}

	/**
	 * 更新token
	 * @param appKey
	 * @param token
	 */
	public void updateAppInfoToken(String appKey, String token){
		CPLog.d(TAG, "updateAppInfo token = " + token);
		AppInfoTable table = findAppInfo(appKey);
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		// table is null only for a null appKey; when no row has this key, the update matches
		// nothing.
		if (db != null && table != null) {
			table.setToken(token);
			String[] selectionArgs = { appKey };
			db.update(table.getTableName(), table.getValues(),
					AppInfoTable.APP_KEY + " = ? ", selectionArgs);
		}
	}
	
	public MessageTable findMessage(String appKey, long msgId) {
		MessageTable table = new MessageTable();
		// find uses only the probe's class and table name, so this id does not affect the query.
		// Rows are matched on msg_id and appkey, and the first one is returned.
		table.setId(msgId);
		String[] selectionArgs = {Long.toString(msgId), appKey };
		List<CloudPushBaseTable> list = find(table,
				"msg_id = ? AND appkey = ? ",
				selectionArgs);
		return (list != null && list.size() > 0) ? (MessageTable)list.get(0) : null;
	}

	public MessageEncTable findMessageEnc(String appKey, long msgId) {
		MessageEncTable table = new MessageEncTable();
		table.setId(msgId);
		String[] selectionArgs = { Long.toString(msgId), appKey };
		List<CloudPushBaseTable> list = find(table,
				"msg_id = ? AND appkey = ? ",
				selectionArgs);
		return (list != null && list.size() > 0) ? (MessageEncTable)list.get(0) : null;
	}

	public List<MessageEncTable> findMessageEnc( ) {
		MessageEncTable table = new MessageEncTable();
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		List<MessageEncTable> ret = new ArrayList<MessageEncTable>();
		
		// Selects rows whose times column is below 3; for example, times 0, 1 and 2 are included
		// and 3 is not.
		String[] selectionArgs = {String.valueOf(3)};
		if (db != null) {
			Cursor cursor = db.query(table.getTableName(), null,
					 "times < ? ", selectionArgs, null,
					null, null);
			
			while (cursor.moveToNext()) {
				MessageEncTable temp = new MessageEncTable();
				temp.setValues(cursor);
				ret.add(temp);
			}
			cursor.close();
		}
		return ret;
	}
	/**
	 * 更新ack表标记
	 */
	public void updateMessageAck(String appKey, long msgId){
		MessageTable table = findMessage(appKey, msgId);
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		// Nothing is written when no message matches. Otherwise ack becomes 1 and ack_time the
		// current time in milliseconds, which deleteMessage compares against.
		if (db != null && table != null) {
			table.setAck(1);
			table.setAckTime(Calendar.getInstance().getTimeInMillis());
			String[] selectionArgs = { Long.toString(msgId), appKey };
			db.update(table.getTableName(), table.getValues(),
					"msg_id = ? AND appkey = ? ",
					selectionArgs);
		}
	}
	
	/**
	 * 清除一天前已确认(ack)的消息
	 */
	public void deleteMessage( ){
		MessageTable table = new MessageTable();
		CPLog.d(TAG, "delete data : 1 days before.");
		SQLiteDatabase db = mDBOpenHelper.getWritableDatabase();
		if (db != null) {
			String whereClause = "ack = 1"
					+ " AND ack_time < ? ";
			Calendar calendar = Calendar.getInstance();
			// The cut-off is one calendar day before now: run at 10:00, it removes acknowledged
			// rows whose ack_time is before 10:00 the previous day. Unacknowledged rows are kept
			// whatever their age.
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			String[] whereArgs = { Long.toString(calendar.getTimeInMillis()) };
			db.delete(table.getTableName(), whereClause, whereArgs);
		}
	}

	public String getUniqueId(){
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		
		UniqueIdTable table = new UniqueIdTable();
		if (db != null) {
			Cursor cursor = db.query(table.getTableName(), null,
					null, null, null,
					null, null);
			
			// Like getServerUrl, only the first row is read.
			if (cursor.moveToNext()) {
				table.setValues(cursor);
			}
			cursor.close();
		}
		return table.getUdid();
	}

	public String getTenantId(){
		SQLiteDatabase db = mDBOpenHelper.getReadableDatabase();
		
		TenantTable table = new TenantTable();
		if (db != null) {
			Cursor cursor = db.query(table.getTableName(), null,
					null, null, null,
					null, null);
			
			if (cursor.moveToNext()) {
				table.setValues(cursor);
			}
			cursor.close();
		}
		return table.getTenantId();
	}
}
