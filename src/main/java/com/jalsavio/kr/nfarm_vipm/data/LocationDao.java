/*
 * Opens the push database read-only through DatabaseHelper and looks up one location row by its
 * text id. open must be called before findLocation, and close releases the helper's database.
 */
package com.jalsavio.kr.nfarm_vipm.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalsavio.kr.nfarm_vipm.db.DatabaseHelper;

/**
 * Reads the location table that sits beside the pushes in the push database.
 */
public class LocationDao {
    private DatabaseHelper helper;
    private SQLiteDatabase db;

    public LocationDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        // On first use this also creates push.db with both tables, through
        // DatabaseHelper.onCreate.
        db = helper.getReadableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * The location stored under id, or null when there is none.
     */
    public LocationInfo findLocation(String id) {
        // Only the first row is read. _id is the primary key, so at most one row matches.
        Cursor cursor = db.query("location", null, "_id = ?", new String[] { id }, null, null, null);
        LocationInfo location = null;
        if (cursor.moveToFirst()) {
            location = new LocationInfo();
            location.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            location.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            location.title = cursor.getString(cursor.getColumnIndex("title"));
        }
        cursor.close();
        return location;
    }
}
