/*
 * Plain mutable holder for one set of viewer settings, which HelperSettingsDB fills from a table
 * row and writes back field by field.
 */
package com.velveza.aisecure.setting;

public class SettingsObj {
    /**
     * The index fields are strings because the table stores them as VARCHAR and passes them
     * through unchanged.
     */
    private String indexindb = "-1";
    private String transcodeIndex = "0";
    private boolean pushNotification = true;
    private boolean keepAspectRatio = false;
    /**
     * A new object starts with screenLocked false, while getDefault and the _screen_locked column
     * default both use true.
     */
    private boolean screenLocked = false;
    private boolean OSDCameraName = false;
    private boolean OSDFrameRate = false;

    public String getIndexindb() {
        return indexindb;
    }

    public void setIndexindb(String indexindb) {
        this.indexindb = indexindb;
    }

    public String getTranscodeIndex() {
        return transcodeIndex;
    }

    public void setTranscodeIndex(String transcodeIndex) {
        this.transcodeIndex = transcodeIndex;
    }

    public boolean isPushNotification() {
        return pushNotification;
    }

    public void setPushNotification(boolean pushNotification) {
        this.pushNotification = pushNotification;
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    public void setScreenLocked(boolean screenLocked) {
        this.screenLocked = screenLocked;
    }

    public boolean isOSDCameraName() {
        return OSDCameraName;
    }

    public void setOSDCameraName(boolean OSDCameraName) {
        this.OSDCameraName = OSDCameraName;
    }

    public boolean isOSDFrameRate() {
        return OSDFrameRate;
    }

    public void setOSDFrameRate(boolean OSDFrameRate) {
        this.OSDFrameRate = OSDFrameRate;
    }

    /**
     * Resets every field in place and returns this, so new SettingsObj().getDefault() yields a
     * defaulted object in one expression.
     */
    public SettingsObj getDefault(){
        setIndexindb("-1");
        setTranscodeIndex("0");
        setPushNotification(true);
        setScreenLocked(true);
        setKeepAspectRatio(false);
        setOSDFrameRate(false);
        setOSDCameraName(false);
        return this;
    }
}
