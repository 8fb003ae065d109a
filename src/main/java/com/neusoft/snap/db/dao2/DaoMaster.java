package com.neusoft.snap.db.dao2;

import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.snap.SnapApplication;

import org.greenrobot.greendao.database.DatabaseOpenHelper;

/**
 * greenDAO master of the user's database: the schema version and the open helper that
 * UpgradeAwareDatabaseHelper extends.
 */
public class DaoMaster {

    /**
     * Same version as AppDatabaseHelper, which opens the same file.
     */
    public static final int SCHEMA_VERSION = 14;

    /**
     * Opens the current user's database, "<userId>.db", as AppDatabaseHelper does.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper() {
            super(SnapApplication.appContext, UserConfigManager.getInstance().getUserId4() + ".db", SCHEMA_VERSION);
        }
    }
}
