/*
 * Thin entry point that reads and saves settings for the current User.hostId and User.account
 * through the HelperSettingsDB singleton.
 */
package com.velveza.aisecure.setting;

import android.content.Context;
import android.util.Log;

import com.velveza.library.login.User;

public class UtilSettings {
    public static volatile UtilSettings instance;

    public static UtilSettings getInstance(){
        if(instance == null){
            synchronized (UtilSettings.class){
                instance = new UtilSettings();
            }
        }

        return instance;
    }

    /**
     * Returns at once. The write runs as a background task and its completion is only logged.
     */
    public void saveSettings(Context c, SettingsObj o){
        HelperSettingsDB.getInstance(c).saveSettings(o, new HelperSettingsDB.OnSettingsResult() {
            @Override
            public void onComplete(SettingsObj o) {
                Log.v("UtilSettings", "setting save complete ...");
            }
        });
    }

    public SettingsObj getSettings(Context c){
        // Blocks the caller while querying, and a null host or account yields the defaults.
        return HelperSettingsDB.getInstance(c).syncGetSettings(User.hostId, User.account);
    }
}
