/*
 * Queues file uploads in a local task database and sends them one at a time to a server as
 * multipart HTTP POST bodies. startUpload reloads the pending detail rows, picks the first whose
 * complete flag is "false", makes sure a login exists for that row's host and account, and runs an
 * UploadTask on an AsyncTask worker. When the task ends, onPostExecute either logs in again or
 * calls checkNextUpload, which re-enters startUpload until no "false" row remains. The app's
 * package name picks the request path: uploadFile sends chunked form data with a session cookie
 * and retries with one shared UUID, while uploadToUrl sends a fixed-length body to a CGI endpoint
 * with a sid parameter. Progress, completion and errors go out as broadcast Intents and are
 * written back through updateDetailList, and the cached lists and the flags isUploading and
 * deleteCurrent are shared between the calling thread and the worker.
 */
package com.velveza.ui.uploadhelper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.ConnectionDetector;
import com.velveza.library.login.upload.UploadLoginTool;
import com.velveza.library.login.upload.UploadUser;
import com.velveza.library.login.upload.UploadWebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.utilities.UtilMobileDeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Process-wide upload queue. Only startUpload is synchronized; other members touch the shared
 * lists and flags without locking.
 */
public class UploadHelper {

	public static final String IOS_UPLOAD_PHOTO = "/api/upload/ios_upload";
	public static final String UPLOAD_PHOTO = "/api/upload/local_file";
	public static final String PUT_UPLOADED_PHOTO = "/api/album/put";

	// multipart boundary
	private static final String boundary = "*****";

	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built helper.
	 */
	private static volatile UploadHelper instance = null;
	/**
	 * Static and rewritten by UploadTask.doInBackground from UploadWebServer before every upload,
	 * so a value set by a caller lasts only until the next upload starts.
	 */
	private static String mHost = "";
	private static Cookie mCookie = null;
	private Context context;
	/**
	 * 2 * 1024 * 16 = 32768 bytes per chunk, used by uploadFile and putFile in chunked streaming
	 * mode.
	 */
	private int mChunkLength = 2 * 1024 * 16;

	private TaskDBHelper mTaskDBHelper = null;
	private ArrayList<TaskInfo> mTaskList = null;
	private ArrayList<TaskInfo> mDetailList = null;
	/**
	 * Set true in the UploadTask constructor and cleared by checkNextUpload; startUpload backs off
	 * only while this is true and the current task is still running.
	 */
	private boolean isUploading = false;
	private UploadTask mUploadTask = null;
	private String mSid = "";
	private UploadLoginTool mLoginTool = null;
	private UploadListener mUploadListener = null;
	/**
	 * Raised by isServerReachable and reset to 0 each time fileToByte writes a chunk; once it
	 * reaches 10, fileToByte stops sending the file.
	 */
	private int mConnectionCheckTime = 0;
	/**
	 * Set by deleteDetail when the row being sent is removed; fileToByte then stops writing,
	 * reports 100% and clears it.
	 */
	boolean deleteCurrent = false;
	private boolean mLoginSuccess = false;
	/**
	 * UUID sent with each uploadFile request; getUUID keeps it across retries so every attempt for
	 * one file carries the same value.
	 */
	String mUUID = null;
	/**
	 * Attempts used for the current file; see increaseRetryCount for the limit.
	 */
	int mRetryCount = 0;

	/**
	 * The Context from the first call is the one kept; later calls get the same helper whatever
	 * context they pass.
	 */
	public static UploadHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (UploadHelper.class) {
				if (instance == null) {
					instance = new UploadHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Being public, each direct call builds a separate helper with its own lists and flags, while
	 * host and cookie stay static and shared.
	 */
	public UploadHelper(Context context) {
		this.context = context;
		mTaskList = new ArrayList<TaskInfo>();
		mDetailList = new ArrayList<TaskInfo>();
		mTaskDBHelper = TaskDBHelper.getInstance(context);
		mLoginTool = new UploadLoginTool(context);
	}

	public static void setHost(String host) {
		mHost = host;
	}

	public static String getHost() {
		return mHost;
	}

	public static void setCookie(Cookie mCookie) {
		UploadHelper.mCookie = mCookie;
	}

	public static Cookie getCookie() {
		return mCookie;
	}

	public void initUpload() {
		startUpload();
	}

	/**
	 * Entry point of the upload loop, also reached from checkNextUpload after each file. At most
	 * one UploadTask runs through here because of the early return below.
	 */
	public synchronized void startUpload() {
		if (mUploadTask != null) {
			// getStatus returns android.os.AsyncTask.Status, so the two enum types are compared by
			// name.
			if (mUploadTask.getStatus().name().equalsIgnoreCase(AbstractAsyncTask.Status.RUNNING.name())) {
				if (isUploading) {
					return;
				}
			}
		}

		// Always re-reads the database, dropping any in-memory edits to the previous cached list.
		mDetailList = getUploadList();

		// A null or empty list returns without touching login state or isUploading.
		if (mDetailList != null && mDetailList.size() > 0) {
			TaskInfo task = null;
			for (int i = 0; i < mDetailList.size(); i++) {
				// Rows marked "true" or "error" are skipped, so a failed file is not retried
				// unless its flag is reset to "false".
				if (mDetailList.get(i).getIsComplete().equalsIgnoreCase("false")) {
					task = mDetailList.get(i);
					break;
				}
			}
			if (task != null) {
				// If the row was queued for a different host id or account than the one logged in
				// now, the session is dropped. Example: a row saved with mac A while UploadUser
				// reports mac B logs out and forces a fresh login for A.
				if (!task.getMac().equalsIgnoreCase(UploadUser.getHostId()) || !task.getAccount().equalsIgnoreCase(UploadUser.getAccount())) {
					mLoginTool.doLogout(context);
					mLoginSuccess = false;
				}
				if (mLoginSuccess) {
					mUploadTask = new UploadTask(task);
					mUploadTask.execute();
				} else {
					// Copied to a final local so the anonymous listener can capture it.
					final TaskInfo finalTask = task;
					mLoginTool.setOnUploadLoginDoneListener(new UploadLoginTool.OnUploadLoginDoneListener() {

						@Override
						public void isLoginDone() {
							mLoginSuccess = true;
							mUploadTask = new UploadTask(finalTask);
							mUploadTask.execute();
						}

						// A failed login still starts the task, so the row ends with a completion
						// or an error broadcast and the loop keeps moving.
						@Override
						public void isFailed() {
							mLoginSuccess = false;
							mUploadTask = new UploadTask(finalTask);
							mUploadTask.execute();
						}
					});
					mLoginTool.parallelLogin(context, mLoginTool.getUploadServer(task.getMac(), task.getAccount()), null, "photo-gallery", "811");
				}
			} else {
				// No pending row is left, so the loop ends here: the session is dropped and
				// isUploading is cleared.
				mLoginTool.doLogout(context);
				mLoginSuccess = false;
				isUploading = false;
			}
		}
	}

	/**
	 * Writes the parent task row, then reloads every parent row from the database into mTaskList.
	 * Each database write in this class is followed by startTransaction before data is read back.
	 */
	public void addTaskList(TaskInfo taskInfo) {
		if (mTaskList == null) {
			mTaskList = new ArrayList<TaskInfo>();
		}
		mTaskDBHelper.insertTaskInfo(taskInfo.getTaskId(), taskInfo.getChildCount(), taskInfo.getIsDownload(), taskInfo.getFileName(), String.valueOf(taskInfo.getProgress()),
			taskInfo.getMTime(), taskInfo.getThumbnail());
		mTaskDBHelper.startTransaction();
		mTaskList = getTaskInfo();
	}

	public void addDetailList(TaskInfo detail) {
		if (mDetailList == null) {
			mDetailList = new ArrayList<TaskInfo>();
		}
		mTaskDBHelper.insertTaskDetailInfo(detail.getTaskId(), detail.getIsDownload(), detail.getPath(), detail.getFileName(), detail.getTargetPath(), detail.getIsComplete(),
			String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail());
		mTaskDBHelper.startTransaction();
		mDetailList = getUploadList();
	}

	/**
	 * Inserts run on an AsyncTask worker and mDetailList is refreshed on the main thread when it
	 * ends; no upload is started here.
	 */
	public void addDetailList(ArrayList<TaskInfo> detailArrayList) {
		new TaskAddDetailList(detailArrayList).execute();
	}

	/**
	 * Unlike addDetailList, this neither calls startTransaction nor refreshes mDetailList; the
	 * public startTransaction method exposes that step for callers that batch several addDetail
	 * calls.
	 */
	public void addDetail(TaskInfo detail) {
		if (mDetailList == null) {
			mDetailList = new ArrayList<TaskInfo>();
		}
		mTaskDBHelper.insertTaskDetailInfo(detail.getTaskId(), detail.getIsDownload(), detail.getPath(), detail.getFileName(), detail.getTargetPath(), detail.getIsComplete(),
			String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail());

	}

	public void startTransaction() {
		mTaskDBHelper.startTransaction();
	}

	/**
	 * Replaces the cached parent list with a fresh database read; the null check above it is
	 * overwritten at once.
	 */
	public ArrayList<TaskInfo> getTaskInfo() {
		if (mTaskList == null) {
			mTaskList = new ArrayList<TaskInfo>();
		}
		mTaskList = mTaskDBHelper.getTaskInfo(false);
		return mTaskList;
	}

	public ArrayList<TaskInfo> getUploadList() {
		if (mDetailList == null) {
			mDetailList = new ArrayList<TaskInfo>();
		}
		mDetailList = mTaskDBHelper.getTaskDetailInfo(false);
		return mDetailList;
	}

	/**
	 * Filters the cached mDetailList, not the database, with a case-insensitive task id match.
	 * Returns a new list, empty when nothing matches or the cache is null.
	 */
	public ArrayList<TaskInfo> getUploadList(String taskId) {
		ArrayList<TaskInfo> detailArrayList = new ArrayList<TaskInfo>();
		if (mDetailList != null) {
			for (int i = 0; i < mDetailList.size(); i++) {
				if (mDetailList.get(i).getTaskId().equalsIgnoreCase(taskId)) {
					detailArrayList.add(mDetailList.get(i));
				}
			}
		}
		return detailArrayList;
	}

	/**
	 * Removes the first row matching task id and path from the cache and the database and lowers
	 * its parent's child count. Returns true only when that row was the one being uploaded, in
	 * which case the running task is cancelled.
	 */
	public boolean deleteDetail(String taskId, String path) {
		mDetailList = getUploadList();
		int currentPosition = 0;
		boolean isCurrentDelete = false;
		// The current row is taken to be the first incomplete one. If every row is complete,
		// currentPosition stays 0, so index 0 counts as current.
		for (int i = 0; i < mDetailList.size(); i++) {
			if (mDetailList.get(i).getIsComplete().equalsIgnoreCase("false")) {
				currentPosition = i;
				break;
			}
		}
		for (int i = 0; i < mDetailList.size(); i++) {
			if (mDetailList.get(i).getTaskId().equalsIgnoreCase(taskId) && mDetailList.get(i).getPath().equalsIgnoreCase(path)) {
				mDetailList.remove(i);
				mTaskDBHelper.deleteTaskDetailInfo(path, taskId);
				mTaskDBHelper.startTransaction();
				// Example: flags [true, false, false] give currentPosition 1; deleting the row at
				// index 1 while isUploading is true sets deleteCurrent.
				if (currentPosition == i && isUploading) {
					deleteCurrent = true;
					isCurrentDelete = true;
				}
				for (int k = 0; k < mTaskList.size(); k++) {
					if (mTaskList.get(k).getTaskId().equalsIgnoreCase(taskId)) {
						// childCount is kept as a numeric string, e.g. "3" becomes "2"; a
						// non-numeric value makes Integer.parseInt throw NumberFormatException.
						mTaskList.get(k).setChildCount(String.valueOf(Integer.parseInt(mTaskList.get(k).getChildCount()) - 1));
						// The parent row is removed with its last child, matching the text "0"
						// exactly.
						if (mTaskList.get(k).getChildCount().equalsIgnoreCase("0")) {
							mTaskList.remove(k);
							mTaskDBHelper.deleteTaskInfo(taskId);
							mTaskDBHelper.startTransaction();
						}
						break;
					}
				}
				mTaskDBHelper.startTransaction();
				mTaskList = getTaskInfo();
				break;
			}
		}
		if (isCurrentDelete && mUploadTask != null) {
			// cancel(true) also interrupts the worker; fileToByte checks isCancelled and
			// deleteCurrent before each chunk.
			mUploadTask.cancel(true);
		}
		return isCurrentDelete;
	}

	/**
	 * Copies every field of detail onto the cached row with the same task id and path, then writes
	 * detail to the database whether or not a cached row matched.
	 */
	public void updateDetailList(TaskInfo detail) {
		if (mDetailList == null) {
			return;
		}
		for (int i = 0; i < mDetailList.size(); i++) {
			// The null check sits inside the loop, so it only guards when the cached list has
			// rows.
			if (detail.getTaskId() == null || detail.getPath() == null) {
				return;
			}
			if (detail.getTaskId().equalsIgnoreCase(mDetailList.get(i).getTaskId()) && detail.getPath().equalsIgnoreCase(mDetailList.get(i).getPath())) {
				mDetailList.get(i).setChildCount(detail.getChildCount());
				mDetailList.get(i).setFileName(detail.getFileName());
				mDetailList.get(i).setIsComplete(detail.getIsComplete());
				mDetailList.get(i).setIsDownload(detail.getIsDownload());
				mDetailList.get(i).setMTime(detail.getMTime());
				mDetailList.get(i).setPath(detail.getPath());
				mDetailList.get(i).setTargetPath(detail.getTargetPath());
				mDetailList.get(i).setTaskId(detail.getTaskId());
				mDetailList.get(i).setProgress(detail.getProgress());
				mDetailList.get(i).setMac(detail.getMac());
				mDetailList.get(i).setAccount(detail.getAccount());
				mDetailList.get(i).setTaskType(detail.getTaskType());
				break;
			}
		}
		// This overload also stores mac, account and task type, which startUpload later compares
		// against the logged-in user.
		mTaskDBHelper.insertTaskDetailInfo(detail.getTaskId(), detail.getIsDownload(), detail.getPath(), detail.getFileName(), detail.getTargetPath(), detail.getIsComplete(),
			String.valueOf(detail.getProgress()), detail.getMTime(), detail.getThumbnail(), detail.getMac(), detail.getAccount(), detail.getTaskType());
		mTaskDBHelper.startTransaction();
	}

	public void setSid(String sid) {
		mSid = sid;
	}

	/**
	 * Called from onPostExecute, where getStatus still reports RUNNING, so clearing isUploading
	 * first keeps startUpload from returning early.
	 */
	public void checkNextUpload() {
		isUploading = false;
		startUpload();
	}

	public boolean isUploading() {
		return isUploading;
	}

	/**
	 * Matches by suffix after lower-casing, with no dot required, so "Clip.MP4" is a video and so
	 * is any name ending in "ts". A null fileName throws NullPointerException.
	 */
	public boolean isVideo(String fileName) {
		fileName = fileName.toLowerCase();
		if (fileName.endsWith("mp4") || fileName.endsWith("mkv") || fileName.endsWith("aiff") || fileName.endsWith("3gp") || fileName.endsWith("mov") ||
				fileName.endsWith("mpg") || fileName.endsWith("mpeg") || fileName.endsWith("m4v") || fileName.endsWith("avi") || fileName.endsWith("flv") ||
				fileName.endsWith("dat") || fileName.endsWith("asf") || fileName.endsWith("3g2") || fileName.endsWith("divx") || fileName.endsWith("iso") ||
				fileName.endsWith("m2t") || fileName.endsWith("m2ts") || fileName.endsWith("m2v") || fileName.endsWith("mpe") || fileName.endsWith("mts") ||
				fileName.endsWith("trp") || fileName.endsWith("qt") || fileName.endsWith("rmvb") || fileName.endsWith("swf") || fileName.endsWith("tp") ||
				fileName.endsWith("ts") || fileName.endsWith("vdr") || fileName.endsWith("vob") || fileName.endsWith("wmv") || fileName.endsWith("VOB")) {
			return true;
		}
		return false;
	}

	/**
	 * Marks the row "error", which startUpload skips, then broadcasts UPLOAD_ERROR with the same
	 * extras as a progress update.
	 */
	private void reportError(TaskInfo detail) {
		detail.setIsComplete("error");
		updateDetailList(detail);
		Intent i = new Intent(TaskDefine.UPLOAD_HELPER);
		i.putExtra("package", context.getPackageName());
		i.putExtra(TaskDefine.ACTION, TaskDefine.UPLOAD_ERROR);
		i.putExtra(TaskDefine.TASK_ID, detail.getTaskId());
		i.putExtra(TaskDefine.PROGRESS, detail.getProgress());
		i.putExtra(TaskDefine.PATH, detail.getPath());
		i.putExtra(TaskDefine.THUMBNAIL, detail.getThumbnail());
		i.putExtra(TaskDefine.TARGET_PATH, detail.getTargetPath());
		i.putExtra(TaskDefine.FILE_NAME, detail.getFileName());
		i.putExtra("task_item_type", detail.getTaskType());
		context.sendBroadcast(i);
	}

	/**
	 * Uploads one detail row. doInBackground runs on the worker and onPostExecute on the main
	 * thread chooses how the loop goes on.
	 */
	private class UploadTask extends AsyncTask<String, String, String> {

		TaskInfo mDetail = null;
		private boolean tryNext = false;

		/**
		 * Runs on the creating thread, so isUploading is true before execute is called. A null row
		 * logs out and cancels the task so doInBackground returns at once.
		 */
		private UploadTask(TaskInfo detail) {
			isUploading = true;
			mDetail = detail;
			if (mDetail == null) {
				mLoginSuccess = false;
				mLoginTool.doLogout(context);
				isUploading = false;
				this.cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... progress) {
			if (isCancelled()) {
				return null;
			}
			// Clears a flag left by an earlier deletion so it cannot stop this file.
			deleteCurrent = false;
			String result = "";
			// Each call turns bytes into a percent, broadcasts it and saves the row as "false"
			// with that progress. Example: done 512 and total 2048 give 25. fileToByte calls it
			// once per chunk of up to 2 MiB.
			mUploadListener = new UploadListener() {
				public void onProgressUpdate(long done, long total, final TaskInfo mDetail) {
					Intent i = new Intent(TaskDefine.UPLOAD_HELPER);
					i.putExtra("package", context.getPackageName());
					i.putExtra(TaskDefine.ACTION, TaskDefine.UPLOAD_UPDATE);
					i.putExtra(TaskDefine.TASK_ID, mDetail.getTaskId());
					int percent = ((int) (done * 100 / total));
					i.putExtra(TaskDefine.PROGRESS, percent);
					i.putExtra(TaskDefine.PATH, mDetail.getPath());
					i.putExtra(TaskDefine.THUMBNAIL, mDetail.getThumbnail());
					i.putExtra(TaskDefine.TARGET_PATH, mDetail.getTargetPath());
					i.putExtra(TaskDefine.FILE_NAME, mDetail.getFileName());
					i.putExtra("task_item_type", mDetail.getTaskType());
					context.sendBroadcast(i);
					mDetail.setChildCount(mDetail.getChildCount());
					mDetail.setFileName(mDetail.getFileName());
					mDetail.setIsComplete("false");
					mDetail.setIsDownload(mDetail.getIsDownload());
					mDetail.setMTime(mDetail.getMTime());
					mDetail.setPath(mDetail.getPath());
					mDetail.setTargetPath(mDetail.getTargetPath());
					mDetail.setTaskId(mDetail.getTaskId());
					mDetail.setProgress(percent);
					mDetail.setMac(mDetail.getMac());
					mDetail.setAccount(mDetail.getAccount());
					mDetail.setTaskType(mDetail.getTaskType());
					updateDetailList(mDetail);
				};
			};
			try {
				// For the package name checked here, uploads go through uploadFile with the
				// session cookie; for any other package, uploadToUrl with the sid query parameter.
				if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
					setCookie(UploadWebServer.getCookie());
					setHost(UploadWebServer.getIpUrl());
					String targetUrl = getHost() + "/photo-gallery/api/upload/ios_upload";
					result = uploadFile(targetUrl, mDetail);
				} else {
					setHost(UploadWebServer.getIpUrl());
					setSid(UploadUser.getSid());
					result = uploadToUrl(mDetail);
				}
				// A deletion that cancelled this task ends it here with no broadcast; since the
				// task is cancelled, onCancelled runs instead of onPostExecute, so the next upload
				// is not started from this task.
				if (isCancelled()) {
					return null;
				}
				if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
					// uploadFile returns the text "false" when it gives up, which is not a JSON
					// object, so JSONObject throws and the catch block reports the error.
					JSONObject object = new JSONObject(result);
					boolean isSuccess = object.getBoolean("success");
					if (!isSuccess) {
						// optString yields "" when the field is absent, and parsing "" throws,
						// which also ends in the catch block.
						JSONObject errorObject = new JSONObject(object.optString("error"));
						String errorCode = errorObject.optString("code");
						// a non-null result makes onPostExecute log in again before the next upload
						switch (errorCode) {
						case "1100":
						case "1600":
							break;
						default:
							result = null;
							break;
						}
						reportError(mDetail);
						tryNext = true;
						return result;
					}

					// Resetting here makes getUUID create a new UUID for the next file.
					resetRetryCount();
					mDetail.setChildCount(mDetail.getChildCount());
					mDetail.setFileName(mDetail.getFileName());
					// Of the setters below only the complete flag, the time (now, in milliseconds)
					// and progress 100 change anything; the rest write back the same values.
					mDetail.setIsComplete("true");
					mDetail.setIsDownload(mDetail.getIsDownload());
					mDetail.setMTime(String.valueOf(System.currentTimeMillis()));
					mDetail.setPath(mDetail.getPath());
					mDetail.setTargetPath(mDetail.getTargetPath());
					mDetail.setTaskId(mDetail.getTaskId());
					mDetail.setProgress(100);
					mDetail.setMac(mDetail.getMac());
					mDetail.setAccount(mDetail.getAccount());
					mDetail.setTaskType(mDetail.getTaskType());
					updateDetailList(mDetail);
					Intent i = new Intent(TaskDefine.UPLOAD_HELPER);
					i.putExtra("package", context.getPackageName());
					i.putExtra(TaskDefine.ACTION, TaskDefine.UPLOAD_UPDATE);
					i.putExtra(TaskDefine.TASK_ID, mDetail.getTaskId());
					i.putExtra(TaskDefine.PROGRESS, 100);
					i.putExtra(TaskDefine.PATH, mDetail.getPath());
					i.putExtra(TaskDefine.THUMBNAIL, mDetail.getThumbnail());
					i.putExtra(TaskDefine.TARGET_PATH, mDetail.getTargetPath());
					i.putExtra(TaskDefine.FILE_NAME, mDetail.getFileName());
					i.putExtra("task_item_type", mDetail.getTaskType());
					context.sendBroadcast(i);
					tryNext = true;

				} else {
					// A reply with success false is turned into an exception so the catch block
					// reports it like any other failure.
					if (!new JSONObject(result).getBoolean("success"))
						throw new IOException(result);
					mDetail.setChildCount(mDetail.getChildCount());
					mDetail.setFileName(mDetail.getFileName());
					mDetail.setIsComplete("true");
					mDetail.setIsDownload(mDetail.getIsDownload());
					mDetail.setMTime(String.valueOf(System.currentTimeMillis()));
					mDetail.setPath(mDetail.getPath());
					mDetail.setTargetPath(mDetail.getTargetPath());
					mDetail.setTaskId(mDetail.getTaskId());
					mDetail.setProgress(100);
					mDetail.setMac(mDetail.getMac());
					mDetail.setAccount(mDetail.getAccount());
					mDetail.setTaskType(mDetail.getTaskType());
					updateDetailList(mDetail);
					Intent i = new Intent(TaskDefine.UPLOAD_HELPER);
					i.putExtra("package", context.getPackageName());
					i.putExtra(TaskDefine.ACTION, TaskDefine.UPLOAD_UPDATE);
					i.putExtra(TaskDefine.TASK_ID, mDetail.getTaskId());
					i.putExtra(TaskDefine.PROGRESS, 100);
					i.putExtra(TaskDefine.PATH, mDetail.getPath());
					i.putExtra(TaskDefine.THUMBNAIL, mDetail.getThumbnail());
					i.putExtra(TaskDefine.TARGET_PATH, mDetail.getTargetPath());
					i.putExtra(TaskDefine.FILE_NAME, mDetail.getFileName());
					i.putExtra("task_item_type", mDetail.getTaskType());
					context.sendBroadcast(i);
					tryNext = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The listener first saves the row as "false" at 0%, then reportError overwrites
				// the flag with "error".
				mUploadListener.onProgressUpdate(0, 1, mDetail);
				reportError(mDetail);
				tryNext = true;
			}
			// Returning null sends onPostExecute down the tryNext branch with no new login.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				mLoginTool.setOnUploadLoginDoneListener(new UploadLoginTool.OnUploadLoginDoneListener() {

					@Override
					public void isLoginDone() {
						checkNextUpload();
					}

					@Override
					public void isFailed() {
						checkNextUpload();
					}
				});
				mLoginTool.parallelLogin(context, mLoginTool.getUploadServer(mDetail.getMac(), mDetail.getAccount()), null, "photo-gallery", "811");
			} else if (tryNext) {
				checkNextUpload();
			}
		}
	}

	/**
	 * Bulk insert of detail rows on a worker; the cache is refreshed in onPostExecute on the main
	 * thread.
	 */
	private class TaskAddDetailList extends AsyncTask<Void, Void, Void> {

		ArrayList<TaskInfo> infoList;

		public TaskAddDetailList(ArrayList<TaskInfo> child) {
			infoList = child;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mDetailList == null) {
				mDetailList = new ArrayList<TaskInfo>();
			}
			for (int i = 0; i < infoList.size(); i++) {
				TaskInfo taskDetail = infoList.get(i);
				mTaskDBHelper.insertTaskDetailInfo(taskDetail.getTaskId(), taskDetail.getIsDownload(), taskDetail.getPath(), taskDetail.getFileName(), taskDetail.getTargetPath(),
					taskDetail.getIsComplete(), String.valueOf(taskDetail.getProgress()), taskDetail.getMTime(), taskDetail.getThumbnail());
			}
			mTaskDBHelper.startTransaction();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mDetailList = getUploadList();
		}

	}

	private void resetRetryCount() {
		mRetryCount = 0;
	}

	/**
	 * Counts one failed attempt and says whether another is allowed. From 0: the first failure
	 * gives 1, retry; the second gives 2, retry; the third gives 3, so the count resets and false
	 * is returned. A file therefore gets at most three attempts.
	 */
	private boolean increaseRetryCount() {
		if (++mRetryCount < 3) {
			Log.d("Retry uploadTask", "retry count : " + mRetryCount);
			return true;
		} else {
			Log.d("Retry uploadTask", "retry failed : reset");
			resetRetryCount();
			return false;
		}
	}

	/**
	 * A new UUID is made only for a first attempt (count 0); retries reuse mUUID.
	 */
	private String getUUID() {
		if (mRetryCount == 0) {
			String uuid = String.valueOf(UUID.randomUUID());
			setUUID(uuid);
			return uuid;
		} else {
			return mUUID;
		}
	}

	private void setUUID(String uuid) {
		mUUID = uuid;
	}

	public String uploadFile(String targetUrl, TaskInfo info) {
		return uploadFile(targetUrl, info, false);
	}

	/**
	 * Builds the multipart body by hand: album_id is the target path, then uuid, device_id and, on
	 * retries, check_file=true, then the userfile part with the raw file bytes. A missing cookie
	 * returns "false" without retrying; any other failure retries through increaseRetryCount.
	 */
	public String uploadFile(String targetUrl, TaskInfo info, boolean checkFile) {
		boolean success = false;

		try {
			File file = new File(info.getPath());
			HttpURLConnection con = (HttpURLConnection) ((new URL(targetUrl)).openConnection());
			if (targetUrl.contains("https")) {
				con = (HttpsURLConnection) ((new URL(targetUrl)).openConnection());
			}
			setConnectionProperty(con);

			// Chunked mode is used because the body length is not worked out in advance here,
			// unlike in uploadToUrl.
			con.setChunkedStreamingMode(mChunkLength);
			if (getCookie() != null) {
				con.setRequestProperty("Cookie", "PHPSESSID=" + getCookie().getValue());
			} else {
				Log.v("Cookie", "cookie null !!!");
				return "false";
			}

			// upload file

			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			// The writer and the raw stream share one connection stream, so the flushes before
			// fileToByte push the text headers out before the file bytes are written to out.
			BufferedWriter bW = new BufferedWriter(new OutputStreamWriter(out));

			bW.write("--" + boundary + "\r\n");
			bW.write("Content-Disposition: form-data; name=\"album_id\"" + "\r\n");
			bW.write("\r\n");
			// String.valueOf turns a null target path into the text "null".
			bW.write(String.valueOf(info.getTargetPath()));// target path
			bW.write("\r\n");

			/*
			 * uuid
			 */
			bW.write("--" + boundary + "\r\n");
			bW.write("Content-Disposition: form-data; name=\"uuid\"" + "\r\n");
			bW.write("\r\n");
			bW.write(getUUID());
			bW.write("\r\n");

			/*
			 * device id
			 */
			bW.write("--" + boundary + "\r\n");
			bW.write("Content-Disposition: form-data; name=\"device_id\"" + "\r\n");
			bW.write("\r\n");
			bW.write(UtilMobileDeviceInfo.getAndroidID(context));
			bW.write("\r\n");

			if (checkFile) {
				/*
				 * check file
				 */
				bW.write("--" + boundary + "\r\n");
				bW.write("Content-Disposition: form-data; name=\"check_file\"" + "\r\n");
				bW.write("\r\n");
				bW.write("true");
				bW.write("\r\n");
			}

			bW.flush();

			bW.write("--" + boundary + "\r\n");
			bW.write("Content-Disposition: form-data; name=\"userfile\";" + "filename=\"");
			bW.write(info.getFileName());
			bW.write("\"" + "\r\n");
			bW.write("\r\n");

			bW.flush();

			// fileToByte also returns true when it stops early for a cancel or deletion, so the
			// body is then closed and sent.
			success = fileToByte(file, info, out);

			if (!success) {
				Log.v("======================", "fileToByte error");
				if (increaseRetryCount()) {
					// Each retry opens a new connection and rebuilds the whole body with
					// check_file=true and the same UUID.
					return uploadFile(targetUrl, info, true);
				} else {
					return "false";
				}
			}

			bW.write("\r\n");
			bW.write("--" + boundary + "--" + "\r\n");
			bW.flush();
			// Closing the output ends the request body; getResult then reads the reply and
			// disconnects.
			out.close();
			bW.close();

			con.connect();

			return getResult(con);

		} catch (Exception e) {
			e.printStackTrace();

			if (increaseRetryCount()) {
				return uploadFile(targetUrl, info, true);
			} else {
				return "false";
			}
		}
	}

	/**
	 * Posts the file in fixed-length streaming mode, so the exact body length is computed before
	 * anything is written. Returns the raw reply, "" on a send failure or "false" if the file
	 * cannot be opened; none of these parse as JSON in doInBackground.
	 */
	private String uploadToUrl(TaskInfo info) {
		HttpURLConnection connection;
		DataOutputStream outputStream = null;
		InputStream inputStream;

		String targetUrl;
		try {
			// Only the target path is URL-encoded; mSid is appended as given.
			targetUrl = getHost() + "/portal/apis/fileExplorer/upload.cgi?act=upload&overwrite=1&sid=" + mSid + "&path=" + URLEncoder.encode(info.getTargetPath(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			// UTF-8 is a charset every Java platform must support, so this fallback URL is not
			// expected to be used.
			targetUrl = getHost() + "/portal/apis/fileExplorer/upload.cgi?act=upload&overwrite=1&path=%2FPublic&sid=" + mSid;
		}

		String fileName = info.getFileName();
		FileInputStream fileInputStream;
		try {
			// A missing file returns "false", which doInBackground's JSON check rejects.
			fileInputStream = new FileInputStream(new File(info.getPath()));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return "false";
		}
		long availableSize, bufferSize;

		try {
			URL url = new URL(targetUrl);
			connection = (HttpURLConnection) url.openConnection();

			// ReadTimeout to 10 minutes
			connection.setReadTimeout(10 * 60 * 1000);
			connection.setConnectTimeout(30 * 1000);

			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// Enable POST method
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Charset", "utf-8");
			connection.setRequestProperty("Connection", "Keep-Alive");
			// Non-standard header sent along with the real Content-Type below.
			connection.setRequestProperty("ENCTYPE", "multipart/form-data");
			connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

			// total length of the multipart part written around the file content
			String header = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"uploadedfile\";" + "filename=\"";
			String footer = "\r\n" + "--" + boundary + "--" + "\r\n";

			// Byte count of the part header: the fixed ASCII text, the file name as UTF-8 bytes, 3
			// for the closing quote and CRLF, and 2 for the blank CRLF line. Any change to the
			// text written below must be mirrored here, because fixed-length mode rejects a body
			// whose size differs from streamLength.
			long headersLength = header.length() + fileName.getBytes("UTF-8").length + ("\"" + "\r\n").length() + 2;
			// The footer is CRLF, "--", the five-character boundary, "--" and CRLF: 13 bytes.
			long footersLength = footer.length();

			availableSize = fileInputStream.getChannel().size();
			long streamLength = headersLength + footersLength + availableSize;

			// The long overload of setFixedLengthStreamingMode exists only from API 19, so older
			// devices use the int one, which caps the body at the int range.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				connection.setFixedLengthStreamingMode((int) streamLength);
			} else {
				connection.setFixedLengthStreamingMode(streamLength);
			}

			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes("--" + boundary + "\r\n");
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";" + "filename=\"");
			outputStream.write(fileName.getBytes("UTF-8"));
			outputStream.writeBytes("\"" + "\r\n");
			outputStream.writeBytes("\r\n");

			// Reads in blocks of up to 1 MiB. Example: a 2.5 MiB file is read as 1 MiB, 1 MiB and
			// 0.5 MiB; then the buffer size becomes 0, read returns 0 and the loop stops. An empty
			// file skips the loop.
			bufferSize = Math.min(availableSize, 1024 * 1024);
			byte[] buffer = new byte[(int) bufferSize];

			int bytesRead = fileInputStream.read(buffer, 0, (int) bufferSize);

			while (bytesRead > 0) {
				try {
					outputStream.write(buffer, 0, bytesRead);
					outputStream.flush();
					availableSize -= bytesRead;
					bufferSize = Math.min(availableSize, 1024 * 1024);
					buffer = new byte[(int) bufferSize];
					bytesRead = fileInputStream.read(buffer, 0, (int) bufferSize);
				} catch (SocketException e) {
					outputStream.flush();
					outputStream.close();
					return "";
				} catch (OutOfMemoryError e) {
					outputStream.flush();
					outputStream.close();
					System.gc();
					return "";
				}
			}

			// This path reports progress only once, at 100%, after all bytes are written.
			mUploadListener.onProgressUpdate(1, 1, info);
			outputStream.writeBytes("\r\n");
			outputStream.writeBytes("--" + boundary + "--" + "\r\n");

			// getInputStream sends the request and waits for the reply, which is read byte by byte
			// with each byte cast straight to a char.
			inputStream = connection.getInputStream();

			StringBuffer temp = new StringBuffer();
			int c;
			while ((c = inputStream.read()) != -1)
				temp.append((char) c);
			return temp.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
			return "";

		} finally {
			try {
				fileInputStream.close();
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends each map entry as a text form field with the session cookie. Without a cookie no body
	 * is written, yet the connection is still opened and its reply returned. writeBytes keeps only
	 * the low eight bits of each char.
	 */
	public String putFile(String targetUrl, Map<String, Object> params) throws Exception {

		HttpURLConnection con = (HttpURLConnection) ((new URL(targetUrl)).openConnection());
		if (targetUrl.contains("https")) {
			con = (HttpsURLConnection) ((new URL(targetUrl)).openConnection());
		}
		setConnectionProperty(con);

		con.setChunkedStreamingMode(mChunkLength);

		if (getCookie() != null) {
			con.setRequestProperty("Cookie", "PHPSESSID=" + getCookie().getValue());

			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			for (Map.Entry<String, Object> entry : params.entrySet()) {
				dos.writeBytes("--" + boundary + "\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey().toString() + "\"" + "\r\n");
				dos.writeBytes("\r\n");
				dos.writeBytes(entry.getValue().toString());
				dos.writeBytes("\r\n");
			}

			dos.writeBytes("--" + boundary + "--" + "\r\n");

			dos.flush();
			dos.close();
		}
		con.connect();
		return getResult(con);
	}

	/**
	 * Settings shared by uploadFile and putFile: 30 s timeouts, POST, no connection reuse.
	 * setRequestMethod is the only step that throws ProtocolException, and if it does, the headers
	 * after it are not set.
	 */
	private void setConnectionProperty(HttpURLConnection con) {
		/* setup send, permit output. */
		try {
			con.setReadTimeout(30000);
			con.setConnectTimeout(30 * 1000);
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Charset", "utf-8");
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole reply as UTF-8 text, one "\n" after each line. For status 400 or above
	 * getInputStream throws, which uploadFile's catch block turns into a retry.
	 */
	private String getResult(HttpURLConnection con) throws Exception {
		con.getResponseCode();

		InputStream is = con.getInputStream();

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
		StringBuffer buffer = new StringBuffer();
		String line = "";


		while ((line = reader.readLine()) != null) {
			buffer.append(line).append("\n");
		}


		// Android's default charset is UTF-8, so this re-encode and decode leaves the text
		// unchanged there.
		String result = new String(buffer.toString().getBytes(), "UTF-8");

		is.close();
		con.disconnect();

		return result;
	}


	/**
	 * Copies the file to the request stream in blocks of up to 2 MiB and reports progress after
	 * each block. Example: a 5 MiB file goes as 2, 2 and 1 MiB with progress 2/5, 4/5 and 5/5. It
	 * reads mUploadTask, so it needs an UploadTask to have been created first.
	 */
	private boolean fileToByte(File file, TaskInfo info, DataOutputStream out) {
		long fileSize = file.length();
		boolean success = false;
		int bufferSize, bufferCount, maxBufferSize = 1024 * 1024 * 2;
		long total = 0;
		if (!file.exists()) {
			return false;
		}
		bufferSize = (int) Math.min(fileSize, maxBufferSize);
		byte[] buffer = new byte[bufferSize];

		try {
			FileInputStream in = new FileInputStream(file);
			bufferCount = in.read(buffer, 0, bufferSize);

			// The loop also stops when the task is cancelled, when isServerReachable has been
			// called 10 times since the last chunk, or when the current row was deleted.
			while (bufferCount > 0 && !mUploadTask.isCancelled() && mConnectionCheckTime < 10 && !deleteCurrent) {
				try {
					if (!mUploadTask.isCancelled()) {
						mConnectionCheckTime = 0;
						out.write(buffer, 0, bufferCount);

						fileSize -= bufferCount;

						bufferSize = (int) Math.min(fileSize, maxBufferSize);
						// A full-size buffer is reused; only a shorter final block gets a new
						// array, and a size of 0 makes the next read return 0 and end the loop.
						if (bufferSize != maxBufferSize) {
							buffer = new byte[bufferSize];

						}
						bufferCount = in.read(buffer, 0, bufferSize);
						total = file.length() - fileSize;
						mUploadListener.onProgressUpdate(total, file.length(), info);
					}

				} catch (SocketException e) {
					out.write(buffer, 0, bufferCount);
					out.flush();
					in.close();
					return false;
				} catch (OutOfMemoryError e) {
					out.write(buffer, 0, bufferCount);
					out.flush();
					System.gc();
					in.close();
					return false;
				}
			}

			out.flush();
			mConnectionCheckTime = 0;
			in.close();

			// A deleted file is reported as 100% so its progress entry is closed off before the
			// flag is cleared.
			if (deleteCurrent) {
				mUploadListener.onProgressUpdate(file.length(), file.length(), info);// 100%
				deleteCurrent = false;
			} else {
				mUploadListener.onProgressUpdate(total, file.length(), info);
			}
			success = true;

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(".....................", "------------------ : " + e.toString());
			return false;
		}

		return success;
	}

	/**
	 * Delegates to ConnectionDetector with the application context.
	 */
	public boolean haveInternet() {
		ConnectionDetector cd = new ConnectionDetector(context.getApplicationContext());
		if (cd.isConnectingToInternet() == false) {
			return false;
		}
		return true;
	}

	/**
	 * Watchdog that waits 10 seconds and then closes whatever it was given: it disconnects the
	 * URLConnection, or aborts the HttpPost and shuts down the client's connection manager. It
	 * runs whether or not the request has finished, and an interrupt only shortens the wait.
	 */
	public static class InterruptThread implements Runnable {
		Thread parent;
		URLConnection con = null;
		HttpPost mHttpPost = null;
		DefaultHttpClient mHttpClient = null;

		public InterruptThread(Thread parent, URLConnection con) {
			this.parent = parent;
			this.con = con;
		}

		public InterruptThread(Thread parent, HttpPost httppost, DefaultHttpClient mHttpClient) {
			this.parent = parent;
			this.mHttpPost = httppost;
			this.mHttpClient = mHttpClient;
		}

		@Override
		public void run() {
			if (con != null) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}

				((HttpURLConnection) con).disconnect();

			} else if (mHttpPost != null) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}

				mHttpPost.abort();
				mHttpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Returns true only when a network is connected and the server replies 200. Each call raises
	 * mConnectionCheckTime, which fileToByte treats as a stop signal once it reaches 10.
	 */
	public boolean isServerReachable(Context context, String urlStr) {
		mConnectionCheckTime++;

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if ((networkInfo != null) && networkInfo.isConnected()) {
			try {

				if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
					// For this package name the check goes to a fixed API path under the host
					// instead of urlStr itself.
					urlStr += "/photo-gallery/api/user/revive";
				}

				URL url = new URL(urlStr);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setUseCaches(false);

				HttpURLConnection urlc;
				if (urlStr.startsWith("https")) {
					urlc = (HttpsURLConnection) url.openConnection();
				} else {
					urlc = (HttpURLConnection) url.openConnection();
				}

				// The watchdog disconnects urlc after about 10 seconds, which puts a bound on
				// connect and response-code waits.
				Thread interruptT = new Thread(new InterruptThread(Thread.currentThread(), urlc));
				interruptT.start();

				if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
					// Under this package name the request carries the stored session cookie.
					urlc.setRequestProperty("Cookie", "PHPSESSID=" + getCookie().getValue());
				}

				urlc.connect();
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
		} else if (networkInfo != null) {
			networkInfo.isConnected();
		}
		return false;
	}

	class SSLSocketFactoryEx extends SSLSocketFactory {

		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
