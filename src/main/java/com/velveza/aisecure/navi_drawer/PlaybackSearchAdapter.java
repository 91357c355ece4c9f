/*
 * Draws the playback search form and holds its state. Two rows are section headers. The camera row
 * shows the chosen camera and opens CameraListActivity with the list of cameras allowed to play
 * back. The start row shows a time in "yyyy/MM/dd HH:mm" and opens date and time pickers. CamList,
 * mCameraName and mStartDate are filled by the owning fragment through the setters and read back
 * with the getters, and getView derives defaults only when they are empty.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velveza.aisecure.R;
import com.velveza.aisecure.event.CameraListActivity;
import com.velveza.library.login.Define;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;

public class PlaybackSearchAdapter extends BaseAdapter {
    /**
     * One minute in milliseconds.
     */
    private final long ONE_MINUTE_IN_MILLIS=60000;//millisecs
    private Context mContext;
    private LayoutInflater mInflater;
    private int[] mPBSearchList;
    private String CamList;
    /**
     * The time the adapter was created; the default start time is ten minutes before it.
     */
    private long mUTC = 0;
    private String mStartDate;
    /**
     * Empty means no camera is chosen yet; getView then uses the first camera in CamList.
     */
    private String mCameraName = "";

    PlaybackSearchAdapter(Context context, int[] _PBSearchList, String _CamList){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mPBSearchList = _PBSearchList;
        this.CamList = _CamList;
        mUTC = new Date().getTime();

    }

    @Override
    public int getCount() {
        return mPBSearchList.length;
    }

    @Override
    public Object getItem(int position) {
        return mPBSearchList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        TextView mTitle, mContent;
        // The row's string id decides which layout and behaviour it gets.
        int contentID = mPBSearchList[position];

        if( contentID == R.string.HEADER_CAMERA || contentID == R.string.TAB_EVENT_DATE){
            rowView = mInflater.inflate(R.layout.setting_item_header, null);
            TextView mHeader = (TextView) rowView.findViewById(R.id.list_header);
            mHeader.setText(mContext.getString(contentID));
        }
        else
        {
            rowView = mInflater.inflate(R.layout.playback_search_item, null);
            mTitle = (TextView) rowView.findViewById(R.id.pb_search_title);
            mContent = (TextView) rowView.findViewById(R.id.pb_search_content);
            mContent.setVisibility(View.VISIBLE);

            if(contentID == R.string.camera_name) {
                // With CamList "[]", getJSONObject(0) throws, the catch only logs, and the name
                // stays empty. After setCamList and a redraw, the first camera's CameraName fills
                // it. Once filled, a later list doesn't replace it.
                if(mCameraName.equalsIgnoreCase("") && CamList.length() > 0) {
                    try {
                        mCameraName = new JSONArray(CamList).getJSONObject(0).getString("CameraName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mTitle.setText(mCameraName);
                ImageView mArrow = (ImageView) rowView.findViewById(R.id.item_arrow);
                mArrow.setVisibility(View.VISIBLE);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole list string goes to the picker, and its result returns to the
                        // activity under request code 2.
                        Intent mIntent = new Intent(mContext, CameraListActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("CameraListWithPlaybackPrivilege", CamList);
                        extras.putBoolean(Define.FROM_PB, true);
                        mIntent.putExtras(extras);
                        (((Activity)mContext)).startActivityForResult(mIntent, 2);
                    }
                });

            } else if (contentID == R.string.START) {
                // Example: an adapter created at 14:35 shows 14:25 of the same day; one created at
                // 00:05 shows 23:55 of the previous day. setDate(null) brings this default back on
                // the next redraw.
                if(mStartDate == null)
                    mStartDate = sdFormat.format(mUTC - (10 * ONE_MINUTE_IN_MILLIS));

                mTitle.setText(mContext.getString(contentID));
                mContent.setText(mStartDate);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Calendar calendar = new GregorianCalendar();

                        try {
                            // If the stored text doesn't parse, the calendar stays at the current
                            // time.
                            calendar.setTime(sdFormat.parse(mStartDate));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The date dialog is built first but shown after the time dialog, so the
                        // user sees the date dialog first. Both listeners change the same calendar
                        // and rewrite mStartDate.
                        DatePickerDialog dialog = new DatePickerDialog(mContext,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // v is the clicked row, so its text is updated directly
                                        // without notifyDataSetChanged.
                                        TextView startDateText = (TextView) v.findViewById(R.id.pb_search_content);
                                        calendar.set(year, monthOfYear, dayOfMonth);
                                        mStartDate = sdFormat.format(calendar.getTime());
                                        startDateText.setText(mStartDate);
                                    }
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                        // Dates after today can't be chosen.
                        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                        new TimePickerDialog(mContext,
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // The time keeps the date already in the calendar, so
                                        // setting both gives a full start time.
                                        TextView startDateText = (TextView) v.findViewById(R.id.pb_search_content);
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        mStartDate = sdFormat.format(calendar.getTime());
                                        startDateText.setText(mStartDate);
                                    }
                                },
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE), true).show();

                        dialog.show();
                    }
                });

            }
        }

        return rowView;
    }

    /**
     * Takes effect only on the next getView, so the caller must also call notifyDataSetChanged.
     */
    void setCamList(String _CamList) {
        this.CamList = _CamList;
    }

    public void setDate(String date) {
        mStartDate = date;
    }

    public String getDate() {
        return mStartDate;
    }

    public void setCameraName(String cameraName) {
        mCameraName = cameraName;
    }

    public String getCameraName() {
        return mCameraName;
    }

    /**
     * Field initialisers run before the constructor body, so this exists before any getView. The
     * format keeps minutes and drops seconds.
     */
    private SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

}
