/*
 * Supplies the two members DbMigrationHelper looks up by reflection, the table name and a static
 * createTable taking a Database and a flag, so that the contact table can be dropped and built
 * again in this exact shape.
 */
package com.neusoft.snap.db.dao2;

import org.greenrobot.greendao.database.Database;

/**
 * Schema of the contact table (ContactsInfoVO), as AppDatabaseHelper creates it.
 */
public class ContactsInfoDao {

    public static final String TABLENAME = "contact";

    public static void createTable(Database db, boolean ifNotExists) {
        // With the flag false the statement fails if contact already exists; migrate passes false
        // only after it has dropped any existing table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "contact (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, username TEXT, vp TEXT, relation TEXT, pos TEXT, mobilephone TEXT, telephone TEXT, email TEXT, dept TEXT, sortletter TEXT,  gender TEXT,  type INTEGER,  location TEXT,  birthday TEXT,  staffId TEXT,  hasOuters INTEGER,  region TEXT,  address TEXT,  fax TEXT,  signature TEXT,  starFriend INTEGER,  adminState INTEGER,  name TEXT, introduce TEXT, deptInfos TEXT, outerDepts TEXT, notShowFields TEXT, hide INTEGER, hideMobile INTEGER, company TEXT, workPlace TEXT, mobilecontactname TEXT, authentication TEXT, thirdUserId TEXT, friendSwitch INTEGER  );");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_userid on contact(userid)");
    }
}
