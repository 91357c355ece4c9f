/*
 * Serializable bean for one transfer task: its identity (task id, file name, paths, account, mac),
 * counters, error state and progress. Several status fields are kept as strings rather than
 * booleans. TaskService decides whether a task is still pending by comparing getIsComplete() with
 * "false", ignoring case, so the string form matters to callers. The setters store values as
 * given, with no validation or range checks.
 */
package com.velveza.task.define;

import java.io.Serializable;

public class TaskInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable by later builds as long as the
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = -2184908973891008850L;

	public TaskInfo() {
	}

	public int getCountMax() {
		return countMax;
	}

	public void setCountMax(int countMax) {
		this.countMax = countMax;
	}

	public int getCountComplete() {
		return countComplete;
	}

	public void setCountComplete(int countComplete) {
		this.countComplete = countComplete;
	}
	
	public boolean isErrorOccur() {
		return isErrorOccur;
	}

	public void setErrorOccur(boolean isErrorOccur) {
		this.isErrorOccur = isErrorOccur;
	}

	public boolean isCurrent() {
		return isCurrent;
	}

	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public void setErrorMsg(String msg) {
		mErrorMsg = msg;
	}

	public void setSize(String size) {
		mSize = size;
	}

	public String getSize() {
		return mSize;
	}

	public void setMTime(String time) {
		mTime = time;
	}

	public String getMTime() {
		return mTime;
	}

	/**
	 * Any value other than "false" (case-insensitive), such as "true" or "1", makes TaskService
	 * count the task as complete. A null value would throw in that comparison, so rows read by
	 * TaskService need this field set.
	 */
	public void setIsComplete(String isComplete) {
		mComplete = isComplete;
	}

	public String getIsComplete() {
		return mComplete;
	}

	public void setIsDownload(String isDownload) {
		mIsDownload = isDownload;
	}

	public String getIsDownload() {
		return mIsDownload;
	}

	public void setChildCount(String childCount) {
		mChildCound = childCount;
	}

	public String getChildCount() {
		return mChildCound;
	}

	public void setFileName(String filename) {
		mFileName = filename;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	public String getTaskId() {
		return mTaskId;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setTargetPath(String targetPath) {
		mTargetPath = targetPath;
	}

	public String getTargetPath() {
		return mTargetPath;
	}

	/**
	 * No range is enforced here. TaskService passes this value as the current progress against a
	 * maximum of 100, so 0 to 100 is the expected range.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setMac(String mac) {
		mMac = mac;
	}

	public String getMac() {
		return mMac;
	}

	public String getTaskType() {
		return mTaskType;
	}

	public void setTaskType(String type) {
		this.mTaskType = type;
	}

	private int countMax;
	private int countComplete;
	private boolean isErrorOccur;
	private boolean isCurrent;
	private String mErrorMsg;
	private String mSize;
	private String mTime;
	/**
	 * These three fields are public, so code can write them directly and bypass their setters.
	 */
	public String mComplete;
	public String mIsDownload;
	public String mChildCound;
	private String mFileName;
	private String mTaskId;
	private String mPath;
	private String mTargetPath;
	private String mThumbnail;
	private String mAccount;
	private String mMac;
	/**
	 * Defaults to "0" when setTaskType is never called.
	 */
	private String mTaskType = "0";
	private int mProgress;
}
