/*
 * String keys shared by the task broadcasts. DOWNLOAD_HELPER and UPLOAD_HELPER serve as intent
 * actions and filter actions. The other constants are either values carried under the ACTION extra
 * or extra keys such as PROGRESS. All fields except TASK_ITEM_TYPE are non-final statics, so a
 * sender and its receiver only match while both read the same current value.
 */
package com.velveza.task.define;

public class TaskDefine {
	/**
	 * Task action define
	 */
	public static String ACTION = "action";
	public static String NAVIGATION_BACK = "navigation_back";
	public static String POSITION = "position";
	public static String DOWNLOAD_START = "download_start";
	public static String DOWNLOAD_UPDATE = "download_update";
	public static String DOWNLOAD_PAUSE = "download_pause";
	public static String DOWNLOAD_RESUME = "download_resume";
	public static String DOWNLOAD_CANCEL = "download_cancel";
	public static String DOWNLOAD_HELPER = "download_helper";
	public static String DOWNLOAD_COMPLETE = "download_complete";
	public static String DOWNLOAD_EMPTY = "download_empty";
	/**
	 * The stored value is "download_helper_error", which does not follow the name-to-value pattern
	 * of its neighbours, so compare against the constant rather than a literal.
	 */
	public static String DOWNLOAD_ERROR = "download_helper_error";
	public static String PROGRESS = "progress";
	public static String ERROR_MESSAGE = "error_message";
	public static String UPLOAD_START = "upload_start";
	public static String UPLOAD_UPDATE = "upload_update";
	public static String UPLOAD_HELPER = "upload_helper";
	public static String UPLOAD_COMPLETE = "upload_complete";
	public static String UPLOAD_ERROR = "upload_error";
	public static String TASK_DETAIL = "task_detail";
	public static String FILE_NAME = "file_name";
	public static String TASK_ID = "task_id";
	public static String PATH = "path";
	public static String TARGET_PATH = "target_path";
	public static String THUMBNAIL = "thumbnail";
	public static String DELETE_COMPLETE = "delete_complete";
	public static final String TASK_ITEM_TYPE = "task_item_type";
	
}
