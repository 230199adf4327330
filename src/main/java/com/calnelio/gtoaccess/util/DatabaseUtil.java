/*
 * Stores each site's per-cell settings (device id, tag, show and notification flags) in one SQLite
 * table keyed by site id. updateDeviceLocalData swaps a site's whole row set inside one
 * transaction, and getDeviceLocalData reads it back into model objects. Each call opens its own
 * writable database and closes it when done. Booleans are kept as the integers 1 and 0 and turned
 * back with a non-zero test.
 */
package com.calnelio.gtoaccess.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database of the cells' local settings, one row per cell of a site.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

    /**
     * No primary key or unique constraint, so duplicate device ids in one list are stored as
     * separate rows and all read back.
     */
    private static final String TABLE = "device_local_data";

    private DatabaseUtil(Context context) {
        // Schema version 1, so onCreate runs only when the database file does not exist yet.
        super(context, "gto_access.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (site_id TEXT NOT NULL, site_name TEXT, device_id TEXT NOT NULL,"
                + " tag INTEGER NOT NULL, show INTEGER NOT NULL, receive_notification INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each caller gets a fresh helper on the application context and must close the returned
     * database itself.
     */
    private static SQLiteDatabase open() {
        return new DatabaseUtil(GtoApplication.getAppContext()).getWritableDatabase();
    }

    /** Replaces the site's stored rows with the given list. */
    public static void updateDeviceLocalData(String siteId, String siteName, List<HomeDeviceLocalData> localData) {
        SQLiteDatabase db = open();
        // The delete and the inserts share one transaction: if an insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the old rows
        // in place.
        db.beginTransaction();
        try {
            // An empty list therefore just clears the site's rows.
            db.delete(TABLE, "site_id = ?", new String[]{siteId});
            for (HomeDeviceLocalData data : localData) {
                ContentValues values = new ContentValues();
                values.put("site_id", siteId);
                values.put("site_name", siteName);
                values.put("device_id", data.getDeviceId());
                values.put("tag", data.getTag());
                values.put("show", data.isShow() ? 1 : 0);
                values.put("receive_notification", data.isReceiveNotification() ? 1 : 0);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static List<HomeDeviceLocalData> getDeviceLocalData(String siteId) {
        List<HomeDeviceLocalData> list = new ArrayList<>();
        SQLiteDatabase db = open();
        // The column order here fixes the cursor indices 0 to 3 used below; a site with no rows
        // yields an empty list, never null.
        try (Cursor cursor = db.query(TABLE, new String[]{"device_id", "tag", "show", "receive_notification"},
                "site_id = ?", new String[]{siteId}, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(new HomeDeviceLocalData(cursor.getString(0), cursor.getInt(1),
                        cursor.getInt(2) != 0, cursor.getInt(3) != 0));
            }
        } finally {
            db.close();
        }
        return list;
    }
}
