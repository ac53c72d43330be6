package com.yunos.cloudkit.lifecard.inter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yunos.cloudkit.init.CloudKitProfile;
import com.yunos.cloudkit.lifecard.action.TableId;
import com.yunos.cloudkit.tools.CKLOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store of the life cards got from the cloud: one row per card id with the card's JSON, its
 * expire time and whether the device has acknowledged it.
 */
public class LifeCardInter {

    private static final String TAG = LifeCardInter.class.getSimpleName();
    private static final String TABLE = TableId.LIFECARDINFO.name().toLowerCase();
    private static CardDbHelper sHelper;

    private static class CardDbHelper extends SQLiteOpenHelper {
        CardDbHelper(Context context) {
            super(context, "lifecard.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (cardId TEXT PRIMARY KEY, card TEXT NOT NULL,"
                    + " expireTime INTEGER, synced INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db() {
        if (sHelper == null) {
            sHelper = new CardDbHelper(CloudKitProfile.instance().getContext());
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * Stores the cards by their "cardId"; a card already stored is replaced and must be synced again.
     */
    public static synchronized void insert(JSONArray cards) {
        SQLiteDatabase db = db();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null || card.optString("cardId").length() == 0) {
                CKLOG.Error(TAG, "card without cardId: " + cards.opt(i));
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("cardId", card.optString("cardId"));
            values.put("card", card.toString());
            values.put("expireTime", card.optLong("expireTime", Long.MAX_VALUE));
            values.put("synced", 0);
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The stored cards that have not expired, or null when there are none.
     */
    public static synchronized JSONArray queryvalid() {
        JSONArray valid = new JSONArray();
        Cursor c = db().query(TABLE, new String[] {"card"}, "expireTime > ?",
                new String[] {String.valueOf(System.currentTimeMillis())}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                valid.put(new JSONObject(c.getString(0)));
            }
        } catch (JSONException e) {
            CKLOG.Error(TAG, "bad stored card: " + e);
        } finally {
            c.close();
        }
        return valid.length() == 0 ? null : valid;
    }

    /**
     * Marks the card as received by the device.
     */
    public static synchronized void updatesync(String cardId) {
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        db().update(TABLE, values, "cardId = ?", new String[] {cardId});
    }
}
