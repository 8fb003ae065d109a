/*
 * Holds the table name and the createTable that DbMigrationHelper calls to rebuild the messages
 * table and both of its indexes in one step.
 */
package com.neusoft.snap.db.dao2;

import org.greenrobot.greendao.database.Database;

/**
 * Schema of the messages table (MessageVO), as AppDatabaseHelper creates it.
 */
public class MessageVoDao {

    public static final String TABLENAME = "messages";

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "messages (id INTEGER PRIMARY KEY AUTOINCREMENT, mid VARCHAR(36), bothid TEXT, read_state INTEGER, send_state INTEGER, date INTEGER, body TEXT, data BLOB, ttl INTEGER, end_date INTEGER, media_type TEXT, live_state INTEGER, msg_type TEXT, record_state INTEGER, msg TEXT); ");
        // Both indexes lead with bothid, so lookups within one conversation in id order, with or
        // without read_state, can use them.
        db.execSQL("CREATE INDEX IF NOT EXISTS bid_idx_messages ON messages(bothid, id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS bid_read_state_idx_messages ON messages(bothid, read_state, id);");
    }
}
