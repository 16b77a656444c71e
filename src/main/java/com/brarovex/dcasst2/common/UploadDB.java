/*
 * Keeps a local SQLite record of scanned items, keyed by their data string plus last_modified
 * time, with flags for whether each was uploaded and whether it was seen in the latest scan, plus
 * one row of user upload settings. A scan runs as follows: compareUploadDB clears every exist
 * flag, marks or inserts each scanned item and returns those not yet uploaded; deleteNotExist then
 * drops rows not seen; updateDBHasUploaded marks an item once sent. All callers share one instance
 * and its open database handle, which getUserDB reopens after close().
 */
package com.brarovex.dcasst2.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brarovex.dcasst2.Settings.AutoUploadService;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadDB
{
	/**
	 * Gates the Log.i calls in compareUploadDB.
	 */
	boolean debug = true;
	String TAG = UploadDB.class.getSimpleName();
	
	/**
	 * Shared instance, built on the first getUserDB call with that call's context.
	 */
	private static UploadDB mUpLoadDB = null;
	private SQLiteDatabase db;
	private MyDBHelper myDBHelper;
	private final static String DB_DATABASE_NAME = "UploadDatabases.db";
	private final static int DB_VERSION = 1;
	
	/**
	 * Opening a writable database here makes the helper run onCreate on first use, so both tables
	 * exist before any query.
	 */
	private UploadDB(Context context)
	{
		myDBHelper = new MyDBHelper( context, DB_DATABASE_NAME, null, DB_VERSION );
		db = myDBHelper.getWritableDatabase();
	}
	
	/**
	 * Later calls ignore their context; only the open state of the shared handle is checked and
	 * restored.
	 */
	public static UploadDB getUserDB(Context context)
	{
		if ( mUpLoadDB == null )
		{
			mUpLoadDB = new UploadDB(context);
		}
		
		if ( !mUpLoadDB.db.isOpen() )
		{
			mUpLoadDB.db = mUpLoadDB.myDBHelper.getWritableDatabase();
			Log.i( "T-DB", "db.open" );
		}
		
		return mUpLoadDB;
	}
	
	/**
	 * Closes the handle but keeps the instance, so the next getUserDB reopens it.
	 */
	public void close()
	{
		db.close();
		Log.i( "T-DB", "db.close" );
	}
	
	private class MyDBHelper extends SQLiteOpenHelper
	{
		public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super( context, name, factory, version );
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL( SQL_AUTO_UPLOAD );
			db.execSQL( SQL_UPLOAD_INFO );
		}
		
		/**
		 * Empty, so raising DB_VERSION would leave the existing tables as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
	
	
	/**
	 * Column order matters: getUploadDBCompareResult reads columns by index 0 to 4 and
	 * insertUploadDB inserts by position.
	 */
	private final String SQL_AUTO_UPLOAD = "create table if not exists AUTO_UPLOAD ( _id INTEGER primary key autoincrement, "
												+ "data TEXT, "
												+ "last_modified LONG, "
												+ "has_modified INTEGER, "
												+ "exist INTEGER )";
	
	/**
	 * getUploadUser reads these columns by index 0 to 5 and insertUploadUser inserts by position,
	 * so keep this order.
	 */
	private final String SQL_UPLOAD_INFO = "create table if not exists USER_INFO ( _id INTEGER primary key autoincrement, "
												+ "account TEXT, "
												+ "password TEXT, "
												+ "show_account_tag INTEGER, "
												+ "is_upload_open INTEGER, "
												+ "last_update_time LONG )";
	
	/**
	 * Example: the DB holds A (has_modified 1), B (has_modified 0) and C, and the scan has A, B
	 * and D. A is marked existing and skipped, B is marked existing and returned, and D is
	 * returned and inserted, giving [B, D] with callback counts 1 then 2. C keeps exist 0 for
	 * deleteNotExist. Each map needs "data" and a long-parsable "last_modified".
	 */
	public ArrayList<HashMap<String, Object>> compareUploadDB(ArrayList<HashMap<String, Object>> aScanList, AutoUploadService.UpdateUIUploadCountFromDBInterface aUpdateUIUploadCountFromDBInterface)
	{
		if ( debug ) Log.i( TAG, "compareUploadDB()..." );
		
		if ( debug ) Log.i( TAG, "aScanList.size() = " + aScanList.size() );
		
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> hMap = null;
		
		String data;
		long	last_modified;
		
		HashMap<String, Object> compareMap;
		int has_uploaded;
		
		
		// Resetting before the loop lets rows left at 0 afterwards mean the item was not in this
		// scan.
		setUploadDBCanCheckExist();
		
		for(int i=0; i<aScanList.size(); i++)
		{
			hMap = aScanList.get( i );
			data = hMap.get( "data" ).toString();
			last_modified = Long.parseLong( hMap.get( "last_modified" ).toString() );
			
			compareMap = getUploadDBCompareResult( data, last_modified );
			
			// check if DB has this record
			if ( compareMap.size() > 0 )
			{
				if ( debug ) Log.i( TAG, 		"DB has this record" );
				
				// has_modified serves as the uploaded flag: 0 means not sent, and
				// updateDBHasUploaded sets it to 1.
				has_uploaded = Integer.parseInt( compareMap.get( "has_modified" ).toString() );
				
				if ( has_uploaded == 0 )
				{
					if ( debug ) Log.i( TAG, "but not yet upload" );
					resultList.add( hMap );
					// Called after every addition, so the listener sees the running count rather
					// than only the final size.
					aUpdateUIUploadCountFromDBInterface.updateUploadCount( resultList.size() );
				}
				
				int id = Integer.parseInt( compareMap.get( "_id" ).toString() );
				updateUploadDBExist( id );
			}
			else
			{
				if ( debug ) Log.i( TAG, "DB do not has this record" );
				resultList.add( hMap );
				aUpdateUIUploadCountFromDBInterface.updateUploadCount( resultList.size() );
				
				// Inserted with has_modified 0, so later scans keep returning it until
				// updateDBHasUploaded marks it.
				insertUploadDB( data, last_modified );
			}
		}
		
		return resultList;
	}
	
	/**
	 * Meaningful only after compareUploadDB; it removes rows whose exist flag that pass left at 0.
	 */
	public void deleteNotExist()
	{
		db.delete( "AUTO_UPLOAD", "exist ='0'", null );
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when no row has this exact data and
	 * last_modified pair.
	 */
	public int updateDBHasUploaded(String aData, long aLast_modified)
	{
		ContentValues cv = new ContentValues();
		cv.put( "has_modified", 1 );
		
		return db.update( "AUTO_UPLOAD", cv, "data = ? AND last_modified = ?",
				new String[] { String.valueOf( aData ), String.valueOf( aLast_modified ) } );
	}
	
	private void setUploadDBCanCheckExist()
	{
		ContentValues cv = new ContentValues();
		cv.put( "exist", 0 );
		
		db.update( "AUTO_UPLOAD", cv, null, null );
	}
	
	/**
	 * Returns an empty map when nothing matches; if several rows match, only the first is read.
	 */
	private HashMap<String, Object> getUploadDBCompareResult(String aData, long aLast_modified)
	{
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		Cursor cursor = db.query( "AUTO_UPLOAD", null, "data = ? AND last_modified = ?",
				new String[] { String.valueOf( aData ), String.valueOf( aLast_modified ) }, null, null, null );
		
		if ( cursor != null && cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			
			int id = cursor.getInt( 0 );
			String data = cursor.getString( 1 );
			long last_modified = cursor.getLong( 2 );
			int has_uploaded = cursor.getInt( 3 );
			int exist = cursor.getInt( 4 );
			
			resultMap.put( "_id", id );
			resultMap.put( "data", data );
			resultMap.put( "last_modified", last_modified);
			resultMap.put( "has_modified", has_uploaded);
			resultMap.put( "exist", exist );
		}
		
		cursor.close();
		
		return resultMap;
	}

	/**
	 * NULL lets SQLite assign _id through autoincrement.
	 */
	private void insertUploadDB(String aData, long aLast_modified)
	{
		db.execSQL( "insert into AUTO_UPLOAD values( NULL,"
				+ "?,"
				+ "?,"
				+ "'0',"	// default not yet upload
				+ "'1' )", // default exist
				new Object[] { String.valueOf( aData ), String.valueOf( aLast_modified ) } );
	}
	
	private void updateUploadDBExist(int aId)
	{
		ContentValues cv = new ContentValues();
		
		cv.put( "exist", 1 );	// update as exist
		db.update( "AUTO_UPLOAD", cv, "_id ='" + aId + "'", null );
	}
	
	/**
	 * An empty map means no user row has been inserted yet.
	 */
	public HashMap<String, Object> getUserInfo()
	{
		return getUploadUser();
	}
	
	/**
	 * Null or empty strings and -1 numbers are left unchanged, e.g. (null, null, -1, 0, -1) only
	 * sets is_upload_open to 0. Only the row with _id 1 is touched, so insertUploadUser must have
	 * run first.
	 */
	public void updateUserInfo(String aAccount, String aPassword, int aShowAccountTag, int aIsUploadOpen, long aLastUpdateTime)
	{
		ContentValues cv = new ContentValues();
		
		if ( aAccount != null && aAccount.length() > 0 )
			cv.put( "account", aAccount );
		if ( aPassword != null && aPassword.length() > 0 )
			cv.put( "password", aPassword );
		if ( aShowAccountTag != -1 )
			cv.put( "show_account_tag", aShowAccountTag );
		if ( aIsUploadOpen != -1 )
			cv.put( "is_upload_open", aIsUploadOpen );
		if ( aLastUpdateTime != -1 )
			cv.put( "last_update_time", aLastUpdateTime );
		
		db.update( "USER_INFO", cv, "_id ='1'", null );	// always id = 1
	}
	
	/**
	 * Defaults are show_account_tag 0, upload open 1 and last_update_time 0; each call adds
	 * another row.
	 */
	public void insertUploadUser(String aAccount, String aPassword)
	{
		db.execSQL( "insert into USER_INFO values( NULL,"
				+ "?,"
				+ "?,"
				+ "'0',"	// default show_account_tag
				+ "'1',"	// default upload open
				+ "'0' )", // default last_update_time
				new Object[] { String.valueOf( aAccount ), String.valueOf( aPassword ) } );
	}
	
	/**
	 * Reads whichever row the unordered query returns first.
	 */
	private HashMap<String, Object> getUploadUser()
	{
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		Cursor cursor = db.query( "USER_INFO", null, null, null, null, null, null );
		
		if ( cursor != null && cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			
			int id = cursor.getInt( 0 );
			String account = cursor.getString( 1 );
			String password = cursor.getString( 2 );
			int show_account_tag = cursor.getInt( 3 );
			int is_upload_open = cursor.getInt( 4 );
			long last_update_time = cursor.getLong( 5 );
			
			resultMap.put( "_id", id );
			resultMap.put( "account", account);
			resultMap.put( "password", password);
			resultMap.put( "show_account_tag", show_account_tag );
			resultMap.put( "is_upload_open", is_upload_open );
			resultMap.put( "last_update_time", last_update_time );
		}
		
		cursor.close();
		
		return resultMap;
	}
}
