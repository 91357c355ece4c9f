package com.velveza.ui.uploadhelper;

import com.velveza.task.define.TaskInfo;

/**
 * Receives the progress of the file being uploaded: done of total bytes (or 1 of 1 when finished).
 */
public interface UploadListener {
	void onProgressUpdate(long done, long total, TaskInfo item);
}
