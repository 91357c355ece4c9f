/*
 * Creates and migrates the SQLite file that holds saved logins, one row per account and host pair.
 * onCreate builds the table with every column. onUpgrade from version 1 adds the newer columns
 * inside a transaction and then runs onCreate again; its IF NOT EXISTS clause makes that repeat
 * harmless when the table is already there.
 */
package com.velveza.share;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveza.log.LogTool;

/**
 * Open helper for the single login table in VelvezaLogin.db; schema version 2 added the columns
 * from ipArray through enableWow.
 */
public class ShareLoginDatabase extends SQLiteOpenHelper {
    public static final String TAG = "ShareLoginDatabase";

    //===== DB Settings =====
    public static final String DB_NAME = "VelvezaLogin.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing files, and onUpgrade has
     * a migration path only from version 1.
     */
    private static final int DB_VERSION = 2;

    //===== Table =====
    public static final String LOGIN_TABLE_NAME = "login";

    public ShareLoginDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key with ON CONFLICT REPLACE means that inserting a row for an
        // existing account and host pair deletes the old row and writes the new one, so saving a
        // login twice leaves one row.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS login ( "
                        + "host TEXT NOT NULL,"
                        + "account TEXT NOT NULL,"
                        + "password TEXT DEFAULT '',"
                        + "port TEXT DEFAULT '',"
                        + "isUseHttps BOOLEAN DEFAULT '',"
                        + "cloudId TEXT DEFAULT '',"
                        + "ddns TEXT DEFAULT '',"
                        + "hostId TEXT DEFAULT '',"
                        + "portHttp TEXT DEFAULT '',"
                        + "portHttps TEXT DEFAULT '',"
                        + "wanIp TEXT DEFAULT '',"
                        + "serverName TEXT DEFAULT '',"
                        + "ipArray TEXT DEFAULT '',"
                        + "macArray TEXT DEFAULT '',"
                        + "serial TEXT DEFAULT '',"
                        + "wowUserName TEXT DEFAULT '',"
                        + "wowPwd TEXT DEFAULT '',"
                        + "wowDevices TEXT DEFAULT '',"
                        + "enableWow TEXT DEFAULT '',"
                        + "PRIMARY KEY ("
                        + "account, "
                        + "host"
                        + ") ON CONFLICT REPLACE"
                        + " );"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When the versions are not increasing, the else branch only runs onCreate, which creates
        // the table if it is missing and leaves an existing one untouched.
        if (newVersion > oldVersion) {
            boolean execSQL = false;
            db.beginTransaction();

            //execSQLはtry-catchで包む必要がある
            if (oldVersion == 1) {
                try {
                    db.execSQL("ALTER TABLE " + LOGIN_TABLE_NAME + " ADD COLUMN ipArray TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE " + LOGIN_TABLE_NAME + " ADD COLUMN macArray TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE " + LOGIN_TABLE_NAME + " ADD COLUMN serial TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE " + LOGIN_TABLE_NAME + " ADD COLUMN wowUserName TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE " + LOGIN_TABLE_NAME + " ADD COLUMN wowPwd TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE " + LOGIN_TABLE_NAME + " ADD COLUMN wowDevices TEXT DEFAULT ''");
                    db.execSQL("ALTER TABLE " + LOGIN_TABLE_NAME + " ADD COLUMN enableWow TEXT DEFAULT ''");
                } catch (Exception e) {
                    // If one ALTER fails, the columns added before it stay in the transaction, and
                    // onCreate is called here; it has no effect when the table exists.
                    onCreate(db);
                    LogTool.e(TAG, e.getMessage());
                }
                execSQL = true;
                onCreate(db);
            }

            //最終的にはtransactionSuccess
            if (execSQL) {
                // Only the version 1 path marks the transaction successful; for any other old
                // version endTransaction rolls back, which loses nothing because no statements
                // ran.
                db.setTransactionSuccessful();
            }
            //さいごはendTransaction
            db.endTransaction();
        } else {
            //DBを更新
            onCreate(db);
        }
    }
}
