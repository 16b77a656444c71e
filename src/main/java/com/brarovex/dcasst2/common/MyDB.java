/*
 * Process-wide single instance that owns one SQLite database holding GPS fixes in GPS_RECORD.
 * getUserDB builds the helper on first use and reopens the writable connection if close() was
 * called, so fetch the instance through it rather than keeping one across a close. Query methods
 * return open cursors that the caller must close; isGPSHasRecord closes its own.
 */
package com.brarovex.dcasst2.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDB {
    /**
     * Built from the first context passed to getUserDB; later contexts are ignored.
     */
    private static MyDB myDB = null;
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    private static final String DB_DATABASE_NAME = "MyDatabases.db";
    private static final int DB_VERSION = 1;

    /**
     * Coordinates are stored as TEXT and rec_time as a number; each row holds two lot/lat pairs,
     * the second in the baidu_ columns.
     */
    private final String SQL_GPS_RECORD = "create table if not exists GPS_RECORD ( " +
            "gpx_idx INTEGER primary key autoincrement, " +
            "lot TEXT, " +
            "lat TEXT, " +
            "alt TEXT, " +
            "rec_time LONG ," +
            "baidu_lot TEXT, " +
            "baidu_lat TEXT )";


    String TAG = MyDBHelper.class.getSimpleName();

    private MyDB(Context context) {
        myDBHelper = new MyDBHelper(context, DB_DATABASE_NAME, null, DB_VERSION);
        //Open db
        db = myDBHelper.getWritableDatabase();
    }

    public static MyDB getUserDB(Context context) {
        if (myDB == null) {
            myDB = new MyDB(context);
        }
        // Covers the case where close() was called on the shared instance: a new writable
        // connection replaces the closed one.
        if(!myDB.db.isOpen()){
            myDB.db = myDB.myDBHelper.getWritableDatabase();
            Log.i("T-DB", "db.open");
        }
        return myDB;
    }


    public void close() {
        db.close();
        Log.i("T-DB", "db.close");
    }

    public boolean isopen(){
        return db.isOpen();
    }

    /**
     * Returns the helper of the argument, not of this instance.
     */
    public MyDBHelper getDbHelper(MyDB db){
        return db.myDBHelper;
    }

    private class MyDBHelper extends SQLiteOpenHelper {
        public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, so the table exists before any
            // insert.
            db.execSQL(SQL_GPS_RECORD);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public void insertGPS(double lot, double lat, double alt, long rec_time, double bai_lot, double bai_lat) {
        // Passing NULL for gpx_idx lets autoincrement assign it; each double is turned to text and
        // quoted, e.g. lot 121.5 is stored as '121.5', while rec_time goes in unquoted.
        db.execSQL("insert into GPS_RECORD values(NULL,'" + lot + "','" + lat + "','" + alt + "'," + rec_time + ",'" + bai_lot + "','" + bai_lat + "')");
    }

    public Cursor queryForGoogleDrawline() {
        return db.rawQuery("SELECT gpx_idx, lot, lat, rec_time FROM GPS_RECORD", null);
    }

    public Cursor queryForBaiduDrawline() {
        return db.rawQuery("SELECT gpx_idx, baidu_lot, baidu_lat, rec_time FROM GPS_RECORD", null);
    }

    public boolean isGPSHasRecord() {
        boolean isGPSHasRecored = false;
        Cursor cursor = db.rawQuery("select lot , lat , alt , rec_time from GPS_RECORD", null);
        // Any row at all makes this true; the cursor is closed before returning.
        if (cursor.getCount() > 0) {
            isGPSHasRecored = true;
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return isGPSHasRecored;
    }

    public int deleteFromGPSRecord() {
        // A null where clause deletes every row; the return value is the number removed.
        return db.delete("GPS_RECORD", null, null);
    }

    public Cursor queryForWriteGPX() {
        return db.rawQuery("select lot , lat , alt , rec_time from GPS_RECORD", null);
    }
}
