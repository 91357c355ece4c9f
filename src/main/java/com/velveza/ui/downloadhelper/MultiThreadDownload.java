/*
 * A thread is set up by the constructor and run once: the saved length moves the block's start
 * forward, getTarget picks the URL form by package name, and the body is copied until the block is
 * full, the stream ends or the shared pause flag goes up. Threads own disjoint byte ranges of one
 * file, so each writes through its own RandomAccessFile at the same time.
 */
package com.velveza.ui.downloadhelper;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * One download thread: fetches its block [id * block, (id + 1) * block) of the file with a Range
 * request, starting after the bytes it already wrote, and writes them at their offset in the saved
 * file. DownloadService polls currentDownloadSize and finished. It stops when the service is paused;
 * a failed request pauses the service too, so the saved offsets stay for a resume.
 */
public class MultiThreadDownload implements Runnable {

	public int id;
	public volatile long currentDownloadSize;
	public volatile boolean finished;

	private Context context;
	private File savedFile;
	private long block;
	private String path;
	private DownloadService service;
	private long fileSize;

	public MultiThreadDownload(Context context, int threadId, File savedFile, long block, String path, Integer downloadedLength,
			DownloadService service, DownloadListener listener, String taskId, long fileSize) {
		this.context = context;
		this.id = threadId;
		this.savedFile = savedFile;
		this.block = block;
		this.path = path;
		this.currentDownloadSize = downloadedLength == null ? 0 : downloadedLength;
		this.service = service;
		this.fileSize = fileSize;
	}

	@Override
	public void run() {
		// Example: fileSize 1000, block 334, id 2 and 100 bytes already saved give start 668 + 100
		// = 768 and end min(1002, 1000) - 1 = 999, so the last block is cut at the file's end.
		long start = id * block + currentDownloadSize;
		long end = Math.min((id + 1) * block, fileSize) - 1;
		HttpURLConnection conn = null;
		try {
			// start passes end once the block is fully written, so a resumed complete block sends
			// no request but still reports finished.
			if (start <= end && !service.isPause) {
				String target = getTarget();
				if (target.startsWith("https")) {
					conn = (HttpsURLConnection) new URL(target).openConnection();
				} else {
					conn = (HttpURLConnection) new URL(target).openConnection();
				}
				if (DownloadHelper.getCookie() != null) {
					conn.setRequestProperty("Cookie", "PHPSESSID=" + DownloadHelper.getCookie().getValue());
				}
				conn.setConnectTimeout(30 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				int code = conn.getResponseCode();
				// 206 means the range was honoured; a plain 200 is accepted only at offset 0,
				// because its body begins at byte 0 and still lines up with start.
				if (code != HttpURLConnection.HTTP_PARTIAL && !(code == HttpURLConnection.HTTP_OK && start == 0)) {
					throw new IOException("range not served, code = " + code);
				}

				InputStream is = conn.getInputStream();
				RandomAccessFile accessFile = new RandomAccessFile(savedFile, "rw");
				try {
					accessFile.seek(start);
					byte[] buffer = new byte[8 * 1024];
					long left = end - start + 1;
					int read;
					// Capping each read at left keeps a thread from writing into the next block,
					// even when a 200 reply streams the whole file.
					while (left > 0 && !service.isPause && (read = is.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
						accessFile.write(buffer, 0, read);
						left -= read;
						currentDownloadSize += read;
					}
				} finally {
					accessFile.close();
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			service.isPause = true;
		} finally {
			if (conn != null)
				conn.disconnect();
			// Set in finally so the poller sees the thread end on a skip, a success or a failure
			// alike.
			finished = true;
		}
	}

	/** The URL as DownloadService's probe requests it. */
	private String getTarget() throws IOException {
		if (context.getPackageName().equalsIgnoreCase("aimusics.main")) {
			String prefix = path.substring(0, path.lastIndexOf("&path=") + 6);
			return prefix + URLEncoder.encode(path.substring(0, path.indexOf("&file=")).replace(prefix, ""), "UTF-8") + "&file="
					+ URLEncoder.encode(path.substring(path.lastIndexOf("=") + 1), "UTF-8");
		}
		if (context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
			return path;
		// Only the text after the last '=' is encoded, e.g. 'a b.txt' becomes 'a+b.txt'.
		return path.substring(0, path.lastIndexOf("=") + 1) + URLEncoder.encode(path.substring(path.lastIndexOf("=") + 1), "UTF-8");
	}
}
