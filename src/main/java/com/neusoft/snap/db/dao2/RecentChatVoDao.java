/*
 * Gives DbMigrationHelper the recent table's name and the createTable it invokes when that table
 * is rebuilt.
 */
package com.neusoft.snap.db.dao2;

import org.greenrobot.greendao.database.Database;

/**
 * Schema of the recent table (RecentChatVO), as AppDatabaseHelper creates it.
 */
public class RecentChatVoDao {

    public static final String TABLENAME = "recent";

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No index or unique constraint is created, so the schema itself does not keep one row per
        // target.
        db.execSQL("CREATE TABLE " + constraint + "recent (id INTEGER PRIMARY KEY AUTOINCREMENT, targetid TEXT, targetname TEXT, lastmessage TEXT, lastMessageShow TEXT, time TEXT, msgtype TEXT, newmsgnum INTEGER, discussionGroupId TEXT, dept TEXT, creatorId TEXT, localSendState INTEGER,  recentAtMeInfos TEXT, avatartime TEXT, avatar TEXT, topTime INTEGER, topFlag INTEGER ,draft TEXT, draftTime INTEGER, msgUrlType TEXT  );");
    }
}
