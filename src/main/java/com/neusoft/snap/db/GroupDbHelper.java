/*
 * Creates the local group SQLite database with a single mygroup table and hands out one shared
 * helper per process via getInstance, in the same pattern as ContactDbHelper.
 */
package com.neusoft.snap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 我的群组数据库帮助类
 */
public class GroupDbHelper extends SQLiteOpenHelper {
    /**
     * 数据库版本号
     */
    private static final int GROUP_DB_VERSION = 1;

    /**
     * 数据库名称
     */
    private static final String GROUP_DB_NAME = "mygroup.db";

    /**
     * 数据库操作帮助对象实例
     */
    private static SQLiteOpenHelper instance;

    /**
     * 构造函数
     *
     * @param context Android上下文
     */
    public GroupDbHelper(Context context) {
        super(context, GROUP_DB_NAME, null, GROUP_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // group_id is the local autoincrement row key, while groupId holds the group's own
        // identifier and is the column made unique below; all other columns are text.
        String sql = "CREATE TABLE mygroup" +
                " (group_id integer primary key autoincrement, adminState text, applyState text, owner text, description text, followState text, " +
                "groupId text, " +
                "groupSmallLogo text, memberState text, name text," +
                " publicity text)";
        database.execSQL(sql);

        // An insert that repeats an existing groupId fails with a constraint error, so each group
        // is stored at most once.
        sql = "create unique index idx_groupid on mygroup(groupId)";
        database.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 获取数据库操作帮助对象实例
     *
     * @param context
     * @return 数据库操作帮助对象实例
     */
    public static synchronized SQLiteOpenHelper getInstance(Context context) {
        // The class-level lock keeps the lazy creation to one instance, and later calls ignore
        // their context argument.
        if (instance == null)
            instance = new GroupDbHelper(context);

        return instance;
    }
}
