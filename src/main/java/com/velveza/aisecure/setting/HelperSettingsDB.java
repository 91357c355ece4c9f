/*
 * Stores one row of viewer settings per device and account in a local SQLite table, and turns rows
 * into SettingsObj and back. getInstance hands out a single process-wide instance. getSettings
 * does the reads, either on the caller's thread or inside TaskGetSettings. TaskSaveSettings does
 * the writes on a background thread and reports back on the main thread through OnSettingsResult.
 * The two task fields are shared, so a new request cancels a still-running one of the same kind.
 */
package com.velveza.aisecure.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.velveza.library.login.User;

public class HelperSettingsDB extends SQLiteOpenHelper {
    private static volatile HelperSettingsDB instance;
    private static final String DB_NAME = "Settings.db";
    private static final String TABLE_SETTINGS = "table_settings";
    private static final int VERSION = 1;
    /**
     * Last read task started. It is cleared in onPostExecute and checked by asyncGetSettings so
     * that a read still running can be cancelled.
     */
    private TaskGetSettings mTaskGetSettings;
    private TaskSaveSettings mTaskSaveSettings;

    public interface OnSettingsResult{
        void onComplete(SettingsObj o);
    }

    //columns
    private String index_in_db = "_index_in_db";
    /**
     * These names serve as SQL columns, ContentValues keys and cursor lookups alike. The schema is
     * built only when the database is first created, and onUpgrade does nothing at VERSION 1.
     */
    private String transcode_index = "_transcode_index";
    private String push_notification = "_push_notification";
    private String keep_aspect_ratio = "_keep_aspect_ratio";
    private String screen_locked = "_screen_locked";
    private String osd_camera_name = "_osd_camera_name";
    private String osd_frame_rate = "_osd_frame_rate";
    private String id = "_id";
    private String mac = "_mac";
    private String account = "_account";

    /**
     * The order here sets the column order in CREATE TABLE. id must stay first, because onCreate
     * gives index 0 the primary-key type.
     */
    private String mKeyArray[] = {
            id, index_in_db, transcode_index, push_notification, keep_aspect_ratio,
            screen_locked, osd_camera_name, osd_frame_rate, mac, account
    };

    private HelperSettingsDB(Context context){
        super(context, DB_NAME, null, VERSION);
    }

    private HelperSettingsDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static HelperSettingsDB getInstance(Context context) {
        if(instance == null) {
            synchronized (HelperSettingsDB.class) {
                // Uses the application context, so the singleton does not hold on to the Activity
                // that first asked for it.
                instance = new HelperSettingsDB(context.getApplicationContext());
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column after _id is VARCHAR with a string default: _index_in_db -1,
        // _transcode_index 0, _push_notification and _screen_locked true, and all others false.
        // These match SettingsObj.getDefault.
        String createTable = "CREATE TABLE IF NOT EXISTS "+ TABLE_SETTINGS+ " (";

        for (int i = 0; i < mKeyArray.length; i++){
            createTable = createTable + mKeyArray[i];
            if(i==0){
                createTable = createTable + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
            }else if(mKeyArray[i].equalsIgnoreCase(index_in_db)) {
                createTable = createTable + " VARCHAR DEFAULT -1,";
            }else if(mKeyArray[i].equalsIgnoreCase(transcode_index)) {
                createTable = createTable + " VARCHAR DEFAULT 0,";
            }else if(mKeyArray[i].equalsIgnoreCase(push_notification)||mKeyArray[i].equalsIgnoreCase(screen_locked)) {
                createTable = createTable + " VARCHAR DEFAULT true,";
            }else {
                createTable = createTable + " VARCHAR DEFAULT false,";
            }
        }
        // Each column clause ends in a comma, so this constraint closes the list, giving for
        // example "..._account VARCHAR DEFAULT false,UNIQUE(_mac,_account) ON CONFLICT REPLACE);".
        // Inserting an existing mac/account pair replaces the old row, which keeps at most one row
        // per pair.
        createTable = createTable + "UNIQUE("+mac+","+account+") ON CONFLICT REPLACE);";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs the query and opens the database on the calling thread.
     */
    public SettingsObj syncGetSettings(String hostId, String account){
        return getSettings(hostId, account);
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest listener
     * hears back. The listener must be non-null, because onPostExecute calls it unchecked.
     */
    public void asyncGetSettings(String hostId, String account, OnSettingsResult listener){
        if(mTaskGetSettings!=null && mTaskGetSettings.getStatus().equals(AsyncTask.Status.RUNNING))
            mTaskGetSettings.cancel(true);

        mTaskGetSettings = new TaskGetSettings(hostId, account, listener);
        mTaskGetSettings.execute();
    }

    /**
     * The row is keyed by User.hostId and User.account as they are when the task runs, not by
     * anything inside o.
     */
    void saveSettings(SettingsObj o, OnSettingsResult listener){
        if(mTaskSaveSettings!=null && mTaskSaveSettings.getStatus().equals(AsyncTask.Status.RUNNING))
            mTaskSaveSettings.cancel(true);

        mTaskSaveSettings = new TaskSaveSettings(o, listener);
        mTaskSaveSettings.execute();
    }

    /**
     * Starts from getDefault values and keeps them when either key is null or the query does not
     * return exactly one row. Booleans are stored as strings from String.valueOf, and
     * Boolean.parseBoolean maps "true" in any case to true and anything else, null included, to
     * false.
     */
    private SettingsObj getSettings(String hostId, String account){
        SQLiteDatabase db = getWritableDatabase();
        SettingsObj obj = new SettingsObj().getDefault();
        if(hostId!=null&&account!=null){
            String query = "SELECT * FROM "+TABLE_SETTINGS+" WHERE "+mac+" = ? AND " +
                    ""+ this.account +" = ? ORDER BY " + id +" DESC";

            Cursor c = db.rawQuery(query,new String[]{hostId,account});
            if(c!=null){
                if(c.getCount()==1) {
                    obj = new SettingsObj();
                    c.moveToFirst();

                    obj.setIndexindb(c.getString(c.getColumnIndex(index_in_db)));
                    obj.setTranscodeIndex(c.getString(c.getColumnIndex(transcode_index)));
                    obj.setKeepAspectRatio(Boolean.parseBoolean(c.getString(c.getColumnIndex(keep_aspect_ratio))));
                    obj.setPushNotification(Boolean.parseBoolean(c.getString(c.getColumnIndex(push_notification))));
                    obj.setScreenLocked(Boolean.parseBoolean(c.getString(c.getColumnIndex(screen_locked))));
                    obj.setOSDCameraName(Boolean.parseBoolean(c.getString(c.getColumnIndex(osd_camera_name))));
                    obj.setOSDFrameRate(Boolean.parseBoolean(c.getString(c.getColumnIndex(osd_frame_rate))));
                }
                c.close();
            }
        }
        return obj;
    }

    public void deleteSettings(String hostId, String account) {
        SQLiteDatabase db = getWritableDatabase();

        // Bound arguments carry hostId and account. This runs synchronously on the caller's
        // thread.
        db.execSQL("DELETE FROM " + TABLE_SETTINGS + " WHERE "+mac+" = ? AND "+this.account+" = ?;", new String[]{hostId,account});
    }

    private class TaskSaveSettings extends AsyncTask<Void, SettingsObj, SettingsObj> {
        SettingsObj obj;
        OnSettingsResult listener;

        TaskSaveSettings(SettingsObj o, OnSettingsResult listener){
            obj = o;
            this.listener = listener;
        }

        @Override
        protected SettingsObj doInBackground(Void... params) {
            saveSettings(obj);
            return  obj;
        }

        @Override
        protected void onPostExecute(SettingsObj o) {
            super.onPostExecute(o);
            // Clearing the field means the next saveSettings call finds nothing to cancel.
            mTaskSaveSettings = null;
            listener.onComplete(o);
        }

        private synchronized void saveSettings(SettingsObj obj) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(index_in_db, obj.getIndexindb());
            values.put(transcode_index, obj.getTranscodeIndex());
            values.put(push_notification, String.valueOf(obj.isPushNotification()));
            values.put(screen_locked, String.valueOf(obj.isScreenLocked()));
            values.put(keep_aspect_ratio, String.valueOf(obj.isKeepAspectRatio()));
            values.put(osd_camera_name, String.valueOf(obj.isOSDCameraName()));
            values.put(osd_frame_rate, String.valueOf(obj.isOSDFrameRate()));
            values.put(mac, User.hostId);
            values.put(account, User.account);

            // The table's REPLACE clause resolves a clash on (mac, account), so this insert acts
            // as an upsert, and the row gets a new _id each time.
            db.insert(TABLE_SETTINGS, null, values);
        }
    }

    private class TaskGetSettings extends AsyncTask<Void, SettingsObj, SettingsObj> {
        String mac, account;
        OnSettingsResult listener;
        TaskGetSettings(String mac, String account, OnSettingsResult listener){
            this.mac = mac;
            this.account = account;
            this.listener = listener;
        }

        @Override
        protected SettingsObj doInBackground(Void... params) {


            // The task's own mac and account fields hide the outer column-name fields here, and
            // getSettings receives them as query arguments.
            return getSettings(mac, account);
        }

        @Override
        protected void onPostExecute(SettingsObj o) {
            super.onPostExecute(o);
            mTaskGetSettings = null;
            listener.onComplete(o);
        }
    }

}
