/*
 * Captures the device log into a per-app login log file on external storage by running logcat on a
 * pool thread. startTask launches the task unless it is already running, and doInBackground calls
 * saveLog. saveLog deletes any old file, makes the folder, starts logcat writing to that file and
 * reads the process output until cancelled or the stream ends. stopTask sets the cancel flag,
 * cancels the task, destroys the process so a blocked read returns, and clears the shared instance
 * so the next getInstance builds a fresh task.
 */
package com.velveza.log;

import android.content.Context;
import android.os.Environment;

import com.velveza.library.login.AbstractAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogSaveTask extends AbstractAsyncTask<Void, Void, String>
{
    // Thread flag
    private volatile boolean isCancelled = false;

    // Logcat variable
    private Context context;

    // Logger process, destroyed by stopTask so the blocked read ends
    private volatile Process process = null;

    // Single mode
    private volatile static LogSaveTask instance = null;

    // Constructor
    public LogSaveTask(Context context)
    {
        this.context = context;
    }

    /**
     * Same double-checked locking as LogDeleteTask; the first caller's context is kept until
     * startTask or stopTask replaces it.
     */
    public static LogSaveTask getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (LogSaveTask.class)
            {
                if (instance == null)
                {
                    instance = new LogSaveTask(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected String doInBackground(Void... arg0)
    {
        // Cleared at the start of each run; the field is volatile because stopTask sets it from
        // another thread while the read loop polls it.
        isCancelled = false;
        // Log 1.) Run method to save log
        saveLog();

        // No result is produced, so the String result of this task is always null.
        return null;
    }


    public void stopTask(Context context)
    {
        this.context = context;
        isCancelled = true;
        cancel(true);
        // Destroying the process closes its output stream, so a readLine blocked in saveLog
        // returns or throws; process is still null if stop comes before logcat was started.
        if (process != null)
            process.destroy();
        // This task now finishes and cannot run again, so the next getInstance makes a new one
        instance = null;
    }

    public void startTask(Context context)
    {

        // Only a RUNNING status blocks a second start; any other status goes on to
        // executeOnExecutor.
        if (this.getStatus().equals(Status.RUNNING))
            return;

        // Stored before execution so getAppName in the background run uses the caller's package.
        this.context = context;

        executeOnExecutor(THREAD_POOL_EXECUTOR);

    }



    /**
     * The order matters: the path helper deletes the old file first, then the folder is created so
     * that createNewFile and logcat can write into it.
     */
    private void saveLog()
    {
        // Log 3.) Get the log file path
        String logFileName = getLogFilePathWithTime();

        // Log 4.) Initialization
        BufferedReader bufferedReader = null;

        // Log 5.) Create path to storage log file
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getAppName());

        // Log 6.) make directory if necessary
        if (!directory.exists())
        {
            // The mkdirs result is ignored; if the folder is still missing, createNewFile throws
            // IOException and the catch ends saveLog before logcat starts.
            directory.mkdirs();
        }

        File logFile = new File(logFileName);
        try
        {
            // Log 7.) create file
            logFile.createNewFile();

            // Log 8.) start to save log file by logcat
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", logFileName});
            // logcat's -f option makes logcat write entries to the file itself; this reader drains
            // the process's standard output.
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();

            // Log 9.) split response to line
            String line;
            // The flag is checked before each blocking readLine and again after appending, so a
            // stop ends the loop at the next line; a read waiting with no output only returns once
            // stopTask destroys the process.
            while (!isCancelled && (line = bufferedReader.readLine()) != null)
            {
                log.append(line);

                if (isCancelled)
                    break;
            }

            // Opened in append mode after the loop, so the gathered output, joined line after line
            // with no separators, goes after whatever logcat already wrote to the same file.
            FileWriter out = new FileWriter(logFileName, true);

            // Log 10.) Flush file
            out.flush();

            // Log 11.) Put log to file
            out.append(log);

            // Log 12.) Close file
            out.close();

            // Log 13.) Close process stream
            process.destroy();

        }
        catch (IOException e)
        {
            // Any IOException from create, exec, read or write is only printed, and the task ends
            // with no file or only what was written so far.
            e.printStackTrace();
        }
    }

    /**
     * Same package-to-folder mapping as LogDeleteTask; the two must change together or the delete
     * task looks in a different folder.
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

    /**
     * Returns the fixed login log path and first deletes any existing file there, so each capture
     * starts from an empty file.
     */
    private String getLogFilePathWithTime()
    {
        String appName = getAppName();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();

        File logFile = new File(root + File.separator + appName + "/velveza_login_log.txt");
        if (logFile.exists())
        {
            logFile.delete();
        }

        return root + File.separator + appName + "/velveza_login_log.txt";
    }

    /**
     * Chooses one of five numbered debug files: the first one that does not exist, otherwise the
     * one modified longest ago, which is deleted before its path is returned.
     */
    private String getLogFilePath()
    {
        String appName = getAppName();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();

        File logFile1 = new File(root + File.separator + appName + "/velveza_logcat_debug_1.txt");
        if (!logFile1.exists())
        {
            return root + File.separator + appName + "/velveza_logcat_debug_1.txt";
        }

        File logFile2 = new File(root + File.separator + appName + "/velveza_logcat_debug_2.txt");
        if (!logFile2.exists())
        {
            return root + File.separator + appName + "/velveza_logcat_debug_2.txt";
        }

        File logFile3 = new File(root + File.separator + appName + "/velveza_logcat_debug_3.txt");
        if (!logFile3.exists())
        {
            return root + File.separator + appName + "/velveza_logcat_debug_3.txt";
        }

        File logFile4 = new File(root + File.separator + appName + "/velveza_logcat_debug_4.txt");
        if (!logFile4.exists())
        {
            return root + File.separator + appName + "/velveza_logcat_debug_4.txt";
        }

        File logFile5 = new File(root + File.separator + appName + "/velveza_logcat_debug_5.txt");
        if (!logFile5.exists())
        {
            return root + File.separator + appName + "/velveza_logcat_debug_5.txt";
        }

        long[] logLastModifyTimes = new long[5];

        logLastModifyTimes[0] = logFile1.lastModified();
        logLastModifyTimes[1] = logFile2.lastModified();
        logLastModifyTimes[2] = logFile3.lastModified();
        logLastModifyTimes[3] = logFile4.lastModified();
        logLastModifyTimes[4] = logFile5.lastModified();

        // Starts from the first file's time, which equals element 0, so index 0 wins unless
        // another time is equal or older.
        long min = logFile1.lastModified();
        int minIndex = 0;

        // With <= a tie goes to the later index; for example times {5,3,3,9,7} move the pick from
        // 0 to 1 and then to 2, so file 3 is chosen.
        for (int i = 0; i < logLastModifyTimes.length; i++)
        {
            if (logLastModifyTimes[i] <= min)
            {
                min = logLastModifyTimes[i];
                minIndex = i;
            }
        }

        String filePath = logFile1.getAbsolutePath();

        // minIndex can only be 0 to 4, so one case always runs and replaces the default path set
        // just above.
        switch (minIndex)
        {
            case 0:
                filePath = logFile1.getAbsolutePath();
                logFile1.delete();
                break;

            case 1:
                filePath = logFile2.getAbsolutePath();
                logFile2.delete();
                break;

            case 2:
                filePath = logFile3.getAbsolutePath();
                logFile3.delete();
                break;

            case 3:
                filePath = logFile4.getAbsolutePath();
                logFile4.delete();
                break;

            case 4:
                filePath = logFile5.getAbsolutePath();
                logFile5.delete();
                break;
        }

        return filePath;
    }
}
