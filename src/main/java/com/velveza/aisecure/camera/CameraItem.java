/*
 * Holds the display and state data for one camera row in the on/off list. It carries the name, IP
 * address, enabled and status text, a snapshot bitmap and the camera ID, plus loading flags shared
 * with the adapter. Name, IP and status start as empty strings, but the enabled text and ID start
 * as null, so setEnabled must be called before the item is bound.
 */
package com.velveza.aisecure.camera;

import android.graphics.Bitmap;

public class CameraItem {

	private String 		mCameraName 	= "";
	private String 		mIp_address 	= "";
	private String 		mEnabled;
	private String 		mStatus 		= "";
	private Bitmap		mImageBitmap	= null;
	private String 		mCameraID;
	/**
	 * The adapter sets this together with bChangeStatus. A failed reply clears only this flag, and
	 * the next bind treats that as the end of loading.
	 */
	private boolean		bLoading 		= false;
	/**
	 * Reset to zero whenever the adapter starts or stops loading on this item.
	 */
	private int			LoadingCount;
	private boolean		bChangeStatus;

	public String getCameraName() {
		return mCameraName;
	}
	public void setCameraName(String mCameraName) {
		this.mCameraName = mCameraName;
	}
	public String getIpAddress(){
		return mIp_address;
	}
	public void setIpAdress(String mIp_address){
		this.mIp_address = mIp_address;
	}
	public String getEnabled() {
		return mEnabled;
	}
	public void setEnabled(String mEnabled){
		this.mEnabled = mEnabled;
	}
	public String getStatus(){
		return mStatus;
	}
	public void setStatus(String mStatus){
		this.mStatus = mStatus;
	}
	public Bitmap getImageBitmap() {
		return mImageBitmap;
	}
	public void setImageBitmap(Bitmap mImageBitmap){
		this.mImageBitmap = mImageBitmap;
	}
	public String getCameraID() {
		return mCameraID;
	}
	public void setCameraID(String mCameraID){
		this.mCameraID = mCameraID;
	}
	public void setbLoading(boolean _bLoading){
		bLoading = _bLoading;
	}
	public boolean getbLoading(){
		return bLoading;
	}
	public int getLoadingCount() { return LoadingCount; }
	public void setLoadingCount(int loadingCount) {LoadingCount = loadingCount; }

	public boolean getbChangeStatus() { return bChangeStatus; }
	public void setbChangeStatus(boolean changeStatus) {bChangeStatus = changeStatus; }
}
