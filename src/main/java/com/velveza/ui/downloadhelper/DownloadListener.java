package com.velveza.ui.downloadhelper;

import com.velveza.task.define.TaskInfo;

/**
 * Receives the progress of the file being downloaded: size of fileSize bytes, or size -1 when
 * the saved offsets show the file is already complete.
 */
public interface DownloadListener {
	void onProgressUpdate(long size, long fileSize, TaskInfo info);
}
