/*
 * Empties the local group table mygroup through the helper from GroupDbHelper.getInstance, then
 * sets its AUTOINCREMENT counter in sqlite_sequence back to 0 so new rows are numbered from 1
 * again. clearGroups deletes the rows and calls resetSequence on the same open connection before
 * closing it in finally. An SQLException is printed and does not reach the caller.
 */
package com.neusoft.snap.db.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.snap.db.GroupDbHelper;
import com.neusoft.snap.vo.GroupsInfoVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组数据访问类
 * 
 */
public class GroupDao {

	private List<GroupsInfoVO> groupList = new ArrayList<GroupsInfoVO>(); // 本地DB群组列表
	private List<GroupsInfoVO> groupListBackup = new ArrayList<GroupsInfoVO>(); // 本地DB群组列表备份
	private List<GroupsInfoVO> groupListTemp = new ArrayList<GroupsInfoVO>(); // 本地DB群组列表临时备份

	private Context context;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db = null;

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public GroupDao(Context context) {
		this.context = context;
		helper = GroupDbHelper.getInstance(context);
	}

	/**
	 * 重置mygroup表的id
	 * 
	 * @param db
	 *            数据库连接
	 */
	private synchronized void resetSequence(SQLiteDatabase db) {
		if (db.isOpen()) {
			// 重置mygroup表的id
			db.rawQuery("select * from sqlite_sequence", null).close();
			// Matches only the sqlite_sequence row for mygroup, so counters of other AUTOINCREMENT
			// tables are untouched.
			db.execSQL("update sqlite_sequence set seq=0 where name = 'mygroup'");
		}
	}

	/**
	 * 清空所有本地群组
	 * 
	 */
	public synchronized void clearGroups() {
		// The connection is kept in the db field and closed in finally, so each call fetches a new
		// one from the helper; resetSequence has to run before that close.
		db = helper.getWritableDatabase();
		if (db.isOpen()) {
			try {
				db.execSQL("delete from mygroup");
				// 重置mygroup表的id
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
