/*
 * Reacts to a new FCM token by storing it through UtilFcm and then registering every saved server
 * again. onTokenRefresh fetches the token and hands it to initDeviceToken. updateServiceToken then
 * reads the local server table and passes each server's MAC address and account to doRegister as a
 * list of maps. When the table has no rows, doRegister is not called.
 */
package com.velveza.aisecure.fcm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velveza.library.login.Server;
import com.velveza.library.login.ServerListDB;
import com.velveza.library_fcm.UtilFcm;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.HashMap;

public class VelvezaFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "VelvezaFirebaseInstanceIdService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String sRefreshToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token has been refreshed");

        UtilFcm.getInstance(getApplicationContext().getPackageName())
                .initDeviceToken(getApplicationContext(), sRefreshToken);

        // Runs on every token refresh, after the new token has been handed to initDeviceToken.
        updateServiceToken();
    }

    private void updateServiceToken() {
        ArrayList<Server> serverList = readAllServerTable();

        if (serverList != null && serverList.size() > 0) {
            ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

            for (Server server : serverList) {
                HashMap<String, String> infoMap = new HashMap<>();
                // Each map holds exactly two keys, "mac" and "account", one map per saved server.
                infoMap.put("mac", server.getMacAddr());
                infoMap.put("account", server.getAccount());
                dataList.add(infoMap);
            }

            UtilFcm.getInstance(getApplicationContext().getPackageName())
                    .doRegister(getApplicationContext(), dataList);
        }
    }

    private ArrayList<Server> readAllServerTable() {
        SQLiteDatabase db;
        Cursor cursor;
        ServerListDB mServerListDB = new ServerListDB(VelvezaFirebaseInstanceIdService.this);
        db = mServerListDB.getWritableDatabase();

        int iTableSize;
        // Newest rows first by _lastModifyStamp; only the _account and _macAddr columns are read
        // from each row.
        String sql = "select * from SERVER_LIST_TABLE ORDER BY _lastModifyStamp DESC";
        cursor = db.rawQuery(sql, null);

        iTableSize = cursor.getCount();

        ArrayList<Server> serverArrayList = new ArrayList<>();
        // An empty table yields an empty list, which updateServiceToken treats as nothing to
        // register.
        if (iTableSize != 0) {
            cursor.moveToFirst();
            for (int i = 0; i < iTableSize; i++) {
                Server mServer = new Server();
                mServer.setAccount(cursor.getString(cursor.getColumnIndex("_account")));
                mServer.setMacAddr(cursor.getString(cursor.getColumnIndex("_macAddr")));
                serverArrayList.add(mServer);
                cursor.moveToNext();
            }
        }
        // The cursor, database and helper are all closed before the list is returned.
        cursor.close();
        db.close();
        mServerListDB.close();

        return serverArrayList;
    }
}
