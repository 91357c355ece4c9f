/*
 * Background service that relays in-app broadcasts to the download and upload helpers and shows
 * one progress notification, id 1, for the first incomplete task. A DOWNLOAD_START carrying a
 * "sid" sets the session, loads TaskDBHelper and turns the notification on. Each later
 * DOWNLOAD_UPDATE re-reads task rows from the database, refreshes the notification and stops the
 * service once no row is pending. Receivers are registered in onCreate and unregistered in
 * onDestroy, and onCreate also publishes the running instance for getInstance.
 */
package com.velveza.task.initiator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.downloadhelper.R;
import com.velveza.ui.uploadhelper.UploadHelper;

import java.util.ArrayList;

public class TaskService extends Service {

	/**
	 * volatile so the double-checked locking in getInstance sees a fully published reference
	 * across threads.
	 */
	private static volatile TaskService instance = null;
	BroadcastReceiver mDownloadReceiver;
	BroadcastReceiver mUploadReceiver;
	UploadHelper mUploadHelper;
	DownloadHelper mDownloadHelper;
	TaskDBHelper mTaskDBHelper;
	boolean showNotification = false;

	NotificationManager mNotifyManager;
	Notification.Builder mBuilder;

	public TaskService() {
	}

	/**
	 * Returns the instance set by onCreate. If called before the system has created the service,
	 * it builds one with new, which has no Android context attached.
	 */
	public static TaskService getInstance() {

		if (instance == null) {

			synchronized (TaskService.class) {

				if (instance == null)
					instance = new TaskService();

			}

		}

		return instance;

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		mNotifyManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels are required from API 26. The channel id DOWNLOAD_HELPER must
		// match the one buildNotification passes to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			mNotifyManager.createNotificationChannel(new NotificationChannel(TaskDefine.DOWNLOAD_HELPER, getString(R.string.TASKS), NotificationManager.IMPORTANCE_LOW));
		instance = this;
		setDownloadReceiver();
		setUploadReceiver();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Every startService call switches progress updates off until the next DOWNLOAD_START with
		// a sid runs startNotification again.
		showNotification = false;

		return super.onStartCommand(intent, flags, startId);
	}

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	public void startUpload_AiFoto() {

		if (mUploadHelper == null)
			mUploadHelper = UploadHelper.getInstance(this);

		mUploadHelper.initUpload();
	}

	public void startDownload() {

		if (mDownloadHelper == null)
			mDownloadHelper = DownloadHelper.getInstance(this);

		mDownloadHelper.initDownload();

	}

	/**
	 * Relies on mDownloadHelper already being set by startDownload or by a DOWNLOAD_START
	 * broadcast.
	 */
	private void pauseDownload() {
		mDownloadHelper.pauseDownload();
	}

	private void resumeDownload() {
		mDownloadHelper.checkDownloadAvailable();
	}

	private void setUploadReceiver() {
		IntentFilter filter = new IntentFilter(
				TaskDefine.UPLOAD_HELPER);
		mUploadReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// Every broadcast must carry the ACTION extra; a missing one gives null and the
				// equalsIgnoreCase calls below throw.
				String action = intent.getStringExtra(TaskDefine.ACTION);
				// ============================= check upload action
				if ((action.equalsIgnoreCase(TaskDefine.UPLOAD_START))
						&& (getPackageName()
								.equalsIgnoreCase("com.velveza.aifoto"))) {
					mUploadHelper = UploadHelper
							.getInstance(TaskService.this);
					startUpload_AiFoto();
				}
				// The update, complete and error upload actions are received but have no handling.
				if (action.equalsIgnoreCase(TaskDefine.UPLOAD_UPDATE)) {
				}
				if (action.equalsIgnoreCase(TaskDefine.UPLOAD_COMPLETE)) {
				}
				if (action.equalsIgnoreCase(TaskDefine.UPLOAD_ERROR)) {
				}

			}
		};
		// Registered as not exported, so broadcasts sent by other apps are not delivered to this
		// receiver.
		ContextCompat.registerReceiver(this, mUploadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void setDownloadReceiver() {
		IntentFilter filter = new IntentFilter(
				TaskDefine.DOWNLOAD_HELPER);
		mDownloadReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra(TaskDefine.ACTION);
                //============================= check download action
				if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_START)) {
					// Without a sid only startDownload runs, so mTaskDBHelper is not loaded here
					// and the notification stays off.
					if (intent.getStringExtra("sid")!=null){
						String sid = intent.getStringExtra("sid");
						mTaskDBHelper = TaskDBHelper.getInstance(TaskService.this);
						mDownloadHelper = DownloadHelper.getInstance(TaskService.this);
						DownloadHelper.setSessionId(sid);
						startNotification();
					}
					startDownload();
				}
				if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_UPDATE)) {
					if (showNotification) {
					// The int extra defaults to 0 when absent, and is turned into a string here
					// and back into an integer below.
					String progress = intent.getIntExtra(TaskDefine.PROGRESS, 0)+"";
					ArrayList<TaskInfo> mTaskInfo = mTaskDBHelper
							.getTaskDetailInfo(true);
					if (mTaskInfo == null)
						return;
					// Counts complete rows up to the first pending row, which then takes the
					// broadcast progress, and the loop stops there. With rows [true, true, false,
					// false], checkComplete ends at 2 and row 2 gets the progress. Only when every
					// row is complete does checkComplete equal the size and the service stop; an
					// empty list gives 0 == 0 and also stops it.
					int checkComplete = 0;
					for (int i = 0; i < mTaskInfo.size(); i++) {
						if (!mTaskInfo.get(i).getIsComplete()
								.equalsIgnoreCase("false")) {
							checkComplete += 1;
						} else {
							mTaskInfo.get(i).setProgress(Integer.valueOf(progress));
							break;
						}
					}
					updateNotification(mTaskInfo);
					if (checkComplete == mTaskInfo.size())
						stopSelf();
					}
				}
				if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_RESUME)) {
					resumeDownload();
				}
				if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_PAUSE)) {
					pauseDownload();
				}
				// Cancel is handled exactly like pause.
				if (action.equalsIgnoreCase(TaskDefine.DOWNLOAD_CANCEL)) {
					pauseDownload();
				}
			}
		};
		ContextCompat.registerReceiver(this, mDownloadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions thrown while unregistering are printed rather than propagated.
		try {
			unregisterReceiver(mDownloadReceiver);
			unregisterReceiver(mUploadReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Removing the app's task from recents also stops this service.
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startNotification() {
		showNotification = true;
		ArrayList<TaskInfo> mTaskInfo = mTaskDBHelper.getTaskDetailInfo(true);
		if (mTaskInfo != null) {
			// An empty list returns here with showNotification already set to true.
			if (!(mTaskInfo.size() != 0)) {
				return;
			}
			for (int i = 0; i < mTaskInfo.size(); i++) {
				if (mTaskInfo.get(i).getIsComplete()
						.equalsIgnoreCase("false")) {
					buildNotification("Downloading",
							mTaskInfo.get(i).getFileName(),
							R.drawable.icon_downloading, getIntentStartPause(),
							getIntentCancel());
					mBuilder.setProgress(100, mTaskInfo.get(i).getProgress(),
							false);
					mBuilder.setAutoCancel(false);
					// This overrides the setOngoing(true) applied in buildNotification, so the
					// user can swipe the notification away.
					mBuilder.setOngoing(false);
					// The fixed id 1 makes each notify replace the same single notification.
					mNotifyManager.notify(1, mBuilder.build());
					break;
				}
			}

		}
	}

	/**
	 * If every row is complete, nothing is posted and the last shown notification stays as it was.
	 */
	private void updateNotification(ArrayList<TaskInfo> mTaskInfo) {
		for (int i = 0; i < mTaskInfo.size(); i++) {
			if (mTaskInfo.get(i).getIsComplete().equalsIgnoreCase("false")) {
				buildNotification("Downloading", mTaskInfo.get(i).getFileName(),
						R.drawable.icon_downloading, getIntentStartPause(),
						getIntentCancel());
				mBuilder.setProgress(100, mTaskInfo.get(i).getProgress(), false);
				mBuilder.setAutoCancel(false);
				mBuilder.setOngoing(false);
				mNotifyManager.notify(1, mBuilder.build());
				break;
			}
		}
	}

	private void buildNotification(String title, String content, int icon,
			PendingIntent pendingIntent, PendingIntent pendingIntent2) {
		mBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, TaskDefine.DOWNLOAD_HELPER) : new Notification.Builder(this);
		// setWhen(0) together with setShowWhen(false) hides the timestamp. The content tap and the
		// START button share one PendingIntent, so either resends DOWNLOAD_START without a sid,
		// which only calls startDownload.
		mBuilder.setContentTitle(title)
				.setContentText(content).setSmallIcon(icon)
				.setOngoing(true).setContentIntent(pendingIntent)
				.setWhen(0).setShowWhen(false)
				.addAction(R.drawable.activity_continue,
						getString(R.string.START), pendingIntent)
				.addAction(R.drawable.activity_delete,
						getString(R.string.CANCEL), pendingIntent2);
	}

	private PendingIntent getIntentStartPause() {
		Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
		intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_START);
		// PendingIntent matching ignores extras, so the distinct request codes 0 and 1 keep this
		// intent and the cancel intent separate. FLAG_UPDATE_CURRENT refreshes the extras of an
		// existing match.
		return PendingIntent.getBroadcast(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private PendingIntent getIntentCancel() {
		Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
		intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_CANCEL);
		return PendingIntent.getBroadcast(this, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

}
