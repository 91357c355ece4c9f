package com.velveza.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velveza.library.login.LoginTool;

//this class is used to revive the user session
public class ReviveBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Sets the revive flag for every app. The package checks below have empty bodies and change
	 * nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//mark the session to be revived
		new LoginTool(context).setReviveSession(true);
	   
		if(context.getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
		}else if(context.getPackageName().equalsIgnoreCase("aiphoto.init")){
		}else if(context.getPackageName().equalsIgnoreCase("com.velveza.aidownload")){
		}else if(context.getPackageName().equalsIgnoreCase("aimusics.main")){
		}
	}
}
