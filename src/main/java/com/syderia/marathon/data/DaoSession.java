/*
 * Holds the DeviceInfoDao for one greenDAO session, with an identity scope of the type passed in.
 */
package com.syderia.marathon.data;

import android.database.sqlite.SQLiteDatabase;

import com.syderia.marathon.data.model.DeviceInfo;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DeviceInfoDao deviceInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning gives this session its own identity scope and leaves the master's shared config
        // untouched. DeviceInfoDao must already be registered in the map, or get returns null and
        // clone throws.
        DaoConfig deviceInfoDaoConfig = daoConfigMap.get(DeviceInfoDao.class).clone();
        deviceInfoDaoConfig.initIdentityScope(type);
        deviceInfoDao = new DeviceInfoDao(deviceInfoDaoConfig, this);
        registerDao(DeviceInfo.class, deviceInfoDao);
    }

    public DeviceInfoDao getDeviceInfoDao() {
        return deviceInfoDao;
    }
}
