/*
 * Feeds an expandable list whose groups are date header strings and whose children are EventItems
 * found by that header in a map. Every header in the list must have an entry in the map, because
 * child lookups dereference the map result directly. Events with a non-empty playback link show an
 * arrow, and tapping them opens PlaybackPlayActivity. The listener is told of an expansion in two
 * ways: ExpandFromListView after the view expands a group, and ExpandFromArrow when the header's
 * indicator is tapped.
 */
package com.velveza.aisecure.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveza.aisecure.R;
import com.velveza.aisecure.playback.PlaybackPlayActivity;
import com.velveza.library.login.Define;

import java.util.ArrayList;
import java.util.HashMap;

class DateEventAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private ArrayList<String> mDateHeaderList;
	/**
	 * The map is keyed by the same strings held in mDateHeaderList.
	 */
	private HashMap<String, ArrayList<EventItem>> mDateEventList;
	private OnExpandableListListener mExpandableListListener;
	private Context mContext;

	DateEventAdapter(Context c, ArrayList<String> headerlist, HashMap<String, ArrayList<EventItem>> eventlist)
	{
		this.mContext = c;
		mDateHeaderList = headerlist;
		mDateEventList = eventlist;
		mInflater = LayoutInflater.from(c);
	}

	static interface OnExpandableListListener
	{
		void ExpandFromListView(String date, int groupPosition);
		void ExpandFromArrow(String date, int groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// The list view calls this once a group has expanded, after which the listener, if set,
		// gets the header text and position.
		super.onGroupExpanded(groupPosition);

		String date = mDateHeaderList.get(groupPosition);
		if(mExpandableListListener!=null)
			mExpandableListListener.ExpandFromListView(date, groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mDateEventList.get(mDateHeaderList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		EventItemHolder.ItemHolder holder;
		final EventItem item = mDateEventList.get(mDateHeaderList.get(groupPosition)).get(childPosition);

		if (convertView == null){
			convertView = mInflater.inflate(R.layout.event_item,  parent, false);
			holder = new EventItemHolder.ItemHolder();
			holder.CameraName = (TextView) convertView.findViewById(R.id.item_camera_name);
			holder.ImgEventType = (ImageView) convertView.findViewById(R.id.img_event_type);
			holder.Time = (TextView) convertView.findViewById(R.id.item_time);
			holder.ImgArrow = (ImageView) convertView.findViewById(R.id.item_arrow);

			convertView.setTag(holder);
		}
		else{
			holder = (EventItemHolder.ItemHolder) convertView.getTag();
		}

		// Types other than the four listed leave the icon unchanged.
		switch(item.getType()) {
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
		default:
			break;
		}
		
		holder.Time.setText(item.getTime());
		holder.CameraName.setText(item.getCameraName());
		// The listener and arrow are reset first because rows are recycled; only events with a
		// playback link get them back.
		convertView.setOnClickListener(null);
		holder.ImgArrow.setVisibility(View.GONE);
		// getPBLink must not be null, and an empty string means the event has no playback.
		if(!item.getPBLink().equalsIgnoreCase(""))
		{
			holder.ImgArrow.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(mContext, PlaybackPlayActivity.class);
					Bundle b = new Bundle();
					// Playback receives the link as the file name, the camera name, list index 0
					// and the from-event flag.
					b.putString(Define.PB_FILE_NAME, item.getPBLink());
					b.putString("cameraName", item.getCameraName());
					b.putInt(Define.PB_LIST_INDEX, 0);
					b.putBoolean(Define.FROM_EVENT, true);
					mIntent.putExtras(b);
					mContext.startActivity(mIntent);
				}
			});
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mDateEventList.get(mDateHeaderList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mDateHeaderList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mDateHeaderList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		final String header = mDateHeaderList.get(groupPosition);
		DateItemHolder holder;

		if (convertView == null){
			convertView = mInflater.inflate(R.layout.event_item_header,  parent, false);
			holder = new DateItemHolder();
			holder.Title = (TextView) convertView.findViewById(R.id.list_header);
			holder.ImgIndicator = (ImageView) convertView.findViewById(R.id.list_header_indicator);
			convertView.setTag(holder);
		}
		else{
			holder = (DateItemHolder) convertView.getTag();
		}

		holder.Title.setText(header);

		holder.ImgIndicator.setVisibility(View.VISIBLE);
		// The click listener is rebound on each bind so that it carries this group's header and
		// position. It only notifies the listener; the expansion itself is left to the listener.
		holder.ImgIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mExpandableListListener!=null) {
					mExpandableListListener.ExpandFromArrow(header, groupPosition);
				}
			}
		});
		// The arrow points up for an expanded group and down for a collapsed one.
		holder.ImgIndicator.setImageResource(isExpanded ? R.drawable.group_icon_up : R.drawable.group_icon_down);
		
		return convertView;
	}

	private static class DateItemHolder {
		TextView Title;
		ImageView ImgIndicator;
	}

	void setExpandableListViewListener(OnExpandableListListener onExpandableListListener)
	{
		mExpandableListListener = onExpandableListListener;
	}

	@Override
	public boolean hasStableIds() {
		// IDs are positions, which change when the data changes, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable. Taps are handled by the listener set on the row view in
		// getChildView.
		return false;
	}

}
