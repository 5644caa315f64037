// Stand-in for the Aliyun log client's local store: log groups kept in a small SQLite table of the
// application's until they are sent.
package com.aliyun.sls.android.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SLSDatabaseManager {
    private static final String TABLE = "sls_log";
    private static SLSDatabaseManager instance;

    public static synchronized SLSDatabaseManager getInstance() {
        if (instance == null) {
            instance = new SLSDatabaseManager();
        }
        return instance;
    }

    public synchronized void insertRecordIntoDB(LogEntity entity) {
        SQLiteDatabase db = open();
        try {
            ContentValues values = new ContentValues();
            values.put("endpoint", entity.getEndPoint());
            values.put("project", entity.getProject());
            values.put("store", entity.getStore());
            values.put("content", entity.getJsonString());
            values.put("timestamp", entity.getTimestamp());
            entity.id = db.insertOrThrow(TABLE, null, values);
        } finally {
            db.close();
        }
    }

    /** Every stored group, oldest first. */
    public synchronized List<LogEntity> queryRecordFromDB() {
        List<LogEntity> list = new ArrayList<LogEntity>();
        SQLiteDatabase db = open();
        Cursor c = null;
        try {
            c = db.query(TABLE, new String[]{"id", "endpoint", "project", "store", "content", "timestamp"},
                    null, null, null, null, "id");
            while (c.moveToNext()) {
                LogEntity e = new LogEntity();
                e.id = c.getLong(0);
                e.setEndPoint(c.getString(1));
                e.setProject(c.getString(2));
                e.setStore(c.getString(3));
                e.setJsonString(c.getString(4));
                e.setTimestamp(c.getLong(5));
                list.add(e);
            }
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return list;
    }

    public synchronized void deleteRecordFromDB(LogEntity entity) {
        SQLiteDatabase db = open();
        try {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(entity.id)});
        } finally {
            db.close();
        }
    }

    /** The callers pass no context: the store belongs to the running application. */
    private SQLiteDatabase open() {
        Context context;
        try {
            // The real manager must first be given a context through setupDB. This stub needs no
            // setup: it finds the running Application through ActivityThread on every call and
            // throws if there is none.
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
        // Builds a fresh helper and closes the database after every call, whereas the real manager
        // keeps one greenDAO session open.
        return new SQLiteOpenHelper(context, "sls_log.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT,"
                        + " project TEXT, store TEXT, content TEXT, timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }
}
