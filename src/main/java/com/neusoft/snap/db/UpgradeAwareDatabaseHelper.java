/*
 * Runs the base greenDAO upgrade, then, whenever the schema version rises, asks DbMigrationHelper
 * to migrate the messages, recent, contact and upload_task tables for the listed DAO classes.
 */
package com.neusoft.snap.db;

import com.neusoft.snap.db.dao2.ContactsInfoDao;
import com.neusoft.snap.db.dao2.DaoMaster;
import com.neusoft.snap.db.dao2.DaoSession2;
import com.neusoft.snap.db.dao2.MessageVoDao;
import com.neusoft.snap.db.dao2.RecentChatVoDao;

import java.util.ArrayList;

import org.greenrobot.greendao.database.Database;

/**
 * 数据库升级适配类
 */
public class UpgradeAwareDatabaseHelper extends DaoMaster.OpenHelper {

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // These table names match the tables that AppDatabaseHelper creates.
        ArrayList<String> entityNames = new ArrayList<>();
        entityNames.add("messages");
        entityNames.add("recent");
        entityNames.add("contact");
        entityNames.add("upload_task");

        //比较新老版本大小
        if (newVersion > oldVersion) {
            DbMigrationHelper.getInstance().migrate(db, entityNames, MessageVoDao.class, RecentChatVoDao.class, ContactsInfoDao.class, DaoSession2.class);
        }

    }
}
