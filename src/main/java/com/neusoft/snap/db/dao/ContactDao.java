/*
 * Empties the local contact table through the shared helper from ContactDbHelper.getInstance and
 * then sets the table's AUTOINCREMENT counter in sqlite_sequence back to 0. clearContacts opens a
 * writable connection, deletes the rows, calls resetSequence on that same connection and closes it
 * in finally. An SQLException is printed and not rethrown.
 */
package com.neusoft.snap.db.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.snap.db.ContactDbHelper;

/**
 * 联系人数据访问类
 */
public class ContactDao {
	private Context context;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db = null;
	public ContactDao(Context context) {
		this.context = context;
		helper = ContactDbHelper.getInstance(context);
	}
	
	/**
	 * 重置contact表的id 
	 * @param db 数据库连接
	 */
	private synchronized void resetSequence(SQLiteDatabase db) {
		if(db.isOpen()){
			// 重置contact表的id
			db.rawQuery("select * from sqlite_sequence", null).close();
			// With seq at 0, SQLite hands out 1 as the next contact id; if contact has no row in
			// sqlite_sequence, nothing is updated.
			db.execSQL("update sqlite_sequence set seq=0 where name = 'contact'");
		}
	}
	
	/**
	 * 清空所有本地联系人
	 * 
	 */
	public synchronized void clearContacts(){
		db = helper.getWritableDatabase();
		if (db.isOpen()) {
			try {
				db.execSQL("delete from contact");
				// 重置contact表的id
				resetSequence(db);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}
	
}
