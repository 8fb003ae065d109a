/*
 * Creates the local contact SQLite database, with one row per contact keyed by a unique userId,
 * and hands out one shared helper per process through getInstance.
 */
package com.neusoft.snap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 通讯录数据库帮助类
 */
public class ContactDbHelper extends SQLiteOpenHelper {
    /**
     * 通讯录数据库版本
     */
    private static final int CONTACT_DB_VERSION = 2;
    /**
     * 通讯录数据库名称
     */
    private static final String CONTACT_DB_NAME = "mycontact.db";

    /**
     * 数据库操作帮助类对象实例
     */
    private static SQLiteOpenHelper instance;

    /**
     * 构造函数
     *
     * @param context Android上下文
     */
    public ContactDbHelper(Context context) {
        // SQLiteOpenHelper calls onCreate only when the file does not exist yet, and onUpgrade
        // when an existing file has a version lower than 2.
        super(context, CONTACT_DB_NAME, null, CONTACT_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String sql = "CREATE TABLE contact" +
                " (_id integer primary key autoincrement," +
                "userId text,userName text, relation text, pos text, mobilephone text, gender text, email text, dept text, avatarUrl text, sortLetters text)";
        database.execSQL(sql);

        // With this unique index, inserting a second row with the same userId fails with a
        // constraint error, so refreshing a contact needs replace or update.
        sql = "create unique index idx_userid on contact(userId)";
        database.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 获取数据库操作帮助类实例
     *
     * @param context Android上下文
     * @return 数据库帮助类实例
     */
    public static synchronized SQLiteOpenHelper getInstance(Context context) {
        // Synchronized on the class, so concurrent first calls still build only one helper; the
        // context of the first call is the one kept.
        if (instance == null)
            instance = new ContactDbHelper(context);

        return instance;
    }
}
