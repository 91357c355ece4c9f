/*
 * Copies saved server entries from the local server list database into this app's login content
 * provider so that other apps can read them. exportLoginInfoToContentProvider runs on a new
 * thread: it deletes all provider rows, then reads every SERVER_LIST_TABLE row into ContentValues,
 * with both password columns decoded and encoded again through Des3. It inserts each row and
 * finally posts the callback to the main thread. getServerListSize counts the same table on its
 * own, and the single shared instance holds no state of its own.
 */
package com.velveza.share;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import as.arc.tools.des3.Des3;

import com.velveza.library.login.ServerListDB;
import com.velveza.log.LogTool;

import java.util.ArrayList;

/**
 * Helper class from local database and readable login database.
 */
public class ServerLoginDataHelper {

    /**************************************************************************************/
    //region - private members
    /**************************************************************************************/
    private static final String TAG = "ServerLoginDataHelper";
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built object.
     */
    private volatile static ServerLoginDataHelper instance = null;
    //endregion

    /**************************************************************************************/
    //region - public methods
    /**************************************************************************************/
    public interface ExportCallback {
        /**
         * Runs on the main thread after every row has been tried, whether or not any insert
         * failed.
         */
        void done();
    }

    public static ServerLoginDataHelper getInstance() {
        if (instance == null) {
            synchronized (ServerLoginDataHelper.class) {
                if (instance == null) {
                    instance = new ServerLoginDataHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private ServerLoginDataHelper() {
    }

    /**
     * Export user login info to content provider.
     * Runs on a background thread; the callback is posted to the main thread.
     *
     * @param context  context
     * @param callback called when the export is done
     */
    public void exportLoginInfoToContentProvider(final Context context, final ExportCallback callback) {

        // A plain thread keeps the database reads and provider writes off the caller's thread;
        // nothing here stops or joins it.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Clearing first makes the provider a copy of the local table; if the delete
                // throws, it is only logged and the new rows are inserted on top of the old ones.
                clearContentProvider(context);

                ArrayList<ContentValues> datas = getServerListData(context);

                // Must match the authority built in InfoContentProvider.onCreate plus its "login"
                // path.
                final Uri uri = Uri.parse("content://" + context.getPackageName() + ".info.provider/login");

                for (ContentValues cv : datas) {
                    // Each insert is guarded on its own so one failing row does not stop the rest;
                    // a null return from a failed provider insert is ignored.
                    try {
                        context.getContentResolver().insert(uri, cv);
                    } catch (Exception e) {
                        LogTool.e(TAG, e.getMessage());
                    }
                }

                // Posting through a main-looper Handler lets the callback touch the UI; a null
                // callback would throw there on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done();
                    }
                });
            }
        }).start();
    }

    /**
     * Get the data size from local database
     *
     * @param context context
     * @return the size of local database.
     */
    public int getServerListSize(Context context) {

        // Counts rows by running a full select and reading getCount; any exception leaves the size
        // at 0, the same result as an empty table.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int size = 0;

        try {
            db = new ServerListDB(context).getReadableDatabase();
            String sql = "select * from SERVER_LIST_TABLE";
            cursor = db.rawQuery(sql, null);

            if (cursor != null)
                size = cursor.getCount();

        } catch (Exception e) {
            LogTool.e(TAG, e.getMessage());
        } finally {
            // Each close has its own try, so a failure closing one still lets the other close.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    LogTool.e("", e.getMessage());
                }
            }

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogTool.e("", e.getMessage());
                }
            }
        }

        return size;
    }
    //endregion

    /**************************************************************************************/
    //region - private methods
    /**************************************************************************************/
    private ArrayList<ContentValues> getServerListData(Context context) {

        // Stays empty when the table has no rows or opening fails; rows read before a later
        // exception are still returned, because the catch only logs.
        ArrayList<ContentValues> results = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = new ServerListDB(context).getReadableDatabase();
            String sql = "select * from SERVER_LIST_TABLE";
            cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.getCount() > 0) {

                // Indexes are looked up by name once, before the loop; a column missing from the
                // table gives -1.
                int idxName = cursor.getColumnIndex("_name");
                int idxAccount = cursor.getColumnIndex("_account");
                int idxPassword = cursor.getColumnIndex("_password");
                int idxPort = cursor.getColumnIndex("_port");
                int idxForceSSL = cursor.getColumnIndex("_forceSSL");
                int idxDdns = cursor.getColumnIndex("_ddns");
                int idxMacAddr = cursor.getColumnIndex("_macAddr");
                int idxPortHttp = cursor.getColumnIndex("_port_http");
                int idxPortHttps = cursor.getColumnIndex("_port_https");
                int idxWanIp = cursor.getColumnIndex("_wanIp");
                int idxServerName = cursor.getColumnIndex("_serverName");
                int idxIpArray = cursor.getColumnIndex("_ipArray");
                int idxMacArray = cursor.getColumnIndex("_macArray");
                int idxSerial = cursor.getColumnIndex("_serial");
                int idxWowUserName = cursor.getColumnIndex("_wow_username");
                int idxWowPwd = cursor.getColumnIndex("_wow_pwd");
                int idxWowDev = cursor.getColumnIndex("_wow_devices");
                int idxEnableWow = cursor.getColumnIndex("_enable_wow");

                // The cursor starts before the first row, so moveToNext visits each row exactly
                // once.
                while (cursor.moveToNext()) {

                    // Each password is decoded and then encoded again, so the provider gets the
                    // stored value passed through both steps; if either step throws, its input
                    // string is passed on unchanged.
                    String encodePwd = cursor.getString(idxPassword);
                    String password = decode(encodePwd);
                    password = encode(password);

                    String encodeWowPwd = cursor.getString(idxWowPwd);
                    String wowPwd = decode(encodeWowPwd);
                    wowPwd = encode(wowPwd);

                    ContentValues item = new ContentValues();
                    // Provider keys differ from the local column names, for example _name becomes
                    // host and _macAddr becomes hostId; these keys must exist as columns of the
                    // provider's login table, or that row's insert fails.
                    item.put("host", cursor.getString(idxName));
                    item.put("account", cursor.getString(idxAccount));
                    item.put("password", password);
                    item.put("port", cursor.getString(idxPort));
                    // Stored as a Boolean: only the text "true", in any case, gives true, while
                    // null or any other text gives false.
                    item.put("isUseHttps", Boolean.parseBoolean(cursor.getString(idxForceSSL)));
                    item.put("ddns", cursor.getString(idxDdns));
                    item.put("hostId", cursor.getString(idxMacAddr));
                    item.put("portHttp", cursor.getString(idxPortHttp));
                    item.put("portHttps", cursor.getString(idxPortHttps));
                    item.put("wanIp", cursor.getString(idxWanIp));
                    item.put("serverName", cursor.getString(idxServerName));
                    item.put("ipArray", cursor.getString(idxIpArray));
                    item.put("macArray", cursor.getString(idxMacArray));
                    item.put("serial", cursor.getString(idxSerial));
                    item.put("wowUserName", cursor.getString(idxWowUserName));
                    item.put("wowPwd", wowPwd);
                    item.put("wowDevices", cursor.getString(idxWowDev));
                    item.put("enableWow", cursor.getString(idxEnableWow));

                    results.add(item);
                }
            }

        } catch (Exception e) {
            LogTool.e(TAG, e.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    LogTool.e("", e.getMessage());
                }
            }

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogTool.e("", e.getMessage());
                }
            }
        }

        return results;
    }

    /**
     * Deletes every provider row by passing a null selection; any exception, such as an unknown
     * URI, is logged and the export continues.
     */
    private void clearContentProvider(Context context) {

        Uri uri = Uri.parse("content://" + context.getPackageName() + ".info.provider/login");

        try {
            context.getContentResolver().delete(uri, null, null);
            LogTool.e(TAG, "clear login info success!");
        } catch (Exception e) {
            LogTool.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the input unchanged when Des3.encode throws, so a failure passes the decoded text on
     * as it is.
     */
    private String encode(String str) {

        // Set EncodePwd
        String encodePwd = str;
        try {
            encodePwd = Des3.encode(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodePwd;
    }

    private String decode(String str) {

        // Set Decode
        Des3.createSecretKey();
        String decodePwd = str;

        try {
            decodePwd = Des3.decode(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodePwd;
    }
    //endregion
}
