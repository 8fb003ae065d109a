package com.neusoft.snap.db.dao2;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;

/**
 * greenDAO session over the user's database.
 */
public class DaoSession2 extends AbstractDaoSession {

    public DaoSession2(Database db) {
        super(db);
    }
}
