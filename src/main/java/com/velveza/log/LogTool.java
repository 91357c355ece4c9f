package com.velveza.log;

import android.util.Log;

public class LogTool
{
    // Logcat boolean to improve to "close" log
    private final static Boolean DEBUG = true;

    /**
     * Put log to logcat
     *
     * @param stateTag  the level of log
     * @param tag       log tag
     * @param logString requirement content
     */
    public static void showLog(String stateTag, String tag, String logString)
    {
        if (DEBUG)
        {
            // Log 1.) Show corresponding log by level
            switch (stateTag)
            {
                case "v":
                    Log.v(tag, logString);
                    break;
                case "i":
                    Log.i(tag, logString);
                    break;
                case "d":
                    Log.d(tag, logString);
                    break;
                case "e":
                    Log.e(tag, logString);
                    break;
                default:
                    Log.d(tag, logString);
                    break;
            }
        }
    }

    public static void e(String tag, String logString)
    {
        if (DEBUG)
        {
            Log.e(tag, logString);
        }
    }
}
