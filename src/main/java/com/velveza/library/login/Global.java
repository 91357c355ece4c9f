/*
 * Application subclass that keeps process-wide mutable state in public fields: server and login
 * lists, the selected server, favorites, notification data, and backup and folder settings. A
 * login flag, a LoginTool and a current server name are also reachable through accessors. Callers
 * share one copy of all of this per Application instance.
 */
package com.velveza.library.login;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class Global extends Application {

	static final private String TAG = "Global";

	private Handler handler = new Handler();

	public Favorite favorite = new Favorite();
	public ArrayList<Server> serverList = new ArrayList<Server>();
	public ArrayList<Server> loginList = new ArrayList<Server>();
	public String ip;
	public String blockIp;
	public String macAddr;
	public boolean newServer;

	public Server selServer;
	public Define.favoriteShowType favoriteType = Define.favoriteShowType.SHOW;
	public ArrayList<NotifyItem> notifyList = new ArrayList<NotifyItem>();
	public int notifyCount = 0;
	public boolean isLogin = false;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	public int otb_Setting_backUpRadio;
	public int otb_Setting_transRadio;
	public Boolean otb_Setting_firstShow;
	public String selDirPath = "";
	public String setFolderPath = "";
	public String selBackupFolder = "";

	public String selBackupTimeFormat = "";
	public int[] folderData;

	public String modelVersion = "";

	public ArrayList<String> exitsNameList = new ArrayList<String>();
	public boolean auto = false;


	public String currentServer;
	public String networkStatus;
	LoginTool loginTool;
	Runnable runContinueLoginTask;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Installs the platform HTTP response cache by reflection, so a missing class or method, or a
	 * failure inside install, ends in the catch and is only logged, never thrown. The size is 10 *
	 * 1024 * 1024 = 10,485,760 bytes, in an "http" folder under the cache directory.
	 */
	private void enableHttpResponseCache() {
		try {
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			File httpCacheDir = new File(getCacheDir(), "http");
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.e("===>", httpResponseCacheNotAvailable.getMessage(), httpResponseCacheNotAvailable);
		}
	}
	
	public void init(){
		
	}
	
	/**
	 * Reads the same public isLogin field that setLogin writes, so direct field writes elsewhere
	 * are seen here too.
	 */
	public boolean isLogin(){
		return isLogin;
	}
	
	public void setLogin(boolean loginState){
		isLogin = loginState;
	}
	
	/**
	 * Returns null until setLoginTool has been called.
	 */
	public LoginTool getloginTool(){
		return loginTool;
	}
	
	public void setLoginTool(LoginTool lt){
		loginTool = lt;
	}
	
	public void setCurrentServer(String name){
		currentServer = name;
	}
	
	public String getCurrentServer(){
		return currentServer;
	}


}
