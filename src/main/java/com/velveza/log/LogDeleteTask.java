/*
 * Deletes the login log file that LogSaveTask's logcat capture writes into a per-app folder on
 * external storage, with the folder chosen from the package name. The single shared instance keeps
 * the Context given on the first getInstance call, and deleteLogFiles does nothing when the file
 * is absent.
 */
package com.velveza.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class LogDeleteTask
{
    // Logcat variable
    private Context context;

    // Single mode
    private volatile static LogDeleteTask instance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the context passed to any later call is ignored.
     */
    public static LogDeleteTask getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (LogSaveTask.class)
            {
                if (instance == null)
                {
                    instance = new LogDeleteTask(context);
                }
            }
        }
        return instance;
    }

    // Constructor
    public LogDeleteTask(Context context)
    {
        this.context = context;
    }

    /**
     * Compares the package name, ignoring case, against known names and maps it to a folder name;
     * an unknown package gives the empty string, which puts the log path directly under the
     * storage root.
     */
    private String getAppName()
    {
        String appName = "";
        if (this.context.getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
        {
            appName = "AiMaster";
        }

        if (this.context.getPackageName().equalsIgnoreCase("aiphoto.init") || this.context.getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
        {
            appName = "AiFoto";
        }

        if (this.context.getPackageName().equalsIgnoreCase("com.velveza.aidownload"))
        {
            appName = "AiDownload";
        }

        if (this.context.getPackageName().equalsIgnoreCase("aimusics.main") || this.context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
        {
            appName = "AiMusic";
        }


        if (this.context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone"))
        {
            appName = "AiData";
        }

        return appName;
    }

    public void deleteLogFiles()
    {
        // delete the saved login log
        String appName = getAppName();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();

        File logFile = new File(root + File.separator + appName + "/velveza_login_log.txt");
        if (logFile.exists())
        {
            logFile.delete();
        }
    }
}
