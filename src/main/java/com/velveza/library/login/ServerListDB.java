/*
 * Creates and migrates the SQLite table SERVER_LIST_TABLE that stores saved servers: one text
 * column per stored attribute plus an auto-increment _ID. SQLiteOpenHelper calls onCreate for a
 * new file, and onUpgrade when the stored schema version is below the one given to the
 * constructor. Both paths end with the same CREATE TABLE IF NOT EXISTS statement, which
 * dropAndRecreateServerTable repeats. Rows are unique on the pair (_macAddr, _account), and an
 * insert that repeats a pair replaces the existing row.
 */
package com.velveza.library.login;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ServerListDB extends SQLiteOpenHelper {

	/**
	 * Schema version used by the constructors that take none, and returned by getVersion. Raising
	 * it makes SQLiteOpenHelper call onUpgrade with the old number on the next open.
	 */
	private static final int VERSION = 10;
	private static final String DB_NAME = "SERVER_LIST.db";

	public ServerListDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public ServerListDB(Context context, String name) {
		this(context, name, null, VERSION);
	}

	/**
	 * A version below the one already stored makes SQLiteOpenHelper call onDowngrade. That method
	 * isn't overridden here, and its default throws, so opening fails.
	 */
	public ServerListDB(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public ServerListDB(Context context) {
		this(context, DB_NAME, null, VERSION);
	}

	/**
	 * Deletes every saved row, then builds the table with the same columns as onCreate. The two
	 * statements have to change together, or tables made by each path differ.
	 */
	public static void dropAndRecreateServerTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS SERVER_LIST_TABLE");

		// On a repeated (_macAddr, _account) pair, the old row is removed and the new one
		// inserted, so the replaced server gets a new _ID. SQLite treats NULLs as distinct here,
		// so rows with a null _macAddr or _account never replace each other.
		String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS SERVER_LIST_TABLE"
			+ "("
			+ " _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ "_name VARCHAR,"
			+ "_account VARCHAR,"
			+ "_password VARCHAR,"
			+ "_macAddr VARCHAR,"
			+ "_show VARCHAR,"
			+ "_serverName VARCHAR,"
			+ "_descri VARCHAR,"
			+ "_wanIp VARCHAR,"
			+ "_mac VARCHAR,"
			+ "_cloudId VARCHAR,"
			+ "_ddns VARCHAR,"
			+ "_loginType VARCHAR,"
			+ "_notifySwitch VARCHAR,"
			+ "_macArray VARCHAR,"
			+ "_ipArray VARCHAR,"
			+ "_lastModifyStamp VARCHAR,"
			+ "_port VARCHAR,"
			+ "_forceSSL VARCHAR,"
			+ "_isadministrators VARCHAR,"
			+ "_isAdminGroup VARCHAR,"
			+ "_osbit VARCHAR,"
			+ "_canhotplug VARCHAR,"
			+ "_cansuspend VARCHAR,"
			+ "_haslaststate VARCHAR,"
			+ "_haslcm VARCHAR,"
			+ "_hasmyarchive VARCHAR,"
			+ "_hasotbakup VARCHAR,"
			+ "_model VARCHAR,"
			+ "_serial VARCHAR,"
			+ "_version VARCHAR,"
			+ "_platform VARCHAR,"
			+ "_lanport VARCHAR,"
			+ "_sataport VARCHAR,"
			+ "_satabay VARCHAR,"
			+ "_isfromlocal VARCHAR,"
			+ "_islocal VARCHAR,"
			+ "_chassis VARCHAR,"
			+ "_wow_username VARCHAR,"
			+ "_wow_pwd VARCHAR,"
			+ "_wow_devices VARCHAR,"
			+ "_enable_wow VARCHAR,"
			+ "_port_http VARCHAR,"
			+ "_port_https VARCHAR,"
			+ "_passport VARCHAR,"
			+ "UNIQUE(_macAddr,_account) ON CONFLICT REPLACE"
			+ ");";

		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// IF NOT EXISTS leaves an existing table untouched, which lets onUpgrade call this after
		// its ALTERs without error. It never adds columns to an older table.
		String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS SERVER_LIST_TABLE"
			+ "("
			+ " _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ "_name VARCHAR,"
			+ "_account VARCHAR,"
			+ "_password VARCHAR,"
			+ "_macAddr VARCHAR,"
			+ "_show VARCHAR,"
			+ "_serverName VARCHAR,"
			+ "_descri VARCHAR,"
			+ "_wanIp VARCHAR,"
			+ "_mac VARCHAR,"
			+ "_cloudId VARCHAR,"
			+ "_ddns VARCHAR,"
			+ "_loginType VARCHAR,"
			+ "_notifySwitch VARCHAR,"
			+ "_macArray VARCHAR,"
			+ "_ipArray VARCHAR,"
			+ "_lastModifyStamp VARCHAR,"
			+ "_port VARCHAR,"
			+ "_forceSSL VARCHAR,"
			+ "_isadministrators VARCHAR,"
			+ "_isAdminGroup VARCHAR,"
			+ "_osbit VARCHAR,"
			+ "_canhotplug VARCHAR,"
			+ "_cansuspend VARCHAR,"
			+ "_haslaststate VARCHAR,"
			+ "_haslcm VARCHAR,"
			+ "_hasmyarchive VARCHAR,"
			+ "_hasotbakup VARCHAR,"
			+ "_model VARCHAR,"
			+ "_serial VARCHAR,"
			+ "_version VARCHAR,"
			+ "_platform VARCHAR,"
			+ "_lanport VARCHAR,"
			+ "_sataport VARCHAR,"
			+ "_satabay VARCHAR,"
			+ "_isfromlocal VARCHAR,"
			+ "_islocal VARCHAR,"
			+ "_chassis VARCHAR,"
			+ "_wow_username VARCHAR,"
			+ "_wow_pwd VARCHAR,"
			+ "_wow_devices VARCHAR,"
			+ "_enable_wow VARCHAR,"
			+ "_port_http VARCHAR,"
			+ "_port_https VARCHAR,"
			+ "_passport VARCHAR,"
			+ "UNIQUE(_macAddr,_account) ON CONFLICT REPLACE"
			+ ");";
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("Database onUpgrade", "old : " + oldVersion);
		Log.v("Database onUpgrade", "new : " + newVersion);
		// SQLiteOpenHelper calls this only when the file's version is lower, so the else branch
		// runs only on a direct call.
		if (newVersion > oldVersion) {
			db.beginTransaction();
			// Stays false for an oldVersion with no case below, such as 0, so the transaction ends
			// without being marked successful.
			boolean successfulTransaction = false;
			switch (oldVersion) {
			case 1:
				Log.v("Database onUpgrade", "old 1");
				// Version 1 data isn't migrated: the table and every saved server are dropped, and
				// the current schema is created empty.
				db.execSQL("DROP TABLE IF EXISTS SERVER_LIST_TABLE");
				onCreate(db);
				successfulTransaction = true;
				break;
			case 2:
			case 3:
				Log.v("Database onUpgrade", "old 2, 3");
				// All nineteen ALTERs share one try, so the first SQLException skips the columns
				// after it. The catch's onCreate keeps an existing table as it is.
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _isadministrators VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _isAdminGroup VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _osbit VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _canhotplug VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _cansuspend VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _haslaststate VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _haslcm VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _hasmyarchive VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _hasotbakup VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _model VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _serial VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _version VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _platform VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _lanport VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _sataport VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _satabay VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _isfromlocal VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _islocal VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _chassis VARCHAR");
				} catch (SQLException e) {
					onCreate(db);
					e.printStackTrace();
				}
				// Trace for oldVersion 3: the nineteen columns above are added, then control falls
				// into the next block. That block adds seven more, giving the full version 10
				// column set.
				onCreate(db);
				successfulTransaction = true;
				// falls through: the columns of versions 4 to 9 are missing too
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// Each column is added on its own so that existing columns don't stop the rest
				try {
            		db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _wow_username VARCHAR");
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}
            	try {
            		db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _wow_pwd VARCHAR");
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}
            	try {
            		db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _wow_devices VARCHAR");
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}
            	try {
            		db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _enable_wow VARCHAR");
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}
            	try {
            		db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _port_http VARCHAR");
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}
            	try {
            		db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _port_https VARCHAR");
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}
            	try {
            		db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN _passport VARCHAR");
            	} catch (SQLException e) {
            		e.printStackTrace();
            	}
                // Only creates the table if it is missing. The flag is set even when some ALTERs
                // above failed.
                onCreate(db);
                successfulTransaction = true;
                break;
            }
            if (successfulTransaction)
                db.setTransactionSuccessful();

            db.endTransaction();

        } 
		else
		{
			onCreate(db);
		}

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

	/**
	 * Returns the constant, not a version a caller passed to a constructor.
	 */
	public static int getVersion() {
		return VERSION;
	}

}
