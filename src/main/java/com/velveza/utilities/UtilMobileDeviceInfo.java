/*
 * Wraps PackageManager, TelephonyManager and a private "default_app" preferences file to answer
 * questions about the device and about the apps that handle intents. For each intent MIME type it
 * stores a chosen handler's label and package under "default_app" and "default_package" keys
 * followed by the type. setDefaultIntentHandleApp writes both keys, getDefaultIntentHandleApp
 * reads one of them by index, the icon lookup reads the package, and clearing writes empty
 * strings. A lazily created shared instance is offered next to the public constructor.
 */
package com.velveza.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class UtilMobileDeviceInfo {
    private PackageManager mPackageManager;
    private TelephonyManager mTelManager;
    private final String DEFAULT_APP = "default_app";
    private final String DEFAULT_PACKAGE = "default_package";
    
    private Context context;
    public static final int APP_INDEX_NAME 			= 0;
	public static final int APP_INDEX_PACKAGE 		= 1;
    
	/**
	 * volatile, so the double-checked creation in getInstance publishes a fully built object to
	 * other threads.
	 */
	private static volatile UtilMobileDeviceInfo instance = null;
	public UtilMobileDeviceInfo(Context context) {
		this.context = context;
		mPackageManager = context.getPackageManager();
		mTelManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static UtilMobileDeviceInfo getInstance(Context context) {
		if (instance == null) {
			synchronized (UtilMobileDeviceInfo.class) {
				if (instance == null) {
					instance = new UtilMobileDeviceInfo(context);
				}	
			}
		}
		return instance;
	}
	
	public String getDeviceId() {
		// Returns an empty string when the telephony service is unavailable.
		return mTelManager != null ? mTelManager.getDeviceId() : "";
	}
	
    public String setDefaultIntentHandleApp(Intent intent, ResolveInfo res) {
    	setDefaultIntentHandleAppInfo(intent,
    			mPackageManager.getApplicationLabel(res.activityInfo.applicationInfo).toString(), res.activityInfo.packageName);
    	
        // Returns the same label that was just stored as the name.
        return mPackageManager.getApplicationLabel(res.activityInfo.applicationInfo).toString();
    }

    public Drawable getDefaultIntentHandleAppIcon(Intent intent) {
        try
        {
            // If the stored package is not installed, the NameNotFoundException leads to a null
            // result.
            return mPackageManager.getApplicationIcon(getDefaultIntentHandleApp(intent, APP_INDEX_PACKAGE));
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
            return null;
        }
    }
    
    public String getDefaultIntentHandleApp(Intent intent, int appIndex) {
    	SharedPreferences pref = context.getSharedPreferences(DEFAULT_APP, Context.MODE_PRIVATE);
    	switch (appIndex) {
    	case APP_INDEX_NAME:
    		// The key is the prefix plus the intent's type, for example "default_appimage/png"; a
    		// null type is concatenated as "null", so all intents without a type share one key.
    		return pref.getString(DEFAULT_APP + intent.getType(), "");
    	case APP_INDEX_PACKAGE:
    		return pref.getString(DEFAULT_PACKAGE + intent.getType(), "");
    	// An unknown index falls back to the stored name.
    	default:
    		return pref.getString(DEFAULT_APP + intent.getType(), "");
    	}
    	
    }
    
    private void setDefaultIntentHandleAppInfo(Intent intent, String appName, String packageName) {
    	SharedPreferences pref = context.getSharedPreferences(DEFAULT_APP, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putString(DEFAULT_APP + intent.getType(), appName);
    	editor.putString(DEFAULT_PACKAGE + intent.getType(), packageName);
    	// commit writes synchronously, so the next get sees both values.
    	editor.commit();
    }
    
    public void clearDefaultIntentHandleApp(Intent intent) {
    	setDefaultIntentHandleAppInfo(intent, "", "");
    }
    
    public List<ResolveInfo> getIntentHandleList(Intent intent) {
    	// MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which are
    	// the ones startActivity can resolve for an implicit intent.
    	return mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }
    
    public boolean isIntentHandleAvailable(Intent intent) {
    	List<ResolveInfo> list = getIntentHandleList(intent);
    	if (list.size() > 0) {
    		return true;
    	}
    	
    	return false;
    }
    
    private void launchDefaultIntentHandleAppInfoPage(Intent intent) {
    }
    
    public static String getAndroidID(Context c) {
    	// Static, because it needs only a Context for the content resolver.
    	return  Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    }
}
