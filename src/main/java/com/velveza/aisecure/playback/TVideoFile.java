/*
 * Holds one recording's file path with its start and end times.
 */
package com.velveza.aisecure.playback;

import java.util.Calendar;

class TVideoFile {
	String FilePath;
	Calendar startTime, endTime;
}
