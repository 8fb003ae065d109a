/*
 * Opens a per-user SQLite database named after the current user id, keeps one shared helper for
 * it, and defines its schema at version 14. onCreate builds the full current schema for a new
 * file. onUpgrade moves an older file forward through numbered blocks that add columns or rebuild
 * tables. getInstance fixes the file name at first use, so releaseInstance must run before another
 * user's database can be opened through it. A schema change belongs in onCreate and in a new
 * onUpgrade block, together with a higher version number.
 */
package com.neusoft.snap.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.nmaf.im.UserConfigManager;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared by getInstance and releaseInstance; it is null until first use and again after a
     * release.
     */
    private static AppDatabaseHelper sInstance;


    /**
     * Each user gets a separate file; for example, user id 1001 gives 1001.db. The name is read
     * only when the helper is constructed.
     */
    private static String getDbName() {
        String name = UserConfigManager.getInstance().getUserId4();
        return name + ".db";
    }

    private AppDatabaseHelper(Context context) {
        // Version 14 must equal the highest bound tested in onUpgrade; raising it without adding a
        // block leaves existing files unchanged.
        super(context, getDbName(), null, 14);
    }

    /**
     * Only the first call's context is used to build the helper. Later calls return the same
     * object whatever context they pass, until releaseInstance clears it.
     */
    public static synchronized AppDatabaseHelper getInstance(Context context) {
        if (sInstance == null)
            synchronized (AppDatabaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new AppDatabaseHelper(context);
                }
            }
        return sInstance;
    }

    /**
     * Acts on the shared instance rather than on this object alone. Getting the writable database
     * may open or create the file just to close it. Any failure is logged, and the reference is
     * still cleared, so the next getInstance builds a helper for whichever user is then current.
     */
    public void releaseInstance() {
        if (sInstance != null) {
            try {
                sInstance.getWritableDatabase().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sInstance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file gets the full recent layout here, and onUpgrade never runs for it, so this
        // layout must match what the upgrade blocks produce.
        db.execSQL("CREATE TABLE IF NOT EXISTS recent (id INTEGER PRIMARY KEY AUTOINCREMENT, targetid TEXT, targetname TEXT, lastmessage TEXT, lastMessageShow TEXT, time TEXT, msgtype TEXT, newmsgnum INTEGER, discussionGroupId TEXT, dept TEXT, creatorId TEXT, localSendState INTEGER,  recentAtMeInfos TEXT, avatartime TEXT, avatar TEXT, topTime INTEGER, topFlag INTEGER ,draft TEXT, draftTime INTEGER, msgUrlType TEXT  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, mid VARCHAR(36), bothid TEXT, read_state INTEGER, send_state INTEGER, date INTEGER, body TEXT, data BLOB, ttl INTEGER, end_date INTEGER, media_type TEXT, live_state INTEGER, msg_type TEXT, record_state INTEGER, msg TEXT); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, vp TEXT, relation TEXT, pos TEXT, mobilephone TEXT, telephone TEXT, email TEXT, dept TEXT, sortletter TEXT,  gender TEXT,  type INTEGER,  location TEXT,  birthday TEXT,  staffId TEXT,  hasOuters INTEGER,  region TEXT,  address TEXT,  fax TEXT,  signature TEXT,  starFriend INTEGER,  adminState INTEGER,  name TEXT, introduce TEXT, deptInfos TEXT, outerDepts TEXT, notShowFields TEXT, hide INTEGER, hideMobile INTEGER, company TEXT, workPlace TEXT, mobilecontactname TEXT, authentication TEXT, thirdUserId TEXT, friendSwitch INTEGER  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_task (id INTEGER PRIMARY KEY AUTOINCREMENT, upload_task_id INTEGER, upload_target_id TEXT, upload_target_type TEXT, upload_state INTEGER, upload_file_params TEXT, upload_url TEXT, upload_file_url TEXT, upload_file_length INTEGER, upload_progress INTEGER, upload_msg TEXT, upload_file_name TEXT, upload_path_id TEXT, upload_current_pos INTEGER  );");
        // 创建联系人表的索引
        db.execSQL("create unique index idx_userid on contact(userid)");
        // Both indexes lead with bothid, so lookups by bothid ordered by id, with or without a
        // read_state filter, can use an index instead of scanning messages.
        db.execSQL("CREATE INDEX IF NOT EXISTS bid_idx_messages ON messages(bothid, id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS bid_read_state_idx_messages ON messages(bothid, read_state, id);");
    }

    // 升级，加字段
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps are cumulative: a database at version N runs every block whose bound exceeds N, in
        // this order, so a block must not assume a later one has run. Blocks wrapped in try/catch,
        // or run through execLogged, log a failed statement and go on. The others throw, which aborts the upgrade and leaves
        // the database at its old version.
        if (oldVersion < 2) {
            // Adding a column that already exists raises SQLException, which is logged and
            // skipped.
            try {
                db.execSQL("ALTER TABLE recent ADD COLUMN newmsgnum INTEGER default 0");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 3) {
            try {
                // Dropping recent discards its rows. The recreated table already has every current
                // column, so the later recent ALTERs in the blocks for 4, 9, 11 and 14 fail as
                // duplicates and are only logged. Example: from version 2 this block runs, then
                // the version 4 ALTER of recentAtMeInfos fails and is logged.
                db.execSQL("DROP TABLE recent");
                db.execSQL("CREATE TABLE IF NOT EXISTS recent (id INTEGER PRIMARY KEY AUTOINCREMENT, targetid TEXT, targetname TEXT, lastmessage TEXT, lastMessageShow TEXT, time TEXT, msgtype TEXT, newmsgnum INTEGER, discussionGroupId TEXT, dept TEXT, creatorId TEXT, localSendState INTEGER,  recentAtMeInfos TEXT, avatartime TEXT, avatar TEXT, topTime INTEGER, topFlag INTEGER ,draft TEXT, draftTime INTEGER, msgUrlType TEXT  );");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE recent ADD COLUMN recentAtMeInfos TEXT ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


        if (oldVersion < 5) {
            try {
                // add the contact table
                db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, vp TEXT, relation TEXT, pos TEXT, mobilephone TEXT, telephone TEXT, email TEXT, dept TEXT, sortletter TEXT,  gender TEXT,  type INTEGER,  location TEXT,  birthday TEXT,  staffId TEXT,  hasOuters INTEGER,  region TEXT,  address TEXT,  fax TEXT,  signature TEXT,  starFriend INTEGER,  adminState INTEGER,  name TEXT, introduce TEXT, deptInfos TEXT, outerDepts TEXT, notShowFields TEXT, hide INTEGER, hideMobile INTEGER, company TEXT, workPlace TEXT, mobilecontactname TEXT, authentication TEXT, thirdUserId TEXT, friendSwitch INTEGER  );");
                // Without IF NOT EXISTS this throws when the index already exists, and the catch
                // absorbs that.
                db.execSQL("create unique index idx_userid on contact(userid)");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 6) {
            try {
                // Rows are never copied from messagesOld into the new table, and messagesOld is
                // dropped at the end, so existing messages are discarded.
                db.execSQL("ALTER TABLE messages RENAME TO messagesOld");
                // init new table
                db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, mid VARCHAR(36), bothid TEXT, read_state INTEGER, send_state INTEGER, date INTEGER, body TEXT, data BLOB, ttl INTEGER, end_date INTEGER, media_type TEXT, live_state INTEGER, msg_type TEXT, record_state INTEGER, msg TEXT); ");
                db.execSQL("CREATE INDEX IF NOT EXISTS bid_idx_messages ON messages(bothid, id);");
                db.execSQL("CREATE INDEX IF NOT EXISTS bid_read_state_idx_messages ON messages(bothid, read_state, id);");
                db.execSQL("DROP TABLE messagesOld");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // When contact already has a column, that ALTER fails and is logged, as happens after the
        // version 5 block has just created the table with all of them.
        if (oldVersion < 7) {
            execLogged(db, "ALTER TABLE contact ADD COLUMN type INTEGER ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN location TEXT ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN birthday TEXT ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN staffId TEXT ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN hasOuters INTEGER ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN region TEXT ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN address TEXT ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN fax TEXT ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN signature TEXT ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN starFriend INTEGER ");
            execLogged(db, "ALTER TABLE contact ADD COLUMN adminState INTEGER ");
        }

        // Limited to versions 6 and 7 because files below 6 got a recreated messages table that
        // already has record_state. It is not wrapped, so a failure throws and aborts the whole
        // upgrade. Example: oldVersion 7 runs it; oldVersion 4 skips it.
        if (oldVersion < 8 && oldVersion >= 6) {
            db.execSQL("ALTER TABLE messages ADD COLUMN record_state INTEGER ");
        }

        if (oldVersion < 9) {
            execLogged(db, "ALTER TABLE recent ADD COLUMN avatartime TEXT ");
        }

        if (oldVersion < 10) {
            // Drops contact with all its rows and rebuilds it with the current columns. It is not
            // wrapped, so a failure aborts the upgrade.
            db.execSQL("DROP TABLE IF EXISTS contact");
            db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, vp TEXT, relation TEXT, pos TEXT, mobilephone TEXT, telephone TEXT, email TEXT, dept TEXT, sortletter TEXT,  gender TEXT,  type INTEGER,  location TEXT,  birthday TEXT,  staffId TEXT,  hasOuters INTEGER,  region TEXT,  address TEXT,  fax TEXT,  signature TEXT,  starFriend INTEGER,  adminState INTEGER,  name TEXT, introduce TEXT, deptInfos TEXT, outerDepts TEXT, notShowFields TEXT, hide INTEGER, hideMobile INTEGER, company TEXT, workPlace TEXT, mobilecontactname TEXT, authentication TEXT, thirdUserId TEXT, friendSwitch INTEGER  );");
        }

        if (oldVersion < 11) {
            try {
                db.execSQL("ALTER TABLE recent ADD COLUMN avatar TEXT ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (oldVersion  < 12) {
            // Because the blocks are cumulative, a file at version 9 drops and rebuilds contact
            // three times in a row, in the blocks for 10, 12 and 13. Each time the result is the
            // same empty table.
            db.execSQL("DROP TABLE IF EXISTS contact");
            db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, vp TEXT, relation TEXT, pos TEXT, mobilephone TEXT, telephone TEXT, email TEXT, dept TEXT, sortletter TEXT,  gender TEXT,  type INTEGER,  location TEXT,  birthday TEXT,  staffId TEXT,  hasOuters INTEGER,  region TEXT,  address TEXT,  fax TEXT,  signature TEXT,  starFriend INTEGER,  adminState INTEGER,  name TEXT, introduce TEXT, deptInfos TEXT, outerDepts TEXT, notShowFields TEXT, hide INTEGER, hideMobile INTEGER, company TEXT, workPlace TEXT, mobilecontactname TEXT, authentication TEXT, thirdUserId TEXT, friendSwitch INTEGER  );");
        }
        if (oldVersion  < 13) {
            db.execSQL("DROP TABLE IF EXISTS contact");
            db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, vp TEXT, relation TEXT, pos TEXT, mobilephone TEXT, telephone TEXT, email TEXT, dept TEXT, sortletter TEXT,  gender TEXT,  type INTEGER,  location TEXT,  birthday TEXT,  staffId TEXT,  hasOuters INTEGER,  region TEXT,  address TEXT,  fax TEXT,  signature TEXT,  starFriend INTEGER,  adminState INTEGER,  name TEXT, introduce TEXT, deptInfos TEXT, outerDepts TEXT, notShowFields TEXT, hide INTEGER, hideMobile INTEGER, company TEXT, workPlace TEXT, mobilecontactname TEXT, authentication TEXT, thirdUserId TEXT, friendSwitch INTEGER  );");
        }
        if (oldVersion  < 14) {
            // Each statement logs its own failure, so a failing statement does not skip the ones
            // after it, including the upload_task creation.
            try {
                execLogged(db, "ALTER TABLE recent ADD COLUMN topTime TEXT ");
                execLogged(db, "ALTER TABLE recent ADD COLUMN topFlag INTEGER ");
                execLogged(db, "ALTER TABLE messages ADD COLUMN msg TEXT ");
                execLogged(db, "ALTER TABLE contact ADD COLUMN friendSwitch INTEGER ");
                execLogged(db, "ALTER TABLE recent ADD COLUMN draft TEXT ");
                execLogged(db, "ALTER TABLE recent ADD COLUMN draftTime INTEGER ");
                execLogged(db, "CREATE TABLE IF NOT EXISTS upload_task (id INTEGER PRIMARY KEY AUTOINCREMENT, upload_task_id INTEGER, upload_target_id TEXT, upload_target_type TEXT, upload_state INTEGER, upload_file_params TEXT, upload_url TEXT, upload_file_url TEXT, upload_file_length INTEGER, upload_progress INTEGER, upload_msg TEXT, upload_file_name TEXT, upload_path_id TEXT, upload_current_pos INTEGER  );");
				execLogged(db, "ALTER TABLE recent ADD COLUMN lastMessageShow TEXT ");
                execLogged(db, "ALTER TABLE recent ADD COLUMN msgUrlType TEXT ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Catches only SQLException; other runtime exceptions still propagate out of onUpgrade.
     */
    private static void execLogged(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
