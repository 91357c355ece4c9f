package com.velveza.aisecure.navi_drawer;

/**
 * Row model for the navigation drawer. An icon of 0 marks the server-list header row.
 */
public class NaviDrawerItem {

    private int    mIconR;
    private String mTitle   = "";
    private String mSubText = "";

    public int getIconR() {
        return mIconR;
    }

    public void setIconR(int iconR) {
        this.mIconR = iconR;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSubText() {
        return mSubText;
    }

    public void setSubText(String subText) {
        this.mSubText = subText;
    }
}
