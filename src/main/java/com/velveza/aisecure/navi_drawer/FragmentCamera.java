/*
 * Lists the cameras known to the server, lets the user switch each one on or off, and shows a
 * preview snapshot for each. GetCameraListAsyncTask empties and rebuilds mCameraArrayList on first
 * creation and on each swipe-refresh, and starts one snapshot download per camera. While the
 * fragment is resumed, a Timer runs BackgroundRefreshTask, which updates each item's status,
 * enabled state and loading counter, and starts snapshots for connected, enabled cameras that have
 * no image. The timer thread and the UI thread share mCameraArrayList, and it is also the lock
 * that guards GetImagePreviewTaskList. On/off failures reported by the adapter slide in an error
 * banner, which slides out after 2 seconds or when tapped.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velveza.aisecure.R;
import com.velveza.aisecure.camera.CameraItem;
import com.velveza.aisecure.camera.CameraOnOffListAdapter;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the camera list with on/off switches and a preview snapshot for each camera. While
 * resumed, it polls camera status every 5 seconds.
 */
public class FragmentCamera extends Fragment {
	private SharedPreferences mPref;
	/**
	 * Session id, read once here and sent as "sid" with every server request made by this
	 * fragment.
	 */
	private String mSID;
	private CameraOnOffListAdapter mCameraOnOffListAdapter;
	/**
	 * The adapter receives this same instance, so changes made here appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<CameraItem> mCameraArrayList = new ArrayList<CameraItem>(); 	//camera list
	private ProgressDialog mLoading;
	/**
	 * Shown and hidden by the adapter, through the callback, while an on/off request is running.
	 */
	private ProgressDialog mOnOffWaitLoading;
	private RelativeLayout SlidebarErrorLayout;
	private LoginTool mLoginTool;
	private Context context;
	private Timer timer;
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Snapshot tasks still tracked. InitGetImagePreviewList cancels and clears them before a
	 * refresh and when the view is destroyed.
	 */
	private ArrayList<getSnapshotAsyncTask> GetImagePreviewTaskList = new ArrayList<getSnapshotAsyncTask>();
	private GetCameraListAsyncTask getCameraListAsyncTask;
	/**
	 * Used in two places. It caps a snapshot retry chain, where counts 0 to 5 give up to 6
	 * attempts. It also limits how many polls a switch may stay loading: starting from a count of
	 * 0, counts 1 to 6 pass and the seventh poll clears the flag, about 35 seconds.
	 */
	private final int MAX_GETSNAPSHOT = 5;
	/**
	 * Carries the banner's delayed slide-out; removing all of its callbacks cancels a slide-out
	 * that is still pending.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting Activity. BackgroundRefreshTask later casts it to Activity so it can post
		// work to the UI thread.
		context = getActivity();
		mPref = context.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
		mSID = User.sid;
		mLoginTool=new LoginTool(context);
		// Built here so that mLoading already exists when onActivityCreated shows it.
		initLoadingDialogs();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mLoading!=null) {
			// GetCameraListAsyncTask.onPostExecute dismisses it.
			mLoading.show();
		}
		getCameraListAsyncTask = new GetCameraListAsyncTask();
		// A fresh cached pool runs the load in parallel, instead of queuing it behind other
		// AsyncTasks on the shared serial executor.
		getCameraListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause cancels and nulls the timer, and a cancelled Timer cannot take new tasks, so
		// each resume needs a new one.
		if(timer==null){
			timer = new Timer(true);
		}
		// Runs at once and then every 5000 ms, on a daemon timer thread.
		timer.schedule(new BackgroundRefreshTask(), 0, 5000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_camera, container, false);

		mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.camera_refresh_layout);
		mRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_light));
		mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pending snapshots are cancelled first, because the new load clears the list and
				// starts its own downloads.
				InitGetImagePreviewList();
				//刷新攝影機列表
				getCameraListAsyncTask = new GetCameraListAsyncTask();
				getCameraListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
			}
		});

		ListView mListView = (ListView) rootView.findViewById(R.id.camera_listview);
		mCameraOnOffListAdapter = new CameraOnOffListAdapter(context, mCameraArrayList);
		mCameraOnOffListAdapter.setEnDisableCameraCallback(new CameraOnOffListAdapter.OnEnDisableCameraCallback() {
			@Override
			public void showBannerError(CameraOnOffListAdapter.ViewHolder holder, CameraItem camitem, String errMsg) {
				slideinBannerError(holder, camitem, errMsg);
			}

			@Override
			public void showWaitLoading() {
				if (mOnOffWaitLoading != null) {
					mOnOffWaitLoading.show();
				}
			}

			@Override
			public void hideWaitLoading() {
				if (mOnOffWaitLoading!=null&&mOnOffWaitLoading.isShowing()) {
					mOnOffWaitLoading.dismiss();
				}
			}

			@Override
			public void updateSnapshot(CameraOnOffListAdapter.ViewHolder holder, CameraItem camitem) {
				// Dropping the bitmap of a disabled camera makes the next poll that finds it
				// connected and enabled fetch a new snapshot.
				if (camitem.getEnabled().equalsIgnoreCase(getString(R.string.CAMERA_DISABLED))) {
					camitem.setImageBitmap(null);
				}
			}
		});
		mListView.setAdapter(mCameraOnOffListAdapter);

		SlidebarErrorLayout = (RelativeLayout) rootView.findViewById(R.id.errorLayout);
		SlidebarErrorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.camera_error_slideout);
				mAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Cancels the pending automatic slide-out, so it cannot animate a banner
						// that the tap already dismissed.
						handler.removeCallbacksAndMessages(null);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						SlidebarErrorLayout.setVisibility(View.GONE);
					}
				});
				mAnimation.setDuration(250);
				v.startAnimation(mAnimation);
			}
		});

		return rootView;
	}

	private void initLoadingDialogs() {
		setEnterLoading();
		setOnOffLoading();
	}

    private void setEnterLoading() {
        mLoading = new ProgressDialog(context);
        mLoading.setMessage(getString(R.string.LOADING));
        mLoading.setCancelable(false);
        mLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				// Only a load that has not finished is cancelled. A cancelled AsyncTask skips
				// onPostExecute, so the list is not filled; the dialog button closes the dialog
				// itself.
				if (getCameraListAsyncTask != null && getCameraListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					getCameraListAsyncTask.cancel(true);
				}
            }
        });
    }

    private void setOnOffLoading() {
        mOnOffWaitLoading = new ProgressDialog(context);
		mOnOffWaitLoading.setMessage(getString(R.string.LOADING));
		// Not cancelable by the user; only hideWaitLoading closes it.
		mOnOffWaitLoading.setCancelable(false);
    }

	private void InitGetImagePreviewList(){
		// This is the same lock the timer thread holds when it adds tasks, so the list is not
		// changed while it is being walked.
		synchronized (mCameraArrayList) {
			for (int i = 0; i < GetImagePreviewTaskList.size(); i++) {
				if (GetImagePreviewTaskList.get(i) != null) {
					if(GetImagePreviewTaskList.get(i).getStatus() != AsyncTask.Status.FINISHED){
						GetImagePreviewTaskList.get(i).cancel(true);
					}
				}
			}
			GetImagePreviewTaskList.clear();
		}
	}

	private void slideinBannerError(final CameraOnOffListAdapter.ViewHolder holder, final CameraItem camitem, String errMsg) {
		TextView SlidebarErrorTv = (TextView) SlidebarErrorLayout.findViewById(R.id.errortext);
		SlidebarErrorTv.setText(errMsg);
		SlidebarErrorLayout.setVisibility(View.VISIBLE);
		Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.camera_error_slidein);
		// fillAfter keeps the banner at its slid-in position until the slide-out animation runs.
		slideInLeft.setFillAfter(true);
		slideInLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Replaces any earlier pending slide-out, so a banner shown twice stays for 2
				// seconds after the latest slide-in.
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new slideOutRunnable(), 2000);
			}
		});
		slideInLeft.setDuration(500);
		SlidebarErrorLayout.startAnimation(slideInLeft);

		//camera onoff fail
		mCameraOnOffListAdapter.RemoveItemLoading(holder, camitem);
		mCameraOnOffListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops all background work bound to the view: the snapshots, the list load, the adapter's
		// tasks and the banner callbacks.
		InitGetImagePreviewList();
		if (getCameraListAsyncTask!=null && getCameraListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			getCameraListAsyncTask.cancel(true);
		}
		if (mCameraOnOffListAdapter != null) {
			mCameraOnOffListAdapter.clearTask();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(timer!= null){
			timer.cancel();
			// BackgroundRefreshTask checks this null after its blocking request, so a poll still
			// running at pause returns without parsing or updating the UI.
			timer = null;
		}
	}

	/**
	 * 定時更新狀態
	 */
	private class BackgroundRefreshTask extends TimerTask {
		@Override
		public void run() {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("sid", mSID);
			// A blocking request made on the Timer thread; msg is parsed below.
			String msg=mLoginTool.cgi_return_msg(context,"/apps/nvr/common/camStatusInfo.cgi",parameters);
			try {
				if(timer==null){
					return;
				}
				JSONObject jsonObject = new JSONObject(msg);
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				// The UI thread changes both lists only while holding this same lock.
				synchronized (mCameraArrayList) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						for (int j = 0; j < mCameraArrayList.size(); j++) {
							// Server entries are matched to list items by numeric id; ids not
							// found in the list are ignored.
							if(Integer.parseInt(mCameraArrayList.get(j).getCameraID())==json.getInt("id")){
								// Same mapping as in the list load: 2 means connecting, any other
								// value of 0 or more (for example 0) means connected, and a
								// negative value such as -1 means disconnected.
								if (json.getInt("cam_status") == 2) {
									mCameraArrayList.get(j).setStatus(getString(R.string.CAMERA_CONNECTING));
								}else if(json.getInt("cam_status")>=0){
									mCameraArrayList.get(j).setStatus(getString(R.string.CAMERA_CONNECTED));
								}else{
									mCameraArrayList.get(j).setStatus(getString(R.string.CAMERA_DISCONNECTED));
								}
								// The server's on/off state differs from the one shown, so the
								// switch took effect or was changed elsewhere. Its loading flag is
								// cleared and the server state is adopted.
								if ((mCameraArrayList.get(j).getEnabled().equals(getString(R.string.CAMERA_ENABLED)) && json.getInt("EnableThisCamera") == 0) ||
										(mCameraArrayList.get(j).getEnabled().equals(getString(R.string.CAMERA_DISABLED)) && json.getInt("EnableThisCamera") == 1)) {
									if(mCameraArrayList.get(j).getbLoading()) {
										mCameraArrayList.get(j).setbLoading(false);
										mCameraArrayList.get(j).setLoadingCount(0);
									}
									mCameraArrayList.get(j).setEnabled(getString((json.getInt("EnableThisCamera") == 1) ? R.string.CAMERA_ENABLED : R.string.CAMERA_DISABLED));
								}else {
									// The state has not changed yet, so a switch that is loading
									// counts this poll toward the MAX_GETSNAPSHOT limit.
									if(mCameraArrayList.get(j).getbLoading()) {
										if (mCameraArrayList.get(j).getLoadingCount() > MAX_GETSNAPSHOT) {
											mCameraArrayList.get(j).setbLoading(false);
											mCameraArrayList.get(j).setLoadingCount(0);
										}else{
											mCameraArrayList.get(j).setLoadingCount(mCameraArrayList.get(j).getLoadingCount()+1);
										}
									}
								}
								// A snapshot chain that failed leaves the image null, so a later
								// poll starts a new chain for a camera that is connected and
								// enabled.
								if(mCameraArrayList.get(j).getStatus().equalsIgnoreCase(getString(R.string.CAMERA_CONNECTED)) && mCameraArrayList.get(j).getEnabled().equalsIgnoreCase(getString(R.string.CAMERA_ENABLED))){
									if(mCameraArrayList.get(j).getImageBitmap()==null) {
										getSnapshotAsyncTask asynctask = new getSnapshotAsyncTask();
										asynctask.executeOnExecutor(Executors.newCachedThreadPool(), mCameraArrayList.get(j), 0);
										GetImagePreviewTaskList.add(j, asynctask);
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.println(msg);
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hands the adapter the same list and redraws it on the UI thread.
					mCameraOnOffListAdapter.setDataList(mCameraArrayList);
					mCameraOnOffListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Takes param[0] as the CameraItem and param[1] as an Integer attempt count, starting at 0.
	 */
	private class getSnapshotAsyncTask extends AsyncTask<Object, Void, Bitmap> {
        CameraItem cameraItem;
        int count;

		@Override
		protected Bitmap doInBackground(Object... param) {

			cameraItem = (CameraItem) param[0];
            count = (Integer) param[1];
            Bitmap bitmap = null;
			try {
				URL url = new URL(WebServer.getIpUrl() + "/apps/nvr/common/camPreview.cgi?sid=" + mSID + "&Cameraid=" + cameraItem.getCameraID());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				InputStream in = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(in);
				Bitmap temp = BitmapFactory.decodeStream(bis);
				// decodeStream returns null when the data cannot be decoded; bitmap then stays
				// null and onPostExecute retries.
				if(temp != null){
					bitmap = Bitmap.createBitmap(temp);
				}

				bis.close();
				in.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null after an I/O error or a failed decode.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				cameraItem.setImageBitmap(result);
				mCameraOnOffListAdapter.notifyDataSetChanged();
			} else if(count < MAX_GETSNAPSHOT){
                getSnapshotAsyncTask asynctask = new getSnapshotAsyncTask();
                asynctask.executeOnExecutor(Executors.newCachedThreadPool(), cameraItem,count+1);
                synchronized (mCameraArrayList) {
                    // The task list is shared with the timer thread, so it is changed under the
                    // list lock.
                    GetImagePreviewTaskList.add(GetImagePreviewTaskList.indexOf(this),asynctask);
                }
            }
		}
	}

	/**
	 * 取得攝影機列表
	 */
	private class GetCameraListAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each load starts from an empty list, under the lock because the timer thread may be
			// iterating over it.
			synchronized (mCameraArrayList) {
				mCameraArrayList.clear();
			}
			mCameraOnOffListAdapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("sid", mSID);
			parameters.put("getlist", "1");
			parameters.put("func", "camera");
			// Runs off the UI thread; the JSON reply is parsed in onPostExecute.
			return mLoginTool.cgi_return_msg(context,"/apps/nvr/common/savecam.cgi",parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
                // getString throws when the fragment is not attached, so parsing happens only
                // while it is added.
                if (isAdded()) {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("CameraList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        CameraItem cameraItem = new CameraItem();
                        cameraItem.setCameraName(json.getString("CameraName"));
                        cameraItem.setIpAdress(json.getString("IP"));
                        cameraItem.setCameraID(json.getString("ID"));
                        // The snapshot starts before the item is added. Its onPostExecute also
                        // runs on the UI thread, so it cannot run before this loop finishes.
                        getSnapshotAsyncTask asynctask = new getSnapshotAsyncTask();
                        asynctask.executeOnExecutor(Executors.newCachedThreadPool(), cameraItem, 0);
                        synchronized (mCameraArrayList) {
                            GetImagePreviewTaskList.add(asynctask);
                        }
                        if (json.getInt("Status") == 2) {
                            cameraItem.setStatus(getString(R.string.CAMERA_CONNECTING));
                        } else if (json.getInt("Status") >= 0) {
                            cameraItem.setStatus(getString(R.string.CAMERA_CONNECTED));
                        } else {
                            cameraItem.setStatus(getString(R.string.CAMERA_DISCONNECTED));
                        }
                        // EnableThisCamera 1 means enabled; any other value means disabled.
                        cameraItem.setEnabled(getString((json.getInt("EnableThisCamera") == 1) ? R.string.CAMERA_ENABLED : R.string.CAMERA_DISABLED));
                        synchronized (mCameraArrayList) {
                            mCameraArrayList.add(cameraItem);
                        }
                    }
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(mCameraArrayList != null){
				mCameraOnOffListAdapter.notifyDataSetChanged();
			}
			// Dismissed whether or not parsing succeeded; the swipe spinner is also stopped.
			if (mLoading.isShowing()) {
				mLoading.dismiss();
			}
			mRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Posted 2 seconds after slide-in. It animates only if the banner is still visible, that is,
	 * not already tapped away.
	 */
	private class slideOutRunnable implements Runnable{
		@Override
		public void run() {
			if (SlidebarErrorLayout.getVisibility() == View.VISIBLE) {
				Animation slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.camera_error_slideout);
				slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						SlidebarErrorLayout.setVisibility(View.GONE);
					}
				});
				slideOutLeft.setDuration(500);
				SlidebarErrorLayout.startAnimation(slideOutLeft);
			}
		}
	}

}
