/*
 * Keeps a login session alive by sending a "revive" request with User.sid every 5 seconds on one
 * scheduled thread, counting failures in ReviveFailNum. A successful reply resets the count. Error
 * codes 8888 and 5001, a null reply or unparsable JSON each add one. Any other error code pushes
 * the count past the limit at once. When the count exceeds MAX_FAILNUM, the executor stops, a
 * "KeepRevive" broadcast with ReviveFail goes out and the service stops itself.
 */
package com.velveza.aisecure.utils.keeprevive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepReviveService extends Service {
	private final int REVIVE_SEC = 5;
	private final int MAX_FAILNUM = 6;
	private Context context;
	private LoginTool mLoginTool;
	/**
	 * Only the scheduled task reads and writes ReviveFailNum. A fixed-rate schedule never runs two
	 * ticks at once, so the counter is not shared between threads.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		mLoginTool = new LoginTool(context);
		getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        // The first request goes out at once (delay 0), then one follows every REVIVE_SEC seconds
        // until shutdownNow.
        executor.scheduleAtFixedRate(
                   new doKeepRevive(),
                   0,
                   REVIVE_SEC,
                   TimeUnit.SECONDS);
	}
	
    private class doKeepRevive implements Runnable {
        public void run() {
            Map<String, String> params = new HashMap<>();
            params.put("sid",User.sid);
            params.put("act","revive");
            String json = mLoginTool.cgi_return_msg(context, "/portal/apis/login.cgi", params);
            if(json != null){
                checkReviveResult(json);
            }else{
                ReviveFailNum++;
            }
            
            // A success resets the count to 0, so this needs seven failures in a row: after the
            // seventh, 7 > 6 triggers the failure handling.
            if(ReviveFailNum > MAX_FAILNUM){
            	ReviveFailHandle();
            }
        }
    }
    
    private int ReviveFailNum = 0;
    private void checkReviveResult(String _json){
        try {
			JSONObject json = new JSONObject(_json);
	        if(json.getBoolean("success")){
	        	ReviveFailNum = 0;
	        }else{
	        	// Only these two codes count as retryable. Any other code sets the count to
	        	// MAX_FAILNUM+1 (7), so the check in run ends the session on that same tick.
	        	if(json.getString("error_code").equalsIgnoreCase("8888") ||
	        			json.getString("error_code").equalsIgnoreCase("5001")){
	        		ReviveFailNum++;
	        	}else{
		        	ReviveFailNum = MAX_FAILNUM+1;
	        	}
	        }
		} catch (JSONException e) {
			ReviveFailNum++;
		}
    }
    
	private void ReviveFailHandle(){
		// Stopping the executor first means no further request runs after the failure broadcast.
		executor.shutdownNow();
		Intent i = new Intent("KeepRevive");
		i.putExtra("ReviveFail", true);
		sendBroadcast(i);
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		executor.shutdownNow();
	}
	
}
