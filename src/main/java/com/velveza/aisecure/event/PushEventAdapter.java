/*
 * Renders the EventItem list shared with FragmentPushEvent, one row per event, and opens
 * PlaybackPlayActivity when a row with a playback link is tapped. getView picks the header layout
 * or the event row layout by item type. Event rows cache their child views in an
 * EventItemHolder.ItemHolder stored as the view tag, and because rows are recycled, the icon,
 * texts, arrow and click listener are set again on every call.
 */
package com.velveza.aisecure.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aisecure.R;
import com.velveza.aisecure.playback.PlaybackPlayActivity;
import com.velveza.library.login.Define;

import java.util.ArrayList;

class PushEventAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The same list object the fragment fills; this adapter never copies it, so getCount reflects
     * the fragment's current contents.
     */
    private ArrayList<EventItem> mEventList;

    PushEventAdapter(Context context, ArrayList<EventItem> pEventList) {
        mContext = context;
        mEventList = pEventList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mEventList.size();
    }

    @Override
    public Object getItem(int position) {
        return mEventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventItemHolder.ItemHolder holder;
        final EventItem item = mEventList.get(position);
        if (item.getType() == EventItem.EventType.HEADER) {
            // Header rows are inflated anew on every call and get no tag, which is why the event
            // branch below checks for a missing tag.
            convertView = mInflater.inflate(R.layout.event_item_header, parent, false);
            TextView headerTv = convertView.findViewById(R.id.list_header);
            headerTv.setText(item.getHeaderTitle());
        } else {
            // Views are looked up once per inflated row and cached in the tag. Recycled rows reuse
            // the holder, except a recycled header row, which has none.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.event_item, parent, false);
                holder = new EventItemHolder.ItemHolder();
                holder.CameraName = (TextView) convertView.findViewById(R.id.item_camera_name);
                holder.ImgEventType = (ImageView) convertView.findViewById(R.id.img_event_type);
                holder.Time = (TextView) convertView.findViewById(R.id.item_time);
                holder.ImgArrow = (ImageView) convertView.findViewById(R.id.item_arrow);
                convertView.setTag(holder);
            } else {
                holder = (EventItemHolder.ItemHolder) convertView.getTag();
            }

            // Picks the icon for the four event types the fragment assigns; HEADER items never
            // reach this switch.
            switch (item.getType()) {
                case MOTION:
                    holder.ImgEventType.setImageResource(R.drawable.event_motion_cap);
                    break;
                case ALARM:
                    holder.ImgEventType.setImageResource(R.drawable.event_alarm);
                    break;
                case DISCONNECT:
                    holder.ImgEventType.setImageResource(R.drawable.event_disconnect);
                    break;
                case RECORDINGFAIL:
                    holder.ImgEventType.setImageResource(R.drawable.event_recordingfail);
                    break;
            }

            holder.Time.setText(item.getTime());
            holder.CameraName.setText(item.getCameraName());
            // The listener and arrow are cleared first because a recycled row still carries the
            // previous item's listener and visibility.
            convertView.setOnClickListener(null);
            holder.ImgArrow.setVisibility(View.GONE);
            // Only events with a playback link open the player
            if (!item.getPBLink().equalsIgnoreCase("")) {
                holder.ImgArrow.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The player receives the link as the file name, plus the camera name,
                        // list index 0 and the from-event flag.
                        Intent i = new Intent(mContext, PlaybackPlayActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(Define.PB_FILE_NAME, item.getPBLink());
                        bundle.putString("cameraName", item.getCameraName());
                        bundle.putInt(Define.PB_LIST_INDEX, 0);
                        bundle.putBoolean(Define.FROM_EVENT, true);
                        i.putExtras(bundle);
                        mContext.startActivity(i);
                    }
                });

            }

        }
        return convertView;
    }
}
