package com.velveza.ui.downloadhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database MultiDownload.db keeps, per download path and thread, how many bytes of the thread's
 * block are already written, so a stopped download resumes there.
 */
public class DownloadDBHelper extends SQLiteOpenHelper {

	public DownloadDBHelper(Context context) {
		super(context, "MultiDownload.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE fileDownloading(_id integer primary key autoincrement,downPath TEXT,threadId INTEGER,downLength INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
