/*
 * Prepares and runs a multi-threaded HTTP download of one file to local storage, keeping
 * per-thread progress in a SQLite table so an interrupted download can resume. A constructor opens
 * the URL, checks the reply, reserves the target file at the Content-Length size, splits it into
 * equal blocks, and loads saved per-thread lengths keyed by the URL with the session id removed.
 * download() then starts one MultiThreadDownload per slot, inserts fresh rows, polls the workers
 * each second to report progress and store each worker's currentDownloadSize, and clears the rows
 * at the end unless isPause is set.
 */
package com.velveza.ui.downloadhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.velveza.task.define.TaskInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class DownloadService
{
	public static final String TAG = "tag";

	private String path;
	private File savedFile;
	private Context context;
	/**
	 * Total byte count from the response headers; both constructors reject zero or negative
	 * values.
	 */
	public long fileSize;
	/**
	 * Public flag read at the end of download(); when true, the per-thread rows are kept so a
	 * later run can resume.
	 */
	public boolean isPause;

	private String mTaskId;
	private TaskInfo mItem;
	private String mFileName;

	private DownloadDBHelper dbHelper;
	private MultiThreadDownload[] threads;
	/**
	 * Bytes already fetched per thread index; each constructor replaces it with the map read from
	 * the database.
	 */
	private Map<Integer, Integer> downloadedLength = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * Bytes per thread, rounded up so nThread blocks cover the whole file, e.g. 10 bytes on 3
	 * threads gives 4.
	 */
	private long block;

	/**
	 * Builds the request URL by calling package, follows one 3xx redirect by hand, rejects non-200
	 * replies and error bodies, then reserves the target file. Throws on any of these, on a
	 * missing Content-Length, or when free space is below the file size.
	 */
	public DownloadService(Context context, int nThread, File filePath, TaskInfo item) throws Exception
	{
		this.context = context;
		dbHelper = new DownloadDBHelper(context);
		threads = new MultiThreadDownload[nThread];
		path = item.getPath();
		mTaskId = item.getTaskId();
		mFileName = item.getFileName();
		mItem = item;
		URL url;
		String target;

		// For this package the path carries '&path=' and '&file=' parameters; the text between
		// them and the text after the last '=' are encoded separately, the prefix kept as is.
		if (context.getPackageName().equalsIgnoreCase("aimusics.main"))
		{
			String prefix = path.substring(0, path.lastIndexOf("&path=") + 6);
			target = prefix + URLEncoder.encode(path.substring(0, path.indexOf("&file=")).replace(prefix, ""), "UTF-8") + "&file="
			    + URLEncoder.encode(path.substring(path.lastIndexOf("=") + 1), "UTF-8");
			url = new URL(target);
		}
		else if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
		{
			target = path;
			url = new URL(target);
		}
		else
		{
			// Only the value after the last '=' is encoded, e.g. 'a?f=x y' becomes 'a?f=x+y'.
			target = path.substring(0, path.lastIndexOf("=") + 1) + URLEncoder.encode(path.substring(path.lastIndexOf("=") + 1), "UTF-8");
			url = new URL(target);
		}

		HttpURLConnection conn = null;
		if (target.startsWith("https"))
		{
			conn = (HttpsURLConnection) url.openConnection();
		}
		else
		{
			conn = (HttpURLConnection) url.openConnection();
		}

		if (DownloadHelper.getCookie() != null)
		{

			// Sends the shared session cookie value whenever DownloadHelper has one.
			conn.setRequestProperty("Cookie", "PHPSESSID=" + DownloadHelper.getCookie().getValue());
		}

		// Automatic redirects are off so the 3xx branch can rebuild the connection and attach the
		// cookie again; only one hop is followed, and a second 3xx ends in the non-200 exception
		// below.
		conn.setInstanceFollowRedirects(false);
		conn.setConnectTimeout(30 * 1000);
		conn.setRequestMethod("GET");

		// getResponseCode sends the request; any 3xx reply is followed once via its Location
		// header.
		if (conn.getResponseCode() / 100 == 3) {
			String rurl=conn.getHeaderField("Location");
			url = new URL(rurl);

			if (rurl.startsWith("https"))
			{
				conn = (HttpsURLConnection) url.openConnection();
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			
			if (DownloadHelper.getCookie() != null)
			{
				conn.setRequestProperty("Cookie", "PHPSESSID=" + DownloadHelper.getCookie().getValue());
			}
			
			conn.setInstanceFollowRedirects(false);
		}
		int result_code = conn.getResponseCode();
		if (result_code != HttpURLConnection.HTTP_OK)
		{
			throw new RuntimeException("server no response!, code = " + result_code + "; msg : " + conn.getResponseMessage());
		}

		// Check the first line of the response body for an error reply
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		String firstLine = rd.readLine();
		rd.close();
		
		// A first line containing '"success": false' means the server replied with an error
		// instead of the file; that line becomes the exception message.
		if (firstLine.contains("\"success\": false"))
		{
			throw new RuntimeException(firstLine);
		}

		// Get file info
		String fileName = item.getFileName();
		// For this package only the extension comes from Content-Disposition; the base is the
		// item's old name without a trailing '(n)', made unique. E.g. old 'song(2).mp3' and header
		// 'filename="x.m4a"' give 'song.m4a', or 'song(1).m4a' if that exists.
		if (context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
		{
			String originalFileName = conn.getHeaderField("Content-Disposition");
			originalFileName = originalFileName.replace("filename=", "");
			originalFileName = originalFileName.replace("\"", "");
			mFileName = originalFileName;
			int index = mFileName.lastIndexOf(".");
			String suffix = mFileName.substring(index);
			index = fileName.lastIndexOf(".");
			String oldname = fileName.substring(0, index);
			if (oldname.endsWith(")"))
			{
				index = oldname.lastIndexOf("(");
				mFileName = getValidFileName(oldname.substring(0, index), suffix);
			}
			else
			{
				mFileName = getValidFileName(oldname, suffix);
			}
			mItem.setFileName(mFileName);
			
			// A cached thumbnail is named by the hash code of the full file path, so on rename it
			// is moved to the hash of the new path.
			if(mFileName.equalsIgnoreCase(fileName) == false){
				String old = Environment.getExternalStorageDirectory() + "/AiMusic/" + fileName;
				String oldThumbnail = Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aimusics/cache/.thumbnails/" + old.hashCode() + ".jpg";
				File oldThumbnailFile = new File(oldThumbnail);
				if(oldThumbnailFile.exists()){
					String newPath = Environment.getExternalStorageDirectory() + "/AiMusic/" + mFileName;
					String newThumbnail = Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aimusics/cache/.thumbnails/" + newPath.hashCode() + ".jpg";
					oldThumbnailFile.renameTo(new File(newThumbnail));
				}
			}
		}

		// Long.parseLong throws if the header is absent or not a number.
		this.fileSize = Long.parseLong(conn.getHeaderField("Content-Length"));
		if (this.fileSize <= 0)
		{
			throw new RuntimeException("file is incorrect!");
		}

		Log.v("tag", "File size : " + this.fileSize);
		Log.v("tag", "Free space :" + getStorageFreeSize(filePath.getParentFile().getPath()));
		
		// Free space is the smaller of the target's parent volume and external storage.
		if (this.fileSize > getStorageFreeSize(filePath.getParentFile().getPath()))
		{
			throw new RuntimeException("file size is execeeded");
		}

		if (!filePath.exists())
		{
			filePath.mkdirs();
		}

		savedFile = new File(filePath, mFileName);
		// Opening in 'rwd' mode and setting the length reserves the full size up front, so later
		// writes can land at any offset within it.
		RandomAccessFile accessFile = new RandomAccessFile(savedFile, "rwd");
		accessFile.setLength(this.fileSize);
		accessFile.close();
		conn.disconnect();

		// Adds this file's size to a running total in the 'settings' preferences; this happens on
		// each construction, resumes included.
		SharedPreferences sPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		long size = sPreferences.getLong("download_size_current", 0);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putLong("download_size_current", size + this.fileSize);
		editor.commit();

		if (this.fileSize % nThread != 0)
		{
			this.block = (this.fileSize / nThread) + 1;
		}
		else
		{
			this.block = this.fileSize / nThread;
		}

		// Loads saved per-thread progress for this path; empty when nothing was saved.
		downloadedLength = getDownloadedLength(this.path);
	}

	/**
	 * Takes the URL and names directly: encodes the value after the last '=', deletes an existing
	 * file of the same name, and reads the size from getContentLength, with no redirect, cookie,
	 * body or free-space check.
	 */
	public DownloadService(Context context, String path, File filePath, int nThread, String mTaskId, String mFileName) throws Exception
	{
		this.context = context;
		dbHelper = new DownloadDBHelper(context);
		threads = new MultiThreadDownload[nThread];
		this.path = path;
		this.mTaskId = mTaskId;
		this.mFileName = mFileName;
		// The session id is stripped before printing.
		System.out.println("ori target : " + this.path.replace(DownloadHelper.getSessionId(), ""));
		this.path = this.path.substring(0, this.path.lastIndexOf("=") + 1) + URLEncoder.encode(this.path.substring(this.path.lastIndexOf("=") + 1), "UTF-8");
		System.out.println("new target : " + this.path.replace(DownloadHelper.getSessionId(), ""));
		// The encoder turns spaces into '+'; the URL swaps them for '%20' and collapses '%2520', a
		// doubly encoded space, back to '%20'. this.path keeps the '+' form as the database key.
		URL url = new URL(this.path.replace("+", "%20").replace("%2520", "%20"));

		HttpURLConnection conn;
		if (this.path.startsWith("https"))
		{
			conn = (HttpsURLConnection) url.openConnection();
		}
		else
		{
			conn = (HttpURLConnection) url.openConnection();
		}

		conn.setConnectTimeout(30 * 1000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new RuntimeException("server no response!");
		}

		this.fileSize = conn.getContentLength();
		// getContentLength gives -1 when the length is unknown, which this check rejects.
		if (this.fileSize <= 0)
		{
			throw new RuntimeException("file is incorrect!");
		}

		if (!filePath.exists())
		{
			filePath.mkdirs();
		}

		savedFile = new File(filePath, mFileName);
		if (savedFile.exists())
		{
			savedFile.delete();
		}
		RandomAccessFile accessFile = new RandomAccessFile(savedFile, "rwd");
		accessFile.setLength(this.fileSize);
		System.out.println("file size : " + this.fileSize);
		accessFile.close();
		conn.disconnect();

		if (this.fileSize % nThread != 0)
		{
			this.block = (this.fileSize / nThread) + 1;
		}
		else
		{
			this.block = this.fileSize / nThread;
		}

		downloadedLength = getDownloadedLength(this.path);
	}

	/**
	 * Returns name+suffix, or name+'(n)'+suffix with the first n from 1 not already in the fixed
	 * folder on external storage; e.g. if 'a.mp3' and 'a(1).mp3' exist, gives 'a(2).mp3'.
	 */
	public String getValidFileName(String name, String suffix)
	{
		String ori = name;
		String filePath = Environment.getExternalStorageDirectory() + "/AiMusic";
		name = ori + suffix;
		File file = new File(filePath + "/" + name);
		if (file.exists())
		{
			int count = 1;
			while (file.exists())
			{
				name = ori + "(" + count + ")" + suffix;
				file = new File(filePath + "/" + name);
				count++;
			}
		}
		return name;
	}
	
	/**
	 * Each volume's free bytes are available blocks times block size; the smaller of the two is
	 * returned.
	 */
	private long getStorageFreeSize(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long freeSize1 = availableBlocks * blockSize;

        StatFs stat2 = new StatFs(Environment.getExternalStorageDirectory()
                .toString());
        long blockSize2 = stat2.getBlockSize();
        long availableBlocks2 = stat2.getAvailableBlocks();
        long freeSize2 = availableBlocks2 * blockSize2;
        if (freeSize1 < freeSize2) {
            return freeSize1;
        } else {
            return freeSize2;
        }
    }

	/**
	 * Maps threadId to downLength for rows whose downPath equals the path without the session id,
	 * so a new session still finds the same rows; a repeated threadId keeps the last row read.
	 */
	private Map<Integer, Integer> getDownloadedLength(String path)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT threadId,downLength FROM fileDownloading WHERE downPath=?", new String[] { path.replace(DownloadHelper.getSessionId(), "") });
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		while (cursor.moveToNext())
		{
			data.put(cursor.getInt(0), cursor.getInt(1));
		}
		db.close();
		return data;
	}

	/**
	 * Uses the text after the last '/' of path; only when that is blank does it take what follows
	 * 'filename=' in Content-Disposition, falling back to a random UUID name ending '.tmp' when
	 * the header is missing and matching throws.
	 */
	private String getFileName(HttpURLConnection conn)
	{
		String filename = path.substring(path.lastIndexOf("/") + 1, path.length());
		if (filename == null || "".equals(filename.trim()))
		{
			String contentDisposition = null;
			for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet())
			{
				if ("content-disposition".equalsIgnoreCase(entry.getKey()))
				{
					contentDisposition = entry.getValue().toString();
				}
			}
			try
			{
				Pattern pattern = Pattern.compile(".*filename=(.*)");
				Matcher matcher = pattern.matcher(contentDisposition);
				if (matcher.find())
				{
					filename = matcher.group(1);
				}
			}
			catch (Exception e)
			{
				filename = UUID.randomUUID().toString() + ".tmp";
			}
		}
		return filename;
	}

	/**
	 * Blocks the caller until every worker reports finished, reporting progress through the
	 * listener about once a second.
	 */
	public void download(DownloadListener listener) throws Exception
	{
		// Clears this path's rows; downloadedLength was loaded in the constructor, so saved
		// offsets still reach the workers.
		deleteDownloading();

		long savedLength = 0;
		for (Integer length : downloadedLength.values())
		{
			savedLength += length;
		}
		for (int i = 0; i < threads.length; i++)
		{
			// If saved lengths sum to at least fileSize, the file is complete: progress -1 is
			// reported and no threads start. The values never change in the loop, so this returns
			// on i=0 or never.
			if (downloadedLength.size() > 0 && fileSize <= savedLength)
			{
				if (!isPause)
				{
					deleteDownloading();
				}

				if (listener != null)
				{
					listener.onProgressUpdate(-1, fileSize, mItem);
				}
				return;
			}

			// downloadedLength.get(i) is null for a thread with no saved row.
			threads[i] = new MultiThreadDownload(context, i, savedFile, block, path, downloadedLength.get(i), this, listener, mTaskId, fileSize);
			new Thread(threads[i]).start();
		}

		// Inserts one zero-length row per thread; updateDownloading overwrites downLength as the
		// workers progress.
		saveDownloading(threads);

		long downloadedAll = 0;
		while (!isFinish(threads))
		{
			Thread.sleep(1000);
			downloadedAll = getDownloadedSize(threads);
			// Once the sum reaches fileSize, progress and row updates are skipped while waiting
			// for the workers to set finished.
			if (downloadedAll >= this.fileSize)
			{
				continue;
			}

			listener.onProgressUpdate(downloadedAll, this.fileSize, mItem);
			updateDownloading(threads);
		}
		// Waits one more second, then sends the final total.
		Thread.sleep(1000);
		listener.onProgressUpdate(getDownloadedSize(threads), this.fileSize, mItem);
		// Rows survive only a pause, so the next run resumes each thread from its stored length.
		if (!isPause)
		{
			deleteDownloading();
		}
	}

	private void saveDownloading(MultiThreadDownload[] threads)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			for (MultiThreadDownload info : threads)
			{
				// The session id is stripped from the key, matching getDownloadedLength.
				db.execSQL("INSERT INTO fileDownloading(downPath,threadId,downLength) values(?,?,?)", new Object[] { path.replace(DownloadHelper.getSessionId(), ""), info.id, 0 });
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}

	public void deleteDownloading()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM fileDownloading WHERE downPath=?", new Object[] { path.replace(DownloadHelper.getSessionId(), "") });
		db.close();
	}

	private void updateDownloading(MultiThreadDownload[] threads)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			for (MultiThreadDownload info : threads)
			{
				// currentDownloadSize is read while the workers run; all rows are written in one
				// transaction.
				db.execSQL("UPDATE fileDownloading SET downLength=? WHERE threadId=? AND downPath=?", new String[] { info.currentDownloadSize + "", info.id + "", path.replace(DownloadHelper.getSessionId(), "") });
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Sum of each worker's currentDownloadSize; download() compares it with fileSize.
	 */
	private long getDownloadedSize(MultiThreadDownload[] threads)
	{
		long size = 0;
		for (MultiThreadDownload info : threads)
		{
			size += info.currentDownloadSize;
		}
		return size;
	}

	/**
	 * True only when every worker has finished set; any exception, such as a null slot, counts as
	 * not finished.
	 */
	private boolean isFinish(MultiThreadDownload[] threads)
	{
		try
		{
			for (MultiThreadDownload info : threads)
			{
				if ((info.finished) == false)
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;

	}

}
