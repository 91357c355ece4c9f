/*
 * Draws the settings rows and applies each change. Header ids get a title-only layout. Other rows
 * get a switch image whose click flips one boolean in settingsObj, updates the icon, copies the
 * current transcode index into settingsObj, saves it through UtilSettings and sets
 * NaviDrawerActivity.isServerSettingChanged. The version, transcoding and information rows hide
 * the switch and open an activity instead; transcoding is started for a result with request code
 * 3, and its sub-text turns the stored transcode index into a label.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.setting.SettingsObj;
import com.velveza.aisecure.setting.TranscodingActivity;
import com.velveza.aisecure.setting.UtilSettings;
import com.velveza.aisecure.setting.VersionInfoActivity;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library_fcm.UtilFcm;
import com.velveza.ui.info.InfoList;

public class SettingListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private int[] mSettingList;
    private LoginTool mLoginTool;
    private SettingsObj settingsObj;
    private Server mServerInfo;
    /**
     * The host window on which the screen-lock toggle sets or clears keep-screen-on.
     */
    private Window mActivityWindow;

    SettingListAdapter(Context context, int[] list, Window window) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mSettingList = list;
        this.mLoginTool = new LoginTool(context);
        this.mActivityWindow = window;
        // Server info and settings are read once, when the adapter is built. Only the transcode
        // index, which TranscodingActivity changes, is read again before each save.
        GetServerSetting();
    }

    private void GetServerSetting() {
        // Takes the first entry of the table returned by readTable.
        mServerInfo = mLoginTool.readTable().get(0);
        settingsObj = UtilSettings.getInstance().getSettings(mContext);
    }

    @Override
    public int getCount() {
        return mSettingList.length;
    }

    @Override
    public Object getItem(int position) {
        return mSettingList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int idxTitle = mSettingList[position];
        View rowView;

        // These ids get the header layout; any other id gets a row with a switch.
        if( idxTitle == R.string.header_general ||
                idxTitle == R.string.header_osd ||
                idxTitle == R.string.header_version ||
                idxTitle == R.string.HEADER_ADVANCED ||
                idxTitle == R.string.about) {
            rowView = mInflater.inflate(R.layout.setting_item_header, null);
            TextView mHeader = (TextView) rowView.findViewById(R.id.list_header);
            mHeader.setText(mContext.getString(idxTitle));
        }
        else {
            rowView = mInflater.inflate(R.layout.setting_item, null);

            TextView CaptionText = (TextView) rowView.findViewById(R.id.setting_list_item);
            CaptionText.setText(mContext.getString(idxTitle));
            ImageView mImgToggle = (ImageView) rowView.findViewById(R.id.item_switch);
            SetSwitchIcon(mImgToggle, idxTitle);

            // The version, transcoding and information rows hide this image below, and a GONE view
            // receives no clicks, so only visible switches reach this listener.
            mImgToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean boolContentSet = false;
                    switch(idxTitle) {
                        case R.string.about:
                            break;

                        case R.string.aisecure_version:
                            break;

                        case R.string.camera_name:
                            // Each toggle case stores the negation of the current value and keeps
                            // it in boolContentSet for the icon below.
                            boolContentSet = !settingsObj.isOSDCameraName();
                            settingsObj.setOSDCameraName(boolContentSet);
                            break;

                        case R.string.frame_rate:
                            boolContentSet = !settingsObj.isOSDFrameRate();
                            settingsObj.setOSDFrameRate(boolContentSet);
                            break;

                        case R.string.keep_aspect_ratio:
                            boolContentSet = !settingsObj.isKeepAspectRatio();
                            settingsObj.setKeepAspectRatio(boolContentSet);
                            break;

                        case R.string.push_video:
                            boolContentSet = !settingsObj.isPushNotification();
                            settingsObj.setPushNotification(boolContentSet);
                            // The new push state is also passed to UtilFcm with User.hostId and
                            // User.account.
                            UtilFcm.getInstance(mContext.getPackageName()).togglePushNotification(mContext, User.hostId, User.account, boolContentSet);
                            break;

                        case R.string.screen_locked:
                            boolContentSet = !settingsObj.isScreenLocked();
                            settingsObj.setScreenLocked(boolContentSet);
                            // The flag applies to the hosting window at once, not only after the
                            // settings are saved.
                            if(boolContentSet)
                                mActivityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            else
                                mActivityWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            break;

                        default:
                            break;
                    };

                    ImageView imageView = (ImageView)v;
                    if(boolContentSet) {
                        imageView.setImageResource(R.drawable.switch_on);
                    } else {
                        imageView.setImageResource(R.drawable.switch_off);
                    }

                    // Example: if TranscodingActivity stored index 4 after this adapter was built,
                    // settingsObj still has the old index. Copying the fresh value keeps this save
                    // from overwriting 4.
                    settingsObj.setTranscodeIndex(UtilSettings.getInstance().getSettings(mContext).getTranscodeIndex());
                    UtilSettings.getInstance().saveSettings(mContext , settingsObj);
                    // A static flag that NaviDrawerActivity can read to know settings changed.
                    NaviDrawerActivity.isServerSettingChanged = true;
                }
            });

            if(idxTitle == R.string.aisecure_version) {
                mImgToggle.setVisibility(View.GONE);
                ImageView mArrow = (ImageView) rowView.findViewById(R.id.item_arrow);
                mArrow.setVisibility(View.VISIBLE);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(mContext, VersionInfoActivity.class);
                        mContext.startActivity(mIntent);
                    }
                });
            }
            else if (idxTitle == R.string.TRANSCODING) {
                mImgToggle.setVisibility(View.GONE);
                TextView mSubText = (TextView) rowView.findViewById(R.id.item_sub_text);
                mSubText.setVisibility(View.VISIBLE);

                mContext.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
                // The label is read from saved settings at each getView, so a redraw after
                // TranscodingActivity shows the new choice.
                mSubText.setText(TranscodeIndexToText());

                ImageView mArrow = (ImageView) rowView.findViewById(R.id.item_arrow);
                mArrow.setVisibility(View.VISIBLE);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(mContext, TranscodingActivity.class);
                        ((Activity) mContext).startActivityForResult(mIntent, 3);
                    }
                });
            }
            else if (idxTitle == R.string.INFORMATION) {
                ImageView mArrow = (ImageView) rowView.findViewById(R.id.item_arrow);
                mArrow.setVisibility(View.VISIBLE);
                mImgToggle.setVisibility(View.GONE);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(mContext, InfoList.class);
                        mContext.startActivity(mIntent);
                    }
                });
            }
        }
        return rowView;
    }

    private String TranscodeIndexToText(){
        String mText;
        // The stored index is a string. Example: "4" gives "1080p", while "3" or any other
        // unlisted number gives "720p". Text that isn't a number makes parseInt throw
        // NumberFormatException.
        switch(Integer.parseInt(UtilSettings.getInstance().getSettings(mContext).getTranscodeIndex())){
            case 1:
                mText = mContext.getResources().getString(R.string.ALWAYS_TRANSCODE);
                break;
            case 2:
                mText = "480p";
                break;
            case 4:
                mText = "1080p";
                break;
            case 5:
                mText = "2M";
                break;
            case 6:
                mText = "3M";
                break;
            case 7:
                mText = "5M";
                break;
            case 8:      // Original Quality
                mText = mContext.getResources().getString(R.string.DONT_TRANSCODE);
                break;
            default:
                mText = "720p";
                break;
        }

        return mText;

    }
    /**
     * Ids not handled by the switch keep boolSwitch false and show the off icon.
     */
    private void SetSwitchIcon(ImageView mImgToggle, int idxTitle) {
        boolean boolSwitch = false;
        switch(idxTitle) {
            case R.string.camera_name:
                boolSwitch = settingsObj.isOSDCameraName();
                break;

            case R.string.frame_rate:
                boolSwitch = settingsObj.isOSDFrameRate();
                break;

            case R.string.keep_aspect_ratio:
                boolSwitch = settingsObj.isKeepAspectRatio();
                break;

            case R.string.push_video:
                boolSwitch = settingsObj.isPushNotification();
                break;

            case R.string.screen_locked:
                boolSwitch = settingsObj.isScreenLocked();
                break;
        }

        if(boolSwitch) {
            mImgToggle.setImageResource(R.drawable.switch_on);
        } else {
            mImgToggle.setImageResource(R.drawable.switch_off);
        }
    }
}
