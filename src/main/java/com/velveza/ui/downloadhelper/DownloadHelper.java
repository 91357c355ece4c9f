/*
 * Runs a queue of download tasks kept in a task database, one download at a time.
 * checkDownloadAvailable picks the first row whose completion flag is neither "true" nor "error",
 * resolves its path and passes it to startDownload, which runs a DownloadTask on a new thread.
 * That task's DownloadService reports progress through a listener that posts messages to
 * UIHandler, which broadcasts progress and writes it back to the database. At completion UIHandler
 * copies the file to its document location when needed and calls checkDownloadAvailable again, so
 * tasks chain. The current task, the running service and the source DocumentFile live in the
 * shared instance, while URL, session id and cookie are process-wide statics.
 */
package com.velveza.ui.downloadhelper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.task.initiator.UtilGetDocumentFile;
import com.velveza.ui.localhelper.LocalHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class DownloadHelper {

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
	 */
	private static volatile DownloadHelper instance;
	private static boolean mDebugMode = false;

	private Context context;
	private ArrayList<TaskInfo> list;
	private TaskDBHelper mTaskDBHelper;
	private SharedPreferences pref;
	public final static int ERROR_MESSAGE = 2;
	private final static int UPDATE_PROGRESS = 1;
	/**
	 * URL prefix and session suffix wrapped around relative task paths in checkDownloadAvailable,
	 * then stripped again before paths are broadcast or stored.
	 */
	private static String mUrl = "";
	private static Cookie mCookie;
	private static String mSid = "";

	private TaskInfo mCurrentTaskInfo;
	private DocumentFile mDocumentFile;

	public DownloadHelper(Context context) {

		this.context = context;
		pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/**
	 * The context from the first call is kept for the process; contexts passed on later calls are
	 * ignored.
	 */
	public static DownloadHelper getInstance(Context context){
		if (instance == null) {
			synchronized (DownloadHelper.class) {
				if (instance == null) {
					instance = new DownloadHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * taskComplete is false from the moment a pending task is started, which makes initDownload a
	 * no-op. deleteComplete is false while deleteTaskDetailInfo runs, and both the listener and
	 * UIHandler drop progress in that window.
	 */
	private boolean taskComplete = true;
	private boolean deleteComplete = true;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the helper, so the
	 * first getInstance call must come from a thread with a Looper; all UIHandler work runs there.
	 */
	private Handler handler = new UIHandler();
	private DownloadService mService;

	public static void setUrl(String url) {
		mUrl = url;
	}

	public static String getUrl() {
		return mUrl;
	}

	public static void setSessionId(String sid) {
		mSid = sid;
	}

	public static String getSessionId() {
		return mSid;
	}

	public static void setCookie(Cookie cookie) {
		DownloadHelper.mCookie = cookie;
	}

	public static Cookie getCookie() {
		return mCookie;
	}

	/**
	 * Reloads the task list from the database before picking a task, unlike
	 * checkDownloadAvailable, which reuses the cached list.
	 */
	public void initDownload(){

		if(!taskComplete)
			return;

		buildDownloadList();
		checkDownloadAvailable();
	}

	public void buildDownloadList(){

		mTaskDBHelper = TaskDBHelper.getInstance(context);
		// Opens the database for writing before the query.
		mTaskDBHelper.getWritableDatabase();
		list = mTaskDBHelper.getTaskDetailInfo(true);

	}

	/**
	 * Uses the cached list and rebuilds it only when null, so callers that change rows must reload
	 * list first, as UIHandler and deleteTaskDetailInfo do. Example: flags ["true", "error",
	 * "false"] start the third item; ["true", "error"] reach the last index and broadcast
	 * DOWNLOAD_EMPTY.
	 */
	public void checkDownloadAvailable(){

		// Reset so that, if no pending row is found, initDownload can run again.
		taskComplete = true;

		if(list == null){
			buildDownloadList();
		}

		if(list == null || list.size() <= 0) {
			Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
			intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
			intent.putExtra("package", context.getPackageName());
			context.sendBroadcast(intent);
			return;
		}
		else{
			taskComplete = true;

			for(int i = 0; i < list.size(); i++){
				// Any flag other than "true" or "error", such as "false", counts as pending.
				if((!list.get(i).getIsComplete().equalsIgnoreCase("true") && !list.get(i).getIsComplete().equalsIgnoreCase("error")))
				{
					taskComplete = false;
					TaskInfo taskInfo = list.get(i);

					setCurrentTaskInfo(taskInfo);

					String target = taskInfo.getPath();
					// For the two package names checked, a relative path becomes URL + path +
					// session id, e.g. U + "/a.mp3" + S.
					if(context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
						if(!target.startsWith("http")) {
							target = getUrl() + taskInfo.getPath() + getSessionId();
						}
					}
					System.out.println("check path : " + target);
					// The full path is written back into the cached item, so DownloadTask and
					// later progress messages work with it.
					list.get(i).setPath(target);
					startDownload(list.get(i));
					// Stops at the first pending task, so only one download runs at a time.
					break;
				}
				else if(i == list.size() - 1){
					Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
					intent.putExtra("package", context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Loads only the rows for taskId; if that query gives null, it falls back to the full list.
	 */
	public void checkDownloadAvailable(String taskId){

		taskComplete = true;

		mTaskDBHelper = TaskDBHelper.getInstance(context);
		list = mTaskDBHelper.getTaskDetailInfo(true, taskId);

		if(list == null){
			buildDownloadList();
		}

		if(list == null || list.size() <= 0) {
			Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
			intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
			intent.putExtra("package", context.getPackageName());
			context.sendBroadcast(intent);
			return;
		}
		else{
			taskComplete = true;

			for(int i = 0; i < list.size(); i++){
				if((!list.get(i).getIsComplete().equalsIgnoreCase("true") && !list.get(i).getIsComplete().equalsIgnoreCase("error")))
				{
					taskComplete = false;
					TaskInfo taskInfo = list.get(i);

					setCurrentTaskInfo(taskInfo);

					String target = taskInfo.getPath();
					if(context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
						if(!target.startsWith("http")) {
							// As in the no-argument overload, paths already starting with "http"
							// are used as they are.
							target = getUrl() + taskInfo.getPath() + getSessionId();
						}
					}
					System.out.println("check path : " + target);
					list.get(i).setPath(target);
					startDownload(list.get(i));
					break;
				}
				else if(i == list.size() - 1){
					Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_EMPTY);
					intent.putExtra("package", context.getPackageName());
					context.sendBroadcast(intent);
				}
			}
		}
	}

	private void setCurrentTaskInfo(TaskInfo taskInfo){
		mCurrentTaskInfo = taskInfo;
	}

	/**
	 * Still returns the last task chosen after it has finished.
	 */
	public TaskInfo getcurrentTaskInfo(){
		return mCurrentTaskInfo;
	}

	/**
	 * If building the DownloadTask throws, no thread starts and the exception is only printed.
	 */
	public void startDownload(TaskInfo taskInfo){

		try {
			DownloadTask task = new DownloadTask(taskInfo);
			Thread t = new Thread(task);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the row, and if the deleted path belongs to the first row still flagged exactly
	 * "false", stops that download, removes its temp file and moves on to the next task.
	 */
	public void deleteTaskDetailInfo(Context mContext, String taskId, String path)
	{
		try{
			deleteComplete = false;

			TaskInfo task = null;
			if(mTaskDBHelper == null)
				mTaskDBHelper = TaskDBHelper.getInstance(mContext);

			// Snapshot taken before the delete so the deleted task can still be found in it.
			ArrayList<TaskInfo> temp = mTaskDBHelper.getTaskDetailInfo(true);

			mTaskDBHelper.deleteTaskDetailInfo(path, taskId);
			mTaskDBHelper.startTransaction();
			for(int i = 0; i < temp.size(); i++){
				if(temp.get(i).getIsComplete().equalsIgnoreCase("false")){
					task = temp.get(i);
					break;
				}
			}

			if(task != null && task.getPath().equalsIgnoreCase(path)){
				// Pausing first makes the listener drop further progress of the deleted download.
				pauseDownload();
				mService.deleteDownloading();//delete temp file

				list = mTaskDBHelper.getTaskDetailInfo(true);
				checkDownloadAvailable();
			}
		}
		catch(Exception e){
			// Restored on the failure path too, so progress updates are not blocked for good.
			deleteComplete = true;
			e.printStackTrace();
		}

		deleteComplete = true;
	}

	/**
	 * Only sets the flag; the listener in DownloadTask.run then drops progress reports.
	 */
	public void pauseDownload(){
		if(mService != null)
			mService.isPause = true;
	}

	public boolean isDownloading(){
		if(mService != null && !mService.isPause)
			return true;

		return false;
	}

	private void setSrcDocumentFile(DocumentFile df){
		mDocumentFile =df;
	}

	private DocumentFile getSrcDocumentFile(){
		return mDocumentFile;
	}

	/**
	 * The constructor fixes the destination folder on the calling thread; run performs the
	 * download on the worker thread.
	 */
	private final class DownloadTask implements Runnable {

		File destinationFile;
		String target;
		String taskId;
		String fileName;
		TaskInfo item;

		public DownloadTask(TaskInfo item) throws Exception {

			this.item = item;

			target = item.getTargetPath();
			taskId = item.getTaskId();
			fileName = item.getFileName();

			// From Lollipop on, a target not under primary external storage is treated as a
			// document tree URI; for one package name that tree is registered with LocalHelper,
			// where copyFile later creates the final file.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!target.contains(Environment.getExternalStorageDirectory().toString())) {
					if (context.getPackageName().equalsIgnoreCase("aimusics.main")) {
						DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(target));
						LocalHelper.getInstance(context).setDocumentFile(documentFile, Uri.parse(target));
					}
					// targets outside primary storage are downloaded to a temp folder first
					target = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/" + ".temp";
				}
			}

		// Creates the folder, either the temp folder or the target itself.
		destinationFile = new File(target);
		destinationFile.mkdirs();

			// Stored in the shared field and handed to copyFile by UIHandler at completion; each
			// new task overwrites it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				setSrcDocumentFile(DocumentFile.fromFile(new File(target, fileName)));

	}

		@Override
		public void run() {

		try {

			// Replaces any previous service, so pauseDownload and isDownloading act on the newest
			// download.
			mService = new DownloadService(context.getApplicationContext(), 1, destinationFile, item);
			mService.isPause = false;
			mService.download(new DownloadListener() {
				@Override
				public void onProgressUpdate(long size, long fileSize, TaskInfo info) {
					if (mService == null || mService.isPause)
						return;

					if(!deleteComplete)// in case delete action call
						return;

					// Every value the handler needs is copied into the bundle. The path has
					// session id and URL stripped, so U + "/a.mp3" + S is sent as "/a.mp3".
					Message message = new Message();
					message.what = UPDATE_PROGRESS;
					message.getData().putLong("size", size);
					message.getData().putLong("fileSize", fileSize);
					message.getData().putString("taskId", info.getTaskId());
					message.getData().putString("downloadPath", info.getPath().replace(getSessionId(), "").replace(getUrl(), ""));
					message.getData().putString("mFileName", info.getFileName());
					message.getData().putString("mTime", info.getMTime());
					message.getData().putString("mTargetPath", info.getTargetPath());
					message.getData().putString("mThumbnail", info.getThumbnail());
					handler.sendMessage(message);
				}
			});
			} catch (Exception e) {
				e.printStackTrace();
				if(checkRetried(item)) {
					// wait before the local path is tried again
					long start = System.currentTimeMillis();
					while (System.currentTimeMillis() - start < 12000) {
					}
				}
				else{

					// The row is rewritten with flag "error", progress "0" and the current time,
					// and the cached item is flagged too, so the next checkDownloadAvailable skips
					// it without a reload.
					String currentTime = String.valueOf(System.currentTimeMillis());
					item.setIsComplete("error");
					String path = item.getPath();
					if(context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
						path = item.getPath().replace(getSessionId(), "")
								.replace(getUrl(), "");
					}

					mTaskDBHelper.insertTaskDetailInfo(item.getTaskId(), "true", path, item.getFileName(), item.getTargetPath(), item.getIsComplete(), "0", currentTime, item.getThumbnail());
					mTaskDBHelper.startTransaction();

					Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent.putExtra("package", context.getPackageName());
					intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_UPDATE);
					intent.putExtra(TaskDefine.TASK_ID, item.getTaskId());
					intent.putExtra(TaskDefine.PROGRESS, 0);
					intent.putExtra(TaskDefine.PATH, path);
					intent.putExtra(TaskDefine.TARGET_PATH, item.getTargetPath());
					intent.putExtra(TaskDefine.FILE_NAME, item.getFileName());
					context.sendBroadcast(intent);
				}

				// Runs on the worker thread in both branches and starts the next pending task, or
				// the same one after a retry wait.
				checkDownloadAvailable();

				Message message = new Message();
				message.what = ERROR_MESSAGE;
				message.getData().putString("ResponseMessage", e.getMessage());
				message.getData().putString("FileName", item.getFileName());
				handler.sendMessage(message);
			}
		}
	}

	private boolean checkRetried(TaskInfo item) {
		if(mRetriedPath.equalsIgnoreCase(item.getPath()))
			return false;

		mRetriedPath = item.getPath();
		return item.getPath().contains("127.0.0.1");
	}

	public static void notifyMediaAdd(Context context, File file) {
		context.sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath()))
		);
	}

	/**
	 * Path of the last failed download; starts empty.
	 */
	private String mRetriedPath = "";

	private final class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_PROGRESS:
					if(!deleteComplete)
						return;
					long size = msg.getData().getLong("size");
					String taskId = msg.getData().getString("taskId");
					String downloadPath = msg.getData().getString("downloadPath");
					long fileSize = msg.getData().getLong("fileSize");
					String mFileName = msg.getData().getString("mFileName");
					String mTime = msg.getData().getString("mTime");
					String mTargetPath = msg.getData().getString("mTargetPath");
					String mThumbnail = msg.getData().getString("mThumbnail");

					// A size of -1 is treated as finished: progress becomes 100 and the completion
					// branch runs.
					if(size == -1 )
						size = fileSize;

					Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent.putExtra("package", context.getPackageName());
					intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_UPDATE);
					intent.putExtra(TaskDefine.TASK_ID, taskId);
					// Computed in long before the cast, e.g. size 512 of 2048 gives 51200 / 2048 =
					// 25.
					intent.putExtra(TaskDefine.PROGRESS, (int)(size * 100 / fileSize));
					intent.putExtra(TaskDefine.PATH, downloadPath);
					intent.putExtra(TaskDefine.TARGET_PATH, mTargetPath);
					intent.putExtra(TaskDefine.FILE_NAME, mFileName);
					context.sendBroadcast(intent);

					String decodeUrl = downloadPath;
					// Only for one package name is the path URL-decoded and stripped again; others
					// keep downloadPath as sent.
					if(context.getPackageName().equalsIgnoreCase("aimusics.main")){
						try {
							decodeUrl = URLDecoder.decode(downloadPath, "UTF-8");
							decodeUrl = decodeUrl.replace(getSessionId(), "")
									.replace(getUrl(), "");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// At completion the row gets flag "true", progress "100" and the current time,
					// and list is reloaded so the following checkDownloadAvailable sees it as
					// done.
					if(size >= fileSize){
						if(mDebugMode) {
							System.out.println("===================================");
							Log.v("tag", "Download complete");
							Log.d("tag", "downloadPath : " + decodeUrl);
							Log.d("tag", "mTaskId : " + taskId);
							Log.d("tag", "mFileName : " + mFileName);
							Log.d("tag", "mTargetPath : " + mTargetPath);
							Log.d("tag", "mTime : " + mTime);
							System.out.println("===================================");
						}

						String time = String.valueOf(System.currentTimeMillis());
						mTaskDBHelper.insertTaskDetailInfo(taskId, "true", decodeUrl, mFileName, mTargetPath, "true", "100", time , mThumbnail);
						mTaskDBHelper.startTransaction();

						list = mTaskDBHelper.getTaskDetailInfo(true);
						intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
						intent.putExtra("package", context.getPackageName());
						intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_UPDATE);
						intent.putExtra(TaskDefine.TASK_ID, taskId);
						intent.putExtra(TaskDefine.PROGRESS, 100);
						intent.putExtra(TaskDefine.PATH, decodeUrl);
						intent.putExtra(TaskDefine.TARGET_PATH, mTargetPath);
						intent.putExtra(TaskDefine.FILE_NAME, mFileName);
						context.sendBroadcast(intent);

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if(mDebugMode)
								Log.v("==================", "Target path : " + mTargetPath);

							// Such a target was downloaded into the temp folder, so the file is
							// copied into the document tree, which also empties the temp folder.
							if (!mTargetPath.contains(Environment.getExternalStorageDirectory().toString())) {
								copyFile(context, getSrcDocumentFile(), mTargetPath);

							}

						}

						File file = new File(mTargetPath, mFileName);
						notifyMediaAdd(context, file);
						avoidInstantUpload(file);
						// Starts the next pending task on this handler's thread.
						checkDownloadAvailable();
					}
					else{

						// Progress is saved only while the row still exists, so a deleted task is
						// not written back; the original mTime is kept.
						TaskInfo info = mTaskDBHelper.getTaskDetailInfoItem(true, taskId, decodeUrl);
						if(info != null){
							mTaskDBHelper.insertTaskDetailInfo(taskId, "true", decodeUrl, mFileName, mTargetPath, "false", String.valueOf(size * 100 / fileSize), mTime, mThumbnail);
							mTaskDBHelper.startTransaction();
						}
					}
					break;
				case ERROR_MESSAGE:
					intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
					intent.putExtra("package", context.getPackageName());
					intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_ERROR);
					intent.putExtra(TaskDefine.ERROR_MESSAGE, msg.getData().getString("ResponseMessage"));
					intent.putExtra(TaskDefine.FILE_NAME, msg.getData().getString("FileName"));
					context.sendBroadcast(intent);
					break;
			}

		}
	}

	/**
	 * With no target path the copy is created in the document tree held by LocalHelper.
	 */
	public static boolean copyFile(Context context, DocumentFile srcFileItem){
		return copyFile(context, srcFileItem, null);
	}

	/**
	 * Returns false if the source is missing, no destination can be obtained or an IOException
	 * occurs. For two package names with a target path the destination comes from
	 * UtilGetDocumentFile; otherwise a new file with the source MIME type is created in
	 * LocalHelper's tree.
	 */
	public static boolean copyFile(Context context, DocumentFile srcFileItem, String targetPath){

		try {
			if(!srcFileItem.exists()) {
				return false;
			}

			ContentResolver resolver = context.getContentResolver();
			// The extension is cut off, for example "song.mp3" becomes "song"; a name without one
			// stays as it is. The created file gets its full name back by the rename after copying.
			String fileName = srcFileItem.getName().lastIndexOf(".") < 0 ? srcFileItem.getName() : srcFileItem.getName().substring(0, srcFileItem.getName().lastIndexOf("."));

			DocumentFile destFile = null;
			if(context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")
					|| context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone")){
				if(targetPath != null){

					if(mDebugMode)
						Log.v("======", "File path : "+targetPath + File.separator +fileName);

					destFile = UtilGetDocumentFile.getInstance(context).getDocumentFile(new File(targetPath + File.separator + fileName), false, false);
				}
				else
					destFile = LocalHelper.getInstance(context).getDocumentFile().createFile(srcFileItem.getType(), fileName);

			}
			else{
				destFile = LocalHelper.getInstance(context).getDocumentFile().createFile(srcFileItem.getType(), fileName);
			}


			if(srcFileItem != null && destFile!=null){
				InputStream is = resolver.openInputStream(srcFileItem.getUri());
				OutputStream os = resolver.openOutputStream(destFile.getUri());
				// Copies in 8 KB chunks until read returns zero or less.
				byte[] buffer = new byte[8 * 1024];
				int read;
				while ((read = is.read(buffer)) > 0) {
					os.write(buffer, 0, read);
				}
				is.close();
				os.close();

				// Gives the copy the source's full name, extension included.
				destFile.renameTo(srcFileItem.getName());

				clearTmpFile(context);

				return true;
			}
			else{
				if(mDebugMode) {
					String error = "";
					if(destFile == null){
						error = "destfile is null";
					}
					else{
						error = "srcFileItem is null";
					}
					Log.v("======", error);


				}

				// The temp folder is emptied on this path too.
				clearTmpFile(context);
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Deletes the entries directly inside the package's ".temp" folder; File.delete removes a
	 * subfolder only when it is empty.
	 */
	private static void clearTmpFile(Context context){
		File tmpFolder = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ context.getPackageName() + "/.temp");
		for(int i = 0; i < tmpFolder.listFiles().length; i++) {
			tmpFolder.listFiles()[i].delete();
		}

	}

	/**
	 * Returns the smaller free space of the destination volume and primary external storage.
	 * Example: 10 free 4096-byte blocks there and 20 on external storage give 40960.
	 */
	public static long getStorageFreeSize(String destPath) {
		long destAvailableSize = 0;
		long externalAvailableSize = 0;
		StatFs stat = new StatFs(destPath);
		long destBlockSize = stat.getBlockSizeLong();
		long destAvailableBlocks = stat.getAvailableBlocksLong();

		stat = new StatFs(Environment.getExternalStorageDirectory().toString());
		long externalBlockSize = stat.getBlockSizeLong();
		long externalAvailableBlocks = stat.getAvailableBlocksLong();

		destAvailableSize = destBlockSize * destAvailableBlocks;
		externalAvailableSize = externalAvailableBlocks * externalBlockSize;

		if(destAvailableSize < externalAvailableSize) {
			return destAvailableSize;
		}
		else{
			return externalAvailableSize;
		}
	}

	/**
	 * For one package name, appends the file path to the "instant_uploaded_files" preference,
	 * joined by "_,_": "/a.jpg" then "/a.jpg_,_/b.jpg". Paths already in the list are appended
	 * again, and commit writes synchronously.
	 */
	private void avoidInstantUpload(File file) {
		if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
			String target = file.getPath();
			if(mDebugMode)
				Log.v("==================", "instant Target path : "+target);
			String fileKey = pref.getString("instant_uploaded_files", "");
			SharedPreferences.Editor editor = pref.edit();
			if (fileKey.equalsIgnoreCase(""))
				editor.putString("instant_uploaded_files", target);
			else
				editor.putString("instant_uploaded_files", fileKey + "_,_" + target);
			editor.commit();
		}
	}
}
