/*
 * Keeps a local SQLite record of transfer tasks in two tables: one row per task, and one row per
 * file path within a task. Both tables are rebuilt from scratch on any upgrade from version 3 or
 * below. The insert and delete builders only append SQL text to the shared mStatement queue, and
 * nothing reaches the database until startTransaction runs the whole queue in one transaction and
 * empties it; the remove methods instead execute at once. The get methods read rows back into
 * TaskInfo objects, filtering on the text form of booleans, so stored flags must be the strings
 * true or false to be found. All SQL is built by concatenation, with escape applied to the string
 * arguments.
 */
package com.velveza.task.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveza.library.login.User;
import com.velveza.task.define.TaskInfo;

import java.util.ArrayList;

public class TaskDBHelper extends SQLiteOpenHelper {
    /**
     * Shared instance handed out by getInstance; it is volatile so that the double-checked
     * creation there publishes a fully built object to other threads. The public constructor can
     * still make separate instances, each with its own statement queue.
     */
    private volatile static TaskDBHelper instance = null;

	//===== DB Settings =====
	private static final int DB_VERSION = 4;

    //===== Table =====
    public static final String DB_TASK_INFO = "db_task_info";
    public static final String DB_TASK_DETAIL_INFO = "db_task_detail_info";

    //===== Columns =====
	private String _id = "_id";
	/**
	 * Column names shared by both tables; each table uses a subset, and getColumnIndex in the
	 * readers depends on these exact strings.
	 */
	private String _task_id = "_task_id";
	private String _child_count = "_child_count";
	private String _is_download = "_is_download";
	private String _path = "_path";
	private String _name = "_name";
	private String _target_path = "_target_path";
	private String _is_complete ="_is_complete";
	private String _progress = "_progress";
	private String _mtime = "_mtime";
	private String _thumbnail = "_thumbnail";
	private String _size = "_size";
	private String _mac = "_mac";
	private String _account = "_account";
	private String _task_type = "_task_type";
    /**
     * Pending SQL statements, in the order they were queued, waiting for startTransaction. It is a
     * plain list with no locking, so queuing and flushing from different threads on the same
     * instance are not coordinated here.
     */
    ArrayList<String> mStatement = new ArrayList<>();


    //===== Functions =====
	public TaskDBHelper(Context context) {
		super(context, "Tasks.db", null, DB_VERSION);
	}

	/**
	 * The Context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static TaskDBHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (TaskDBHelper.class){
				if (instance == null) {
					instance = new TaskDBHelper(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE on the task id with ON CONFLICT REPLACE means that inserting a task id that
		// already exists removes the old row and adds a new one with a fresh _id, so queuing a
		// task again updates it rather than duplicating it.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TASK_INFO + "( "
				+ _id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ _name + " VARCHAR,"
				+ _task_id + " VARCHAR,"
				+ _child_count + " VARCHAR,"
				+ _is_download + " VARCHAR,"
				+ _progress + " VARCHAR,"
				+ _mtime + " VARCHAR,"
				+ _thumbnail + " VARCHAR,"
				+ _size + " VARCHAR,"
				+ _task_type + " VARCHAR,"
				+ "UNIQUE("
				+ _task_id
				+ ") ON CONFLICT REPLACE"
				+ ");");

		
		// Detail rows are unique on the pair of path and task id, so the same file path may appear
		// under several tasks but only once per task; a repeat insert replaces the earlier row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TASK_DETAIL_INFO + "( "
				+ _id + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ _name + " VARCHAR,"
				+ _task_id + " VARCHAR,"
				+ _is_download + " VARCHAR,"
				+ _is_complete + " VARCHAR,"
				+ _path + " VARCHAR,"
				+ _target_path + " VARCHAR,"
				+ _progress + " VARCHAR,"
				+ _mtime + " VARCHAR,"
				+ _thumbnail + " VARCHAR,"
				+ _size + " VARCHAR,"
				+ _mac + " VARCHAR,"
				+ _account + " VARCHAR,"
				+ _task_type + " VARCHAR,"
				+ "UNIQUE("
				+ _path + ","
				+ _task_id
				+ ") ON CONFLICT REPLACE"
				+ ");");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade from version 3 or below drops both tables and rebuilds them, discarding
		// all stored tasks rather than migrating them.
		if(oldVersion <= 3){
			db.execSQL("DROP TABLE IF EXISTS " + DB_TASK_INFO);
			db.execSQL("DROP TABLE IF EXISTS " + DB_TASK_DETAIL_INFO);
			onCreate(db);
		}   
	}

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; for example,
     * it's becomes it''s. A null passes through unchanged, and the callers' string concatenation
     * turns it into the text null inside quotes, stored as that four-letter string.
     */
    private String escape(String strIn) {
        String strOut = strIn;

        if (strIn != null && strIn.contains("'")) {
            strOut = strIn.replace("'", "''");
        }

        return strOut;
    }
    
    /**
     * True when no queued statement is waiting, that is, after startTransaction has flushed the
     * queue or before anything was queued.
     */
    public boolean isTransactionEnd(){    	
    	return mStatement.size() == 0;    	
    }
    
    /**
     * Runs every queued statement in insertion order inside one transaction, so a batch of inserts
     * and deletes is applied together. If a statement throws, the exception leaves the method
     * before setTransactionSuccessful and clear, so the queue keeps all its statements. Does
     * nothing when the queue is empty.
     */
    public void startTransaction() {
        if(mStatement != null && mStatement.size() != 0){
        	SQLiteDatabase db = this.getWritableDatabase();
        	db.beginTransaction();

        	for (int count = 0; count < mStatement.size(); count++) {            
        		db.execSQL(mStatement.get(count));
        	}

        	db.setTransactionSuccessful();
        	db.endTransaction();
        	mStatement.clear();
        }
    }

	/**
	 * Only queues the insert; the row appears after the next startTransaction. The size column is
	 * not written here, so it stays NULL for rows made by this method.
	 */
	public void insertTaskInfo(String task_id, String child_count, String is_download, String name,
							   String progress, String mtime, String thumbnail, String task_type) {
        String sql = "INSERT INTO "
                + DB_TASK_INFO
                + " ("
				+ _task_id + ", "
                + _name + ", "
                + _child_count + ", "
				+ _progress + ", "
				+ _mtime + ", "
                + _thumbnail + ", "
				+ _is_download + ", "
				+ _task_type
                + ") Values ("
				+ "'" + escape(task_id) + "', "
                + "'" + escape(name) + "', "
                + "'" + escape(child_count) + "', "
                + "'" + escape(progress) + "', "
                + "'" + escape(mtime) + "', "
                + "'" + escape(thumbnail) + "', "
				+ "'" + escape(is_download) + "', "
				+ "'" + escape(task_type) + "'"
                + ");";

        mStatement.add(sql);
    }

    public void insertTaskInfo(String task_id, String child_count, String is_download, String name,
			   String progress, String mtime, String thumbnail) {
        // The shorter form stores task type 0.
        insertTaskInfo(task_id, child_count, is_download, name, progress, mtime, thumbnail, "0");
    }

    public void insertTaskDetailInfo(String task_id, String is_download, String path, String name,
									 String target_path, String is_complete, String progress, String mtime, String thumbnail) {
        // Fills mac from User.hostId and account from User.account as they are when the statement
        // is queued, and stores task type 0.
        insertTaskDetailInfo(task_id, is_download, path, name, target_path, is_complete, progress, mtime, thumbnail, User.hostId, User.account, "0");
    }

	public void insertTaskDetailInfo(String task_id, String is_download, String path, String name,
			String target_path, String is_complete, String progress, String mtime, String thumbnail, String mac, String account, String task_type) {
        String sql = "INSERT INTO "
                + DB_TASK_DETAIL_INFO
                + " ("
				+ _task_id + ", "
				+ _is_download + ", "
				+ _is_complete + ", "
                + _path + ", "
                + _target_path + ", "
				+ _progress + ", "
				+ _mtime + ", "
                + _thumbnail + ", "
                + _name + ", "
                + _mac + ", "
                + _account + ", "
				+ _task_type
                + ") Values ("
				+ "'" + escape(task_id) + "', "
				+ "'" + escape(is_download) + "', "
				+ "'" + escape(is_complete) + "', "
                + "'" + escape(path) + "', "
                + "'" + escape(target_path) + "', "
                + "'" + escape(progress) + "', "
                + "'" + escape(mtime) + "', "
                + "'" + escape(thumbnail) + "', "
                + "'" + escape(name) + "', "
                + "'" + escape(mac) + "', "
                + "'" + escape(account) + "', "
				+ "'" + escape(task_type) + "'"
                + ");";

        mStatement.add(sql);
    }


    /**
     * Returns tasks whose download flag equals the text true or false matching the argument,
     * oldest mtime first. Returns null, not an empty list, when no row matches or any step throws.
     */
    public ArrayList<TaskInfo> getTaskInfo(boolean is_download) {
        ArrayList<TaskInfo> items = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "select * from " + DB_TASK_INFO;
            query += " WHERE " + _is_download + " ='" + String.valueOf(is_download) + "'";
            // mtime is a VARCHAR, so the ordering is textual: 10 sorts before 9 unless the values
            // share a fixed width.
            query += " ORDER BY " + _mtime + " ASC";
            Cursor cursor = db.rawQuery(query, null);
            int iCount = cursor.getCount();

            if (iCount > 0) {
                items = new ArrayList<>();

                cursor.moveToFirst();
                for (int i = 0; i < iCount; i++) {
					TaskInfo item = new TaskInfo();
					item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
					item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
					item.setChildCount(cursor.getString(cursor.getColumnIndex(_child_count)));
					item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
					// Progress must be stored as a decimal integer string. A row holding, say,
					// 12.5 or a NULL makes parseInt throw, and the catch then turns the whole
					// result into null.
					item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
					item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
					item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
					item.setTaskType(cursor.getString(cursor.getColumnIndex(_task_type)));
	                items.add(item);
	                cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	items = null;
        }

        return items;
    }
    
    /**
     * Same filter and order as getTaskInfo, but over the detail table; it also reads path,
     * completion flag, target path, size, account and mac.
     */
    public ArrayList<TaskInfo> getTaskDetailInfo(boolean is_download) {
		ArrayList<TaskInfo> items = null;

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "select * from " + DB_TASK_DETAIL_INFO;

			query += " WHERE " + _is_download + " ='" + String.valueOf(is_download) + "'";
			query += " ORDER BY " + _mtime + " ASC";
			Cursor cursor = db.rawQuery(query, null);
			int iCount = cursor.getCount();

			if (iCount > 0) {
				cursor.moveToFirst();
				items = new ArrayList<>();
				for (int i = 0; i < iCount; i++) {
					TaskInfo item = new TaskInfo();
					item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
					item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
					item.setPath(cursor.getString(cursor.getColumnIndex(_path)));
					item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
					item.setIsComplete(cursor.getString(cursor.getColumnIndex(_is_complete)));
					item.setTargetPath(cursor.getString(cursor.getColumnIndex(_target_path)));
					item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
					item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
					item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
					item.setSize(cursor.getString(cursor.getColumnIndex(_size)));
					item.setAccount(cursor.getString(cursor.getColumnIndex(_account)));
					item.setMac(cursor.getString(cursor.getColumnIndex(_mac)));
					item.setTaskType(cursor.getString(cursor.getColumnIndex(_task_type)));
                    items.add(item);

					cursor.moveToNext();
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			items = null;
		}

		return items;
	}

	/**
	 * Also narrows the detail rows to one task id; returns null on no match or on error, as the
	 * other readers do.
	 */
	public ArrayList<TaskInfo> getTaskDetailInfo(boolean is_download, String taskId) {
		ArrayList<TaskInfo> items = null;

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "select * from " + DB_TASK_DETAIL_INFO;

			query += " WHERE " + _is_download + " ='" + String.valueOf(is_download) + "'";
			query += " AND " + _task_id + "='" + escape(taskId) + "'";
			query += " ORDER BY " + _mtime + " ASC";
			Cursor cursor = db.rawQuery(query, null);
			int iCount = cursor.getCount();

			if (iCount > 0) {
				cursor.moveToFirst();
				items = new ArrayList<>();
				for (int i = 0; i < iCount; i++) {
					TaskInfo item = new TaskInfo();
					item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
					item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
					item.setPath(cursor.getString(cursor.getColumnIndex(_path)));
					item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
					item.setIsComplete(cursor.getString(cursor.getColumnIndex(_is_complete)));
					item.setTargetPath(cursor.getString(cursor.getColumnIndex(_target_path)));
					item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
					item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
					item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
					item.setSize(cursor.getString(cursor.getColumnIndex(_size)));
					item.setAccount(cursor.getString(cursor.getColumnIndex(_account)));
					item.setMac(cursor.getString(cursor.getColumnIndex(_mac)));
					item.setTaskType(cursor.getString(cursor.getColumnIndex(_task_type)));
					items.add(item);

					cursor.moveToNext();
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			items = null;
		}

		return items;
	}

	/**
	 * Filters on completion flag, task type and download flag together. Unlike the other list
	 * readers it never returns null: no rows or a failure both give an empty list.
	 */
	public ArrayList<TaskInfo> getTaskDetailInfo(boolean is_download, boolean isComplete, String taskType) {
		ArrayList<TaskInfo> items = null;

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String query = "select * from " + DB_TASK_DETAIL_INFO;

			query += " WHERE " + _is_complete + " ='" + String.valueOf(isComplete) + "'";
			query += " AND " + _task_type + "='" + escape(taskType) + "'";
			query += " AND " + _is_download + "='" + String.valueOf(is_download) + "'";
			query += " ORDER BY " + _mtime + " ASC";
			Cursor cursor = db.rawQuery(query, null);
			int iCount = cursor.getCount();

			if (iCount > 0) {
				cursor.moveToFirst();
				items = new ArrayList<>();
				for (int i = 0; i < iCount; i++) {
					TaskInfo item = new TaskInfo();
					item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
					item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
					item.setPath(cursor.getString(cursor.getColumnIndex(_path)));
					item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
					item.setIsComplete(cursor.getString(cursor.getColumnIndex(_is_complete)));
					item.setTargetPath(cursor.getString(cursor.getColumnIndex(_target_path)));
					item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
					item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
					item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
					item.setSize(cursor.getString(cursor.getColumnIndex(_size)));
					item.setAccount(cursor.getString(cursor.getColumnIndex(_account)));
					item.setMac(cursor.getString(cursor.getColumnIndex(_mac)));
					item.setTaskType(cursor.getString(cursor.getColumnIndex(_task_type)));
					items.add(item);

					cursor.moveToNext();
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			items = null;
		}

		if(items == null){
			items = new ArrayList<>();
		}

		return items;
	}

    
    /**
     * Looks up the detail row for one path in one task. The unique pair of path and task id allows
     * at most one such row; if several matched, the loop would overwrite the same object and the
     * last row in mtime order would win.
     */
    public TaskInfo getTaskDetailInfoItem(boolean is_download, String taskId, String path) {
        TaskInfo item = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "select * from " + DB_TASK_DETAIL_INFO;

			query += " WHERE " + _is_download + " ='" + String.valueOf(is_download) + "'";
        	query += " AND " + _path + " ='" + escape(path) + "'";
			query += " AND " + _task_id + "='" + escape(taskId) + "'";
            query += " ORDER BY " + _mtime + " ASC";
            Cursor cursor = db.rawQuery(query, null);
            int iCount = cursor.getCount();

            if (iCount > 0) {
                cursor.moveToFirst();
                item = new TaskInfo();
                for (int i = 0; i < iCount; i++) {
					item.setTaskId(cursor.getString(cursor.getColumnIndex(_task_id)));
					item.setFileName(cursor.getString(cursor.getColumnIndex(_name)));
                    item.setPath(cursor.getString(cursor.getColumnIndex(_path)));
                    item.setIsDownload(cursor.getString(cursor.getColumnIndex(_is_download)));
                    item.setIsComplete(cursor.getString(cursor.getColumnIndex(_is_complete)));
                    item.setTargetPath(cursor.getString(cursor.getColumnIndex(_target_path)));
                    item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(_progress))));
                    item.setMTime(cursor.getString(cursor.getColumnIndex(_mtime)));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex(_thumbnail)));
                    item.setSize(cursor.getString(cursor.getColumnIndex(_size)));
                    item.setAccount(cursor.getString(cursor.getColumnIndex(_account)));
                    item.setMac(cursor.getString(cursor.getColumnIndex(_mac)));
                    item.setTaskType(cursor.getString(cursor.getColumnIndex(_task_type)));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	item = null;
        }

        return item;
    }

    /**
     * Deletes immediately, bypassing the statement queue, so it takes effect even while queued
     * statements are pending. Only SQLException is caught.
     */
    public void removeTaskInfo(String taskId) {
    	try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DELETE FROM "
					+ DB_TASK_INFO
					+ " WHERE "
					+ _task_id
					+ " ='"
					+ escape(taskId)
					+ "';");
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Deletes one detail row by path and task id immediately; a queued insert for the same pair
	 * that runs later will add the row back.
	 */
	public void removeTaskDetailInfo(String taskId, String path) {
    	try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DELETE FROM "
					+ DB_TASK_DETAIL_INFO
					+ " WHERE "
					+ _path
					+ " ='"
					+ escape(path)
					+ "'"
					+ " AND "
					+ _task_id
					+ " ='"
					+ escape(taskId)
					+ "';");
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Queued counterpart of removeTaskInfo; the row stays until startTransaction runs.
     */
    public void deleteTaskInfo(String taskId){
    	String sql = "DELETE FROM "
                + DB_TASK_INFO
                + " WHERE "
				+ _task_id
                + " ='"
				+ escape(taskId)
                + "';";

        mStatement.add(sql);
    }
    
    /**
     * Queued delete of one detail row; the path comes first here, while removeTaskDetailInfo takes
     * the task id first.
     */
    public void deleteTaskDetailInfo(String path, String taskId){
    	String sql = "DELETE FROM "
                + DB_TASK_DETAIL_INFO
                + " WHERE "
				+ _path
                + " ='"
                + escape(path)
                + "'"
				+ " AND "
				+ _task_id
				+ " ='"
				+ escape(taskId)
				+ "';";

        mStatement.add(sql);
    }

    /**
     * Queues two deletes, tasks first and then detail rows, for every row of the given task type
     * in both tables; they run together in the next startTransaction.
     */
    public void deleteInstantUploadTaskInfo(String taskType){
		String sql = "DELETE FROM "
				+ DB_TASK_INFO
				+ " WHERE "
				+ _task_type
				+ " ='"
				+ escape(taskType)
				+ "';";

		mStatement.add(sql);

		String sql2 = "DELETE FROM "
				+ DB_TASK_DETAIL_INFO
				+ " WHERE "
				+ _task_type
				+ " ='"
				+ escape(taskType)
				+ "';";

		mStatement.add(sql2);
	}



}
