/*
 * Deletes the stored settings for the server MAC and account named in the broadcast extras, acting
 * only when both the mac and account extras are present.
 */
package com.velveza.aisecure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velveza.aisecure.setting.HelperSettingsDB;

public class ServerRemovedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String macAddr = intent.getStringExtra("mac");
        String username = intent.getStringExtra("account");
        if (macAddr != null && username != null) {
            HelperSettingsDB.getInstance(context).deleteSettings(macAddr, username);
        }
    }
}
