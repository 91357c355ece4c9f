/*
 * Invisible trampoline activity that reads a "sid" extra, starts TaskService and finishes at once.
 * One second later it broadcasts DOWNLOAD_START with that sid. The delay gives the service time to
 * run onCreate and register its receiver before the broadcast arrives.
 */
package com.velveza.task.initiator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velveza.task.define.TaskDefine;

public class BlankActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("===============","BlankActivity");
		// The launching intent must carry extras, because getExtras() returns null otherwise and
		// the next line would throw.
		Bundle extras = getIntent().getExtras();
		final String sid = extras.getString("sid");
		Intent intent = new Intent(getApplicationContext(), TaskService.class);
		startService(intent);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Log.v("===============","sendBroadcast");
				Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
				intent.putExtra(TaskDefine.ACTION,
						TaskDefine.DOWNLOAD_START);
				intent.putExtra("sid", sid);
				sendBroadcast(intent);
			}

		}, 1000L);

		finish();
	}
}
