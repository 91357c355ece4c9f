/*
 * Opens the SQLite database MultiUpload.db at schema version 1. On first creation it builds the
 * fileUploading table, which has an autoincrement _id and an upPath column.
 */
package com.velveza.ui.uploadhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadDBHelper extends SQLiteOpenHelper {

    public UploadDBHelper(Context context) {
        super(context, "MultiUpload.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE fileUploading(_id integer primary key autoincrement,upPath varchar(100))";
        db.execSQL(sql);
    }

    /**
     * Empty, so raising the version number leaves the existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
