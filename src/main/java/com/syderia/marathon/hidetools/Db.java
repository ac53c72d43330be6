/*
 * Lazily opens the phoneMarathon database once and caches one DaoSession in a static field. Every
 * caller then shares that session, whatever context it passes later.
 */
package com.syderia.marathon.hidetools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syderia.marathon.data.DaoMaster;
import com.syderia.marathon.data.DaoSession;

public class Db {
	private static DaoSession defaultDaoSession;
	
	public static final String DEFAULT_DATABASE_NAME = "phoneMarathon";  

    public static DaoSession getDefaultDaoSession(Context context) {
    	if (defaultDaoSession==null) {
			// The application context keeps the cached helper from holding a reference to the
			// calling activity.
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DEFAULT_DATABASE_NAME, null);
			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);
			defaultDaoSession = daoMaster.newSession();
		}
        return defaultDaoSession;
    }
}
