/*
 * Collects shared constants for the login screens: request and result codes, intent extra keys,
 * login type values and broadcast action strings. It also holds a per-package minimum NAS app
 * version.
 */
package com.velveza.ui.login;

import android.content.Context;

public class DefineLogin {
    
    /**
     * These fields are static but not final, so any class can reassign them at runtime.
     */
    public static int RESULT_CODE_EDIT_SERVER = 1001;
    public static int AIFOTO_LOGIN_REQUEST_CODE = 1002;
    public static int AIMUSIC_LOGIN_REQUEST_CODE = 1003;
    /**
     * Intent extra key for the edit flag; AccountChooser sets it to true when it opens ServerInfo
     * for an account.
     */
    public static String EDITMODE = "editmode";
    
    public static String LOGIN_TYPE = "login_type";
    public static String LOGIN_TYPE_CLOUD = "login_type_cloud";
    public static String LOGIN_TYPE_HOST = "login_type_host";
    
    public static String NEW_ACCOUNT = "new_account";
    /**
     * Broadcast action for the server list; AccountChooser sends it with
     * ACTION_CONFIRM_DELETE_ACCOUNT in the "action" extra after a confirmed delete.
     */
    public static String ACTION_SERVER_LIST = "action_server_list";
    
    public static String ACTION_DELETE = "action_delete";
    public static String ACTION_CONFIRM_DELETE = "action_confirm_delete";
    public static String ACTION_CONFIRM_DELETE_ACCOUNT = "action_confirm_delete_account";
    
    /**
     * Minimum NAS app version for the running package, as a string. Unlisted packages get "0", the
     * same as most listed ones, while com.velveza.aifoto gets "2.0.0.r720".
     */
    public static String getLeastNasAppVersionCode(Context context){
    	// Package names are compared ignoring case and the first match wins; com.velveza.aimusics
    	// gets "2.0.0.r289".
    	String result = "0";
    	if(context.getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
    		result = "0";
    	}else if(context.getPackageName().equalsIgnoreCase("com.velveza.aidata.phone")){
    		result = "0";
    	}else if(context.getPackageName().equalsIgnoreCase("as.arc.downloadcenter") || 
    			 context.getPackageName().equalsIgnoreCase("as.arc.downloadcenter.tab") ||
    			 context.getPackageName().equalsIgnoreCase("com.velveza.aidownload")){
    		result = "0";
    	}else if(context.getPackageName().equalsIgnoreCase("aimusics.main")){
    		result = "0";
    	}else if(context.getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
    		result = "2.0.0.r289";
    	}else if(context.getPackageName().equalsIgnoreCase("aiphoto.init")){
    		result = "0";
    	}else if(context.getPackageName().equalsIgnoreCase("com.velveza.aifoto")){
    		result = "2.0.0.r720";
    	}
    	return result;
    }
}
