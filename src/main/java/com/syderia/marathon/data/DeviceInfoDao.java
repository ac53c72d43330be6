/*
 * Maps DeviceInfo entities to rows of DEVICE_INFO for greenDAO. The Properties ordinals give each
 * field's column position. bindValues writes an entity into an insert or update statement in that
 * order, and readEntity reads a cursor row back starting at an offset. After an insert, the new
 * row id is written back into the entity.
 */
package com.syderia.marathon.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.syderia.marathon.data.model.DeviceInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of table DEVICE_INFO. An ICCID is stored once: inserting it again throws.
 */
public class DeviceInfoDao extends AbstractDao<DeviceInfo, Long> {

    public static final String TABLENAME = "DEVICE_INFO";

    public static class Properties {
        /**
         * These ordinals must match the column order in createTable, the bind indexes (ordinal +
         * 1) in bindValues and the cursor offsets in readEntity; changing one means changing all
         * of them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Imei = new Property(1, String.class, "imei", false, "IMEI");
        public final static Property Iccid = new Property(2, String.class, "iccid", false, "ICCID");
        public final static Property Phone_number = new Property(3, String.class, "phone_number", false, "PHONE_NUMBER");
        public final static Property Time = new Property(4, java.util.Date.class, "time", false, "TIME");
    }

    public DeviceInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists false, this fails if the table already exists. SQLite allows several
        // NULLs in a UNIQUE column, so only non-null ICCIDs are kept unique. TIME holds Date
        // milliseconds, not seconds.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"IMEI\" TEXT," +
                "\"ICCID\" TEXT UNIQUE ," +
                "\"PHONE_NUMBER\" TEXT," +
                "\"TIME\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_INFO\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DeviceInfo entity) {
        // greenDAO reuses the statement, so the old bindings are cleared first. Any null field is
        // then left unbound and stored as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        if (entity.getImei() != null) {
            stmt.bindString(2, entity.getImei());
        }
        if (entity.getIccid() != null) {
            stmt.bindString(3, entity.getIccid());
        }
        if (entity.getPhone_number() != null) {
            stmt.bindString(4, entity.getPhone_number());
        }
        if (entity.getTime() != null) {
            stmt.bindLong(5, entity.getTime().getTime());
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected DeviceInfo readEntity(Cursor cursor, int offset) {
        DeviceInfo entity = new DeviceInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, DeviceInfo entity, int offset) {
        // Columns are read at offset plus their ordinal. Each one is checked for NULL, so a
        // missing value comes back as null rather than 0 or an empty string.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setImei(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIccid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPhone_number(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
    }

    @Override
    protected Long updateKeyAfterInsert(DeviceInfo entity, long rowId) {
        // rowId equals _id, because _id is declared INTEGER PRIMARY KEY and so aliases the SQLite
        // rowid.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(DeviceInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
