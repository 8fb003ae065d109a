package com.neusoft.snap.db;

import android.database.Cursor;
import android.util.Log;

import org.greenrobot.greendao.database.Database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds tables on a schema upgrade and keeps their rows. Each DAO class names its table in
 * TABLENAME and builds it with createTable(Database, boolean); a listed table is copied aside,
 * dropped, created again by its DAO, and the columns both versions share are copied back.
 */
public class DbMigrationHelper {

    private static final String TAG = "DbMigrationHelper";
    private static DbMigrationHelper instance;

    public static synchronized DbMigrationHelper getInstance() {
        if (instance == null) {
            instance = new DbMigrationHelper();
        }
        return instance;
    }

    /**
     * Only tables both in tableNames and named by one of daoClasses are rebuilt. Classes without
     * TABLENAME or createTable (a session class) are skipped, and listed tables without a DAO are
     * left as they are.
     */
    public void migrate(Database db, List<String> tableNames, Class<?>... daoClasses) {
        for (Class<?> daoClass : daoClasses) {
            String table;
            Method createTable;
            try {
                table = (String) daoClass.getField("TABLENAME").get(null);
                createTable = daoClass.getMethod("createTable", Database.class, boolean.class);
            } catch (Exception e) {
                continue;
            }
            if (!tableNames.contains(table)) {
                continue;
            }
            String temp = table + "_temp";
            boolean existed = tableExists(db, table);
            if (existed) {
                db.execSQL("DROP TABLE IF EXISTS " + temp);
                db.execSQL("CREATE TEMPORARY TABLE " + temp + " AS SELECT * FROM " + table);
                db.execSQL("DROP TABLE " + table);
            }
            try {
                createTable.invoke(null, db, false);
            } catch (Exception e) {
                Log.e(TAG, "create " + table, e);
                throw new RuntimeException(e);
            }
            if (existed) {
                List<String> columns = getColumns(db, table);
                columns.retainAll(getColumns(db, temp));
                if (!columns.isEmpty()) {
                    String list = join(columns);
                    db.execSQL("INSERT INTO " + table + " (" + list + ") SELECT " + list + " FROM " + temp);
                }
                db.execSQL("DROP TABLE " + temp);
            }
        }
    }

    private boolean tableExists(Database db, String table) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private List<String> getColumns(Database db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            for (String name : cursor.getColumnNames()) {
                columns.add(name);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }

    private String join(List<String> columns) {
        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(column);
        }
        return builder.toString();
    }
}
