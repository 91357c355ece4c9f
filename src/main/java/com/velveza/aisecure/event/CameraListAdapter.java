/*
 * Renders a list of strings for picking a camera. An entry equal to Define.HEADER becomes a header
 * row, and every other entry becomes a setting_item row with its switch hidden. Tapping a name
 * sets result code 1 with a "cameraName" extra and finishes the host, so the context must be an
 * Activity.
 */
package com.velveza.aisecure.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aisecure.R;
import com.velveza.library.login.Define;

import java.util.ArrayList;

class CameraListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<String> mCamList;

    CameraListAdapter(Context c, ArrayList<String> cameras)
    {
        mContext = c;
        mInflater = LayoutInflater.from(c);
        mCamList = cameras;
    }

    @Override
    public int getCount() {
        return mCamList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCamList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final String name = mCamList.get(position);
        View v ;

        // The comparison ignores case, so a camera whose name matched the header value would
        // render as a header.
        if(name.equalsIgnoreCase(Define.HEADER))
        {
            // convertView is ignored, so every call inflates a fresh row of the layout that fits
            // the entry.
            v = mInflater.inflate(R.layout.camera_item_header, null);
        }
        else
        {
            v = mInflater.inflate(R.layout.setting_item, null);
            ImageView s = (ImageView) v.findViewById(R.id.item_switch);
            s.setVisibility(View.GONE);

            TextView t = (TextView) v.findViewById(R.id.setting_list_item);
            t.setText(name);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read back from the clicked row's text view, not from the
                    // captured variable.
                    TextView t = (TextView) v.findViewById(R.id.setting_list_item);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("cameraName", t.getText());
                    ((Activity) mContext).setResult(1, returnIntent);
                    ((Activity) mContext).finish();
                }
            });
        }
        return v;
    }
}
