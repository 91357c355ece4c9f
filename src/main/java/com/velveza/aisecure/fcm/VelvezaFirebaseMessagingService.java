/*
 * Turns incoming FCM data messages into system notifications that open LaunchPageActivity.
 * onMessageReceived prepares the notification channel and posts createNotification to the main
 * thread. createNotification drops repeated messages by Uuid and schedules
 * NotificationIdHandleService through JobScheduler whenever a Uuid arrives. A notification is
 * shown only when the host ID matches a saved server and UtilFcm allows it, and its launch intent
 * carries the host ID and account as extras.
 */
package com.velveza.aisecure.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velveza.aisecure.LaunchPageActivity;
import com.velveza.aisecure.R;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library_fcm.NotificationIdHandleService;
import com.velveza.library_fcm.UtilFcm;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class VelvezaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "VelvezaFirebaseMessagingService";

    private String mChannelId = "AiSecure";
    /**
     * Built only on Android O and later; it stays null on older versions, where no channel ID is
     * set.
     */
    private NotificationChannel mNotificationChannel = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service start ...");
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message received ...");

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "FCM Console msg : " + remoteMessage.getNotification().getBody());
        }

        // The channel object is created here, before createNotification runs on the main thread
        // and registers it.
        if (remoteMessage.getData() != null) {
            initNotificationChannel();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    createNotification(remoteMessage.getData());
                }
            });
        }
    }

    private void initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationChannel = new NotificationChannel(mChannelId, mChannelId,
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    private void initCountdownJob() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Job ID 1 with a 100 ms override deadline, so the job runs almost at once.
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(),
                NotificationIdHandleService.class.getName()));

        builder.setOverrideDeadline(100);
        if (jobScheduler != null) {
            // cancelAll clears every job this app has scheduled, so the new job replaces any
            // pending one instead of queueing beside it.
            jobScheduler.cancelAll();
            int jobStatus = jobScheduler.schedule(builder.build());
            Log.v(TAG, "Job schedule status : " + jobStatus);
        }
    }

    private void createNotification(Map<String, String> dataMap) {
        // String.valueOf turns a missing key into the text "null"; only Account is kept as a real
        // null when it is absent.
        String sPriceMsg = String.valueOf(dataMap.get("price"));
        String sHostId = String.valueOf(dataMap.get("HostId"));
        String sCameraId = String.valueOf(dataMap.get("CameraId"));
        String sEventUTCTime = String.valueOf(dataMap.get("EventUTCTime"));
        String sPlaybackFlag = String.valueOf(dataMap.get("PlaybackFlag"));
        String sAccount = dataMap.containsKey("Account") ? String.valueOf(dataMap.get("Account")) : null;

        String sNotificationTitle = getString(R.string.app_name);

        // Messages carrying a Uuid are shown only once
        if (dataMap.containsKey("Uuid")) {
            String sUuid = String.valueOf(dataMap.get("Uuid"));

            // Already shown: the job is still rescheduled, but no notification is built.
            if (NotificationIdHandleService.isNotificationPublished(sUuid)) {
                initCountdownJob();
                return;
            }

            NotificationIdHandleService.insertId(sUuid);
            initCountdownJob();
        } else {
            // Messages without a Uuid get the account appended, e.g. the app name followed by
            // "(admin)" when Account is admin; a missing account leaves the title unchanged.
            sNotificationTitle = sNotificationTitle + ((sAccount == null) ? "" : "(" + sAccount + ")");
        }

        // Seconds since the epoch; notify replaces an existing notification with the same ID, so
        // two messages in the same second show as one.
        int nNotificationId = (int) (System.currentTimeMillis() / 1000);

        // Evaluated before isNasExist, so UtilFcm is consulted even when the host is not among the
        // saved servers.
        boolean bValidReceiver = UtilFcm.getInstance(getPackageName()).shouldSendNotification(this, sHostId, sAccount);

        if (isNasExist(sHostId, sAccount) && bValidReceiver) {
            NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());

            // On O and later the channel is registered again for each notification and the builder
            // is tied to it.
            if (mNotificationChannel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mNotificationChannel);
                }
                notificationBuilder.setChannelId(mChannelId);
            }

            notificationBuilder.setSmallIcon(R.mipmap.aisecure_app_icon);
            notificationBuilder.setContentTitle(sNotificationTitle);
            notificationBuilder.setContentText(sPriceMsg);

            final Intent launchIntent = new Intent(this, LaunchPageActivity.class);
            // The host ID and account ride along as extras; sAccount may be null here.
            launchIntent.putExtra("HOSTID", sHostId);
            launchIntent.putExtra("FCM_ACCOUNT", sAccount);

            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code in seconds gives each notification its own PendingIntent. Without
            // FLAG_UPDATE_CURRENT, a second notification in the same second gets the earlier
            // intent and its extras.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, (int) (System.currentTimeMillis() / 1000), launchIntent, PendingIntent.FLAG_IMMUTABLE));

            if (notificationManager != null) {
                notificationManager.notify(nNotificationId, notificationBuilder.build());
            }
        }
    }

    /**
     * Compares the message's host ID with each saved server's MAC address, ignoring case. A null
     * account accepts any account on that server; otherwise the account must match as well. For
     * example, a HostId of "AA:BB" with no Account matches a saved "aa:bb" server of any user.
     */
    private boolean isNasExist(String macAddr, String account) {
        LoginTool mLoginTool = new LoginTool(this);
        ArrayList<Server> serverList = mLoginTool.readAllServerTable();
        for (Server server : serverList) {
            if (server.getMacAddr().equalsIgnoreCase(macAddr)) {
                if (account == null || server.getAccount().equalsIgnoreCase(account)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
