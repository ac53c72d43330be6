/*
 * Keeps one local file path per package name in table app_process of the SQLite database
 * "fota.db", and saves, looks up and deletes these records by package name. The table is made when
 * the database file is first created, and version 1 has no upgrade steps.
 */
package com.yunos.cloudkit.fota.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloader's records, one per package of an update, in the database "fota.db".
 */
public class AppDBUtils extends SQLiteOpenHelper {

    private static final String TABLE = "app_process";

    public AppDBUtils(Context context) {
        super(context, "fota.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // packageName is the primary key, so each package has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (packageName TEXT PRIMARY KEY, localFile TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveAppProcessInfo(AppProcessInfo info) {
        ContentValues values = new ContentValues();
        values.put("packageName", info.getPackageName());
        values.put("localFile", info.getLocalFile());
        // CONFLICT_REPLACE makes a save for a package already stored overwrite its localFile
        // instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public AppProcessInfo getAppProcessInfoByPkgName(String packageName) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"localFile"}, "packageName = ?",
                new String[] {packageName}, null, null, null);
        try {
            // Returns null when the package has no row, and the finally block closes the cursor in
            // every case.
            return c.moveToFirst() ? new AppProcessInfo(packageName, c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    public void deleteAppProcessInfoByPkgName(String packageName) {
        // Deleting a package that has no row changes nothing.
        getWritableDatabase().delete(TABLE, "packageName = ?", new String[] {packageName});
    }
}
