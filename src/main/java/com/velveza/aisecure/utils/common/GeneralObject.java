/*
 * Static helpers: one reports whether the current configuration is portrait, and one builds a
 * request URL from the server base returned by WebServer.getIpUrl().
 */
package com.velveza.aisecure.utils.common;

import android.content.Context;
import android.content.res.Configuration;

import com.velveza.library.login.WebServer;

public class GeneralObject {
    public static boolean isOrientationProtrait(Context context){
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            return true;
        else
            return false;
    }

    public static String buildURI(Context context, String url, String extra_flag){
        // The parts are joined as they are, with nothing encoded. For example, a base, "/a.cgi"
        // and "x=1" give base + "/a.cgi?x=1".
        return WebServer.getIpUrl() + url + "?" + extra_flag;
    }
}
