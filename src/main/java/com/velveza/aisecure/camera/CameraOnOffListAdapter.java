/*
 * Binds CameraItem rows with name, IP, status text, snapshot and an on/off switch image. Tapping
 * the switch starts an AsyncTask that marks the row as loading on the UI thread. The task then
 * posts an enable or disable request to savecam.cgi through LoginTool and handles the JSON reply.
 * The item's bLoading and bChangeStatus flags carry the request state between the task and later
 * getView calls. The callback must be set with setEnDisableCameraCallback before rows are bound or
 * tapped, because getView and ShowLoading call it without a null check.
 */
package com.velveza.aisecure.camera;

import Debug.Message.DebugLog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aisecure.R;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraOnOffListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<CameraItem> mCameraList;
	private SharedPreferences mPref;
	/**
	 * Only the most recently started task is kept, so clearTask can cancel only that one.
	 */
	private EnDisableCameraAsyncTask enDisableCameraAsyncTask;
	private String mSID;

	private OnEnDisableCameraCallback mEnDisableCameraCallback;

	private LoginTool mLoginTool;

	/**
	 * showWaitLoading and hideWaitLoading bracket a request. showBannerError reports a failed
	 * reply, and updateSnapshot runs when a row is rebound after its loading has ended.
	 */
	public interface OnEnDisableCameraCallback
	{
		void showWaitLoading();
		void hideWaitLoading();
		void showBannerError(ViewHolder holder, CameraItem itemclick, String text);
		void updateSnapshot(ViewHolder holder, CameraItem item);
	}

	/*-----------------ViewHolder-----------------*/
	public static class ViewHolder {
		/*--------Main Layout--------*/
		TextView CameraName;
		TextView IpAddress;
		TextView Status;
		ImageView OnOffSwitch;

		/*--------Another Layout--------*/
		RelativeLayout DefaultSnapShot;
		ImageView SnapShot;

	}

	/*-----------------Constructor-----------------*/
	public CameraOnOffListAdapter(Context c, ArrayList<CameraItem> list){
		mContext = c;
		// The list is held by reference, and setDataList swaps it without notifying the list view.
		mCameraList = list;
		mInflater = LayoutInflater.from(c);
		mPref = mContext.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
		mSID = User.sid;
		mLoginTool = new LoginTool(mContext);
	}

	/*-----------------Set Information-----------------*/
	public void setDataList(ArrayList<CameraItem> list){mCameraList = list;}

	@Override
	public int getCount() {return mCameraList.size();}

	@Override
	public Object getItem(int position) {return mCameraList.get(position);}

	@Override
	public long getItemId(int position) {return position;}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final CameraItem item = mCameraList.get(position);

		// A fresh row is inflated and its child views are cached in a holder stored as the view
		// tag, so recycled rows skip the findViewById lookups.
		if (convertView == null){
					convertView = mInflater.inflate(R.layout.camera_item,  parent, false);
					holder = new ViewHolder();
					holder.CameraName = (TextView) convertView.findViewById(R.id.item_camera_name);
					holder.IpAddress = (TextView) convertView.findViewById(R.id.item_ip_address);
					holder.Status = (TextView) convertView.findViewById(R.id.item_status);
					holder.OnOffSwitch = (ImageView) convertView.findViewById(R.id.item_switch);
					holder.SnapShot = (ImageView) convertView.findViewById(R.id.img_camera_snapshot);
					holder.DefaultSnapShot = (RelativeLayout) convertView.findViewById(R.id.img_default_snapshot);
					convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.CameraName.setText(item.getCameraName());
		holder.IpAddress.setText(item.getIpAddress());

		// Rows are recycled, so every bind resets the switch, its loading state, status text,
		// colour and default snapshot from this item.
		RefreshView(holder, item);

		// The listener is replaced on every bind so that it captures this bind's item and holder
		// rather than those of the row's previous item.
		holder.OnOffSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enDisableCameraAsyncTask = new EnDisableCameraAsyncTask();
				// Each tap gets its own cached thread pool. The argument order (item, then holder)
				// must match the casts of params[0] and params[1] in doInBackground.
				enDisableCameraAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), item, holder);
			}
		});

		// Cleared first so a recycled row never keeps the previous camera's snapshot when this
		// item has none.
		holder.SnapShot.setImageBitmap(null);
		//Reset to fixed size.
		holder.SnapShot.setScaleType(ImageView.ScaleType.FIT_XY);
		if(item.getImageBitmap()!=null){
			holder.SnapShot.setImageBitmap(item.getImageBitmap());
		}

		//Case:Loading end
        if(item.getbLoading() == false && item.getbChangeStatus() == true) {
            RemoveItemLoading(holder, item);
            mEnDisableCameraCallback.updateSnapshot(holder, item);
        }
		return convertView;
	}

	public void setEnDisableCameraCallback(OnEnDisableCameraCallback callback){
		mEnDisableCameraCallback = callback;
	}

	/**
	 * Enabled and connected hides the default snapshot and shows the enabled text. Any other state
	 * shows the default snapshot, and shows the status text if enabled or the enabled text if not.
	 * The row is dimmed and its switch disabled only while this item is loading.
	 */
	private void RefreshView(ViewHolder holder, CameraItem item){
		holder.OnOffSwitch.setEnabled(!item.getbLoading());
		GrayItemVisibility(holder, item.getbLoading());

		// The enabled text is compared case-insensitively with the CAMERA_ENABLED string. A null
		// enabled value would throw here.
		if(item.getEnabled().equalsIgnoreCase(mContext.getString(R.string.CAMERA_ENABLED))){
			holder.OnOffSwitch.setImageResource(R.drawable.switch_on);
			if(item.getStatus().equalsIgnoreCase(mContext.getString(R.string.CAMERA_CONNECTED))) {
                holder.DefaultSnapShot.setVisibility(View.INVISIBLE);
                // When the camera is enabled and connected, the status line shows the enabled text
                // rather than the status.
                holder.Status.setText(item.getEnabled());
                holder.Status.setTextColor(mContext.getResources().getColor(R.color.camera_statusenable));
            }
			else {
                holder.DefaultSnapShot.setVisibility(View.VISIBLE);
                holder.Status.setText(item.getStatus());
                holder.Status.setTextColor(mContext.getResources().getColor(R.color.camera_ip_statusdisable));
            }
		}
		else{
            holder.DefaultSnapShot.setVisibility(View.VISIBLE);
			holder.OnOffSwitch.setImageResource(R.drawable.switch_off);
			holder.Status.setText(item.getEnabled());
			holder.Status.setTextColor(mContext.getResources().getColor(R.color.camera_ip_statusdisable));
        }
	}

	/**
	 * The task takes a CameraItem and a ViewHolder as Object params and returns the raw reply text
	 * from the server.
	 */
	private class EnDisableCameraAsyncTask extends AsyncTask<Object, Void, String> {

		private ViewHolder holder;
		private CameraItem cameraItem;

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread after publishProgress. The fields are assigned in
			// doInBackground just before that call.
			if (holder != null && cameraItem != null){
				AddItemLoading(holder, cameraItem);
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			mContext.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);

			String sid = User.sid;
			cameraItem = (CameraItem) params[0];
			holder = (ViewHolder) params[1];

			// Marks the row as loading before the network call, so the switch is disabled while
			// the request is in flight.
			publishProgress();

			Map<String,String> kv = new HashMap<String, String>();
			kv.put("sid", sid);
			kv.put("func", "camera");
			kv.put("CameraID", cameraItem.getCameraID());
			// The action is the opposite of the current state: an enabled camera is sent
			// "disable", and any other enabled text is sent "enable".
			kv.put("action", cameraItem.getEnabled().equalsIgnoreCase(mContext.getString(R.string.CAMERA_ENABLED)) ? "disable" : "enable");

			return mLoginTool.cgi_return_msg(mContext, "/apps/nvr/common/savecam.cgi", kv);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null reply returns early, leaving the row in its loading state.
			if (result == null)return;

			try {
				JSONObject jObject = new JSONObject(result);

				DebugLog.Write(result);

				// A missing or non-integer "success" throws JSONException, which is caught below
				// and likewise leaves the row loading.
				int success = jObject.getInt("success");
				// -100 clears the loading state first, then shows the too-fast dialog.
				if(success == -100){
					showAlertError(holder, cameraItem);
					return;
				}else if (success == 0) {
					return;
				}

				// Every other code restores full opacity, shows a banner with the camera name
				// followed by "Request Fail.", and clears bLoading. The loading-end branch in
				// getView finishes the cleanup on the next bind.
				setLayoutAlpha(holder, 1f);
				mEnDisableCameraCallback.showBannerError(holder, cameraItem, cameraItem.getCameraName() + "Request Fail.");
				cameraItem.setbLoading(false);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void clearTask(){
		// cancel(true) may interrupt the worker thread. A finished task is left alone.
		if (enDisableCameraAsyncTask != null && enDisableCameraAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			enDisableCameraAsyncTask.cancel(true);
		}
	}

	private void setLayoutAlpha(ViewHolder holder, float alpha) {
		holder.CameraName.setAlpha(alpha);
		holder.IpAddress.setAlpha(alpha);
		holder.Status.setAlpha(alpha);
		holder.OnOffSwitch.setAlpha(alpha);
	}

	/**
	 * Loading is removed before the dialog is built. The OK button does nothing beyond the default
	 * dismiss.
	 */
	private void showAlertError(ViewHolder holder, CameraItem cameraItem) {
		RemoveItemLoading(holder, cameraItem);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.CONFIRMATION);
		builder.setMessage(R.string.CAMERA_ONOFF_TOO_FAST_ERROR);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();

	}

	private void AddItemLoading(ViewHolder holder, CameraItem itemclick){
		ShowLoading(itemclick, holder, true);
	}

	public void RemoveItemLoading(ViewHolder holder, CameraItem itemclick){
		ShowLoading(itemclick, holder, false);
	}

	/**
	 * Starting and stopping set bChangeStatus and bLoading to the same value and reset
	 * LoadingCount. The switch is disabled while loading so the same row cannot start a second
	 * request.
	 */
	private void ShowLoading(CameraItem itemclick, ViewHolder holder, boolean bLoading) {
		if(bLoading){
			mEnDisableCameraCallback.showWaitLoading();
		} else{
			mEnDisableCameraCallback.hideWaitLoading();
		}

		itemclick.setbChangeStatus(bLoading);
		itemclick.setLoadingCount(0);
		itemclick.setbLoading(bLoading);
		holder.OnOffSwitch.setEnabled(!bLoading);

		GrayItemVisibility(holder, bLoading);
	}

	/**
	 * Rows are dimmed to 0.5 alpha while loading and return to 1 otherwise. Only the name, IP,
	 * status and switch views change.
	 */
	private void GrayItemVisibility(ViewHolder holder, boolean bgray) {
		if(bgray)
		{
			holder.CameraName.setAlpha(0.5f);
			holder.IpAddress.setAlpha(0.5f);
			holder.Status.setAlpha(0.5f);
			holder.OnOffSwitch.setAlpha(0.5f);
		}
		else
		{
			holder.CameraName.setAlpha(1f);
			holder.IpAddress.setAlpha(1f);
			holder.Status.setAlpha(1f);
			holder.OnOffSwitch.setAlpha(1f);
		}
	}

}
