/*
 * Backs a list of transcoding choices in which an entry equal to Define.HEADER becomes a section
 * header and every other entry becomes a tappable row. Tapping a row stores its list position as
 * the transcode index, both in the settings database through UtilSettings and in shared
 * preferences. It then flags NaviDrawerActivity that server settings changed and closes the
 * hosting Activity with result code 1.
 */
package com.velveza.aisecure.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;

class ResolutionAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private LoginTool mLoginTool;
    private Server mServerInfo;
    private String[] mResolutionList;
    private Context mContext;

    ResolutionAdapter(Context context, String[] resolutionList){
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mResolutionList = resolutionList;

        this.mLoginTool = new LoginTool(mContext);
        // Reads the first stored server entry when the adapter is built.
        this.mServerInfo = mLoginTool.readTable().get(0);
    }

    @Override
    public int getCount() {
        return mResolutionList.length;
    }

    @Override
    public Object getItem(int position) {
        return mResolutionList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, so a header layout is
        // never reused for an item row or the reverse.
        String listItem = mResolutionList[position];
        View rowView ;
        if(listItem.equalsIgnoreCase(Define.HEADER)){
            rowView = mInflater.inflate(R.layout.setting_item_header,null);
            TextView text = (TextView)rowView.findViewById(R.id.list_header);
            text.setText(mContext.getString(R.string.HEADER_TRANSCODING));
        }else {
            rowView = mInflater.inflate(R.layout.setting_item,null);
            ImageView image = (ImageView)rowView.findViewById(R.id.item_switch);
            image.setVisibility(View.GONE);
            TextView text = (TextView)rowView.findViewById(R.id.setting_list_item);
            text.setText(listItem);

            // mContext must be an Activity, because the click handler casts it to set the result
            // and finish.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsObj o = UtilSettings.getInstance().getSettings(mContext);
                    // The saved value is the absolute position with the header counted. With the
                    // list built in TranscodingActivity, the first choice after the header stores
                    // "1" and "480p" stores "2".
                    o.setTranscodeIndex(String.valueOf(position));
                    UtilSettings.getInstance().saveSettings(mContext, o);

                    NaviDrawerActivity.isServerSettingChanged = true;
                    SharedPreferences prefs = mContext.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(Define.TRANSCODING_INDEX, String.valueOf(position));
                    // commit writes synchronously, so the preference is stored before the Activity
                    // finishes.
                    editor.commit();
                    Intent returnIntent = new Intent();
                    ((Activity) mContext).setResult(1, returnIntent);
                    ((Activity) mContext).finish();
                }
            });
        }

        return rowView;
    }
}
