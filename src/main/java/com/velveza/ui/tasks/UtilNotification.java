/*
 * Shows progress and completion notifications for file transfers, all built from one shared
 * NotificationCompat builder on the DOWNLOAD_HELPER channel. Callers set the title, text and
 * progress on that builder through the setters, or through one of the two updateNotification
 * overloads. startNotification then builds the notification and posts it. The id comes from the
 * transfer direction and whether it is complete, so there are at most four notifications. A
 * completed transfer cancels its in-progress notification and clears the progress bar.
 */
package com.velveza.ui.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

public class UtilNotification {
    /**
     * Created lazily by getInstance; volatile so the double-checked locking there sees a fully
     * built object.
     */
    private static volatile UtilNotification instance;
    /**
     * These four values serve both as states in startNotification and as notification ids, so each
     * update of one kind replaces the same notification.
     */
    private static final int DOWNLOADING = 0;
    private static final int DOWNLOADED = 1;
    private static final int UPLOADING = 2;
    private static final int UPLOADED = 3;

    /**
     * Read only by updateNotification(TaskInfo); the other overload overwrites it through setType,
     * so a TaskInfo update follows whichever direction was set last, and uploads by default.
     */
    private boolean isDownload = false;
    private Context context;

    /**
     * Everything set here persists into later builds; for example, the small icon is set only by
     * the second updateNotification overload and stays for TaskInfo updates.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat mCompatNotificationManager;
    private Handler mHandler;

    public UtilNotification(Context context) {
        this.context = context;
        mCompatNotificationManager = NotificationManagerCompat.from(context);
        // Posted on the transfer channel that TaskService uses; from Android 8 a notification
        // without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(TaskDefine.DOWNLOAD_HELPER, context.getString(R.string.TASKS), NotificationManager.IMPORTANCE_LOW));
        mBuilder = new NotificationCompat.Builder(context, TaskDefine.DOWNLOAD_HELPER);
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call must come from a thread that has one.
        mHandler = new Handler();
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static UtilNotification getInstance(Context context) {
        if (instance == null) {
            synchronized (UtilNotification.class) {
                if (instance == null) {
                    instance = new UtilNotification(context);
                }
            }
        }
        return instance;
    }

    public void setType(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public void setTitle(String title) {
        mBuilder.setContentTitle(title);
    }

    public void setSubTitle(String subtitle) {
        mBuilder.setContentText(subtitle);
    }

    /**
     * size is the maximum and progress the current value; setProgress(0, 0) removes the bar.
     */
    public void setProgress(int size, int progress) {
        mBuilder.setProgress(size, progress, false);
    }

    public void updateNotification(TaskInfo taskInfo) {
        setTitle(taskInfo.getFileName());
        setSubTitle(taskInfo.getFileName());
        // The size string must parse as an int or parseInt throws, and isComplete counts as true
        // only for "true" in any case, so a value such as "error" posts under the in-progress id.
        setProgress(Integer.parseInt(taskInfo.getSize()), taskInfo.getProgress());
        startNotification(getNotificationId(isDownload, Boolean.parseBoolean(taskInfo.getIsComplete())));
    }

    public void updateNotification(String taskTitle, String taskSubTitle, int taskSize, int taskProgress, boolean isDownload, boolean isComplete) {
        // Stores the direction first so that a later TaskInfo update uses the same id pair.
        setType(isDownload);
        setTitle(taskTitle);
        setSubTitle(taskSubTitle);
        setProgress(taskSize, taskProgress);
        mBuilder.setSmallIcon(isDownload ? R.drawable.icon_downloading : R.drawable.icon_upload);
        startNotification(getNotificationId(isDownload, isComplete));
    }

    private void startNotification(int type) {
        switch (type) {
            // For example, a download completing posts id 1 and cancels id 0, so the finished
            // notice appears without a progress bar.
            case DOWNLOADED:
                mCompatNotificationManager.cancel(DOWNLOADING);
                setProgress(0, 0);
                break;
            case UPLOADED:
                mCompatNotificationManager.cancel(UPLOADING);
                setProgress(0, 0);
                break;
            default:
                break;
        }

        // notify replaces any notification already shown under the same id.
        mCompatNotificationManager.notify(type, mBuilder.build());
    }

    /**
     * For example, an upload that is not complete maps to UPLOADING (2), and a completed upload
     * maps to UPLOADED (3).
     */
    private int getNotificationId(boolean isDownload, boolean isComplete) {
        if (isDownload) {
            return isComplete ? DOWNLOADED : DOWNLOADING;
        }
        return isComplete ? UPLOADED : UPLOADING;
    }
}
