/*
 * Holds one shared notification builder and NotificationManagerCompat for the app. Both are
 * created once, from the first context passed to getInstance, and later calls return that same
 * instance and ignore their context.
 */
package com.velveza.ui.localhelper;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationTool {
	private static volatile NotificationTool instance;
	private Context context;
	private NotificationCompat.Builder mBuilder; 
	private NotificationManagerCompat mCompatNotificationManager;
	
	public static NotificationTool getInstance(Context context){
		if (instance == null) {
	        synchronized (NotificationTool.class) {
	            if (instance == null) {
	                instance = new NotificationTool(context);
	            }
	        }
	    }
		return instance;
	}
	
	/**
	 * Both helpers stay bound to the context given here for the instance's lifetime.
	 */
	public NotificationTool(Context context){
		this.context = context;
		this.mCompatNotificationManager = NotificationManagerCompat.from(context); 
		this.mBuilder = new NotificationCompat.Builder(context);
	}	
}
