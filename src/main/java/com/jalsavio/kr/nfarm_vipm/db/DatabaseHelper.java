/*
 * Owns push.db. It creates the push_log and location tables, inserts push rows and lists them
 * newest first, deletes rows and sets their check_yn value. open must be called before any row
 * method, since they all use the db field that it fills.
 */
package com.jalsavio.kr.nfarm_vipm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Received pushes, one row each, with the location table beside them. check_yn is "N" until the
 * push's benefit is received.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "push.db";
    private static final String TABLE = "push_log";
    /**
     * The number of rows in each queryPage page. Page n skips n*10 rows.
     */
    private static final int PAGE_SIZE = 10;
    private SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        // Schema version 1 with an empty onUpgrade, so raising the version would leave the
        // existing tables as they are.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses ids, so ordering by _id DESC gives insertion order with the
        // newest first.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, title TEXT,"
                + " imgurl TEXT, regdate TEXT, key TEXT, loadurl TEXT, check_yn TEXT NOT NULL DEFAULT 'N')");
        // Location ids are text and chosen by whoever writes the row, unlike the generated push
        // ids.
        db.execSQL("CREATE TABLE location (_id TEXT PRIMARY KEY, latitude REAL, longitude REAL, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public long insertLog(String message, String title, String imageUrl, String regDate, String key, String loadUrl) {
        ContentValues values = new ContentValues();
        values.put("msg", message);
        values.put("title", title);
        values.put("imgurl", imageUrl);
        values.put("regdate", regDate);
        values.put("key", key);
        values.put("loadurl", loadUrl);
        // Returns the new row id, or -1 if the insert fails. check_yn takes its default 'N'.
        return db.insert(TABLE, null, values);
    }

    /**
     * Every row, newest first.
     */
    public Cursor queryAll() {
        return db.query(TABLE, null, null, null, null, null, "_id DESC");
    }

    /**
     * One page of rows, newest first; page "0" holds the newest.
     */
    public Cursor queryPage(String page) {
        // Example: page "2" gives LIMIT 10 OFFSET 20, which is rows 21 to 30 counted from the
        // newest. A page that is not a number throws NumberFormatException.
        return db.rawQuery("SELECT * FROM " + TABLE + " ORDER BY _id DESC LIMIT ? OFFSET ?",
                new String[] { String.valueOf(PAGE_SIZE), String.valueOf(Integer.parseInt(page) * PAGE_SIZE) });
    }

    public void deleteItem(int id) {
        // An id with no matching row deletes nothing.
        db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void updateCheckYn(int id, String value) {
        ContentValues values = new ContentValues();
        values.put("check_yn", value);
        db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
    }
}
