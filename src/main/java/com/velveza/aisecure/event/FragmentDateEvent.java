/*
 * Lists event dates as groups of an expandable list and loads each date's events on demand. When
 * the view is created, a count request to eventlist.cgi fetches the dates. Its reply rebuilds
 * mHeaderList, puts an empty list for each date into mDateEventList and installs a new
 * DateEventAdapter. It then loads and expands the first date. Opening another group with no loaded
 * events runs a list request for that date, and only one task of each kind is kept so it can be
 * cancelled. A shared progress dialog and the swipe spinner stay up until the task that ends the
 * load closes them.
 */
package com.velveza.aisecure.event;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velveza.aisecure.R;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDateEvent extends Fragment {
    private ExpandableListView mExpandableDateList;

    private DateEventAdapter mAdapter;
    /**
     * Dates in reply order; a group's position is its index here. mDateEventList maps each date to
     * its events, and an empty list means "not loaded yet".
     */
    private ArrayList<String> mHeaderList = new ArrayList<>();
    private HashMap<String, ArrayList<EventItem>> mDateEventList = new HashMap<>();

    private SwipeRefreshLayout mRefreshLayout;

    private ProgressDialog mLoading;
    /**
     * Only the latest task of each kind is held, so the dialog's Cancel, a refresh and onDestroy
     * can cancel it.
     */
    private GetEventCountAsyncTask getEventCountAsyncTask;
    private GetEventListAsyncTask getEventListAsyncTask;

    private LoginTool mLoginTool;
    private String mSID;
    private SharedPreferences mPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = getActivity().getSharedPreferences("AI_MUSICS_PREF",
                Context.MODE_PRIVATE);
        mSID = User.sid;
        mLoginTool = new LoginTool(getActivity());

        // One dialog shared by both tasks. onCreateView and a group expand show it, and whichever
        // task finishes the load dismisses it.
        mLoading = new ProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView;

        mainView = inflater.inflate(R.layout.fragment_date_event, container,
                false);

        // The dialog is configured after the task starts. This is possible because onPostExecute
        // is posted to the main thread, which is still running this method.
        getEventCountAsyncTask = new GetEventCountAsyncTask();
        getEventCountAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());

        mLoading.setMessage(getActivity().getString(R.string.LOADING));
        // Not cancelable, so only the Cancel button below closes it while loading.
        mLoading.setCancelable(false);
        mLoading.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (getEventCountAsyncTask != null
                                && getEventCountAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                            // A task cancelled this way does not get onPostExecute, so none of its
                            // reply is applied.
                            getEventCountAsyncTask.cancel(true);
                        }

                        if (getEventListAsyncTask != null
                                && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                            getEventListAsyncTask.cancel(true);
                        }
                    }
                });
        mLoading.show();

        mRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.date_refresh_layout);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(
                android.R.color.holo_blue_light));
        mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh discards any count request still running and starts over. The new
                // reply rebuilds the headers and adapter and reloads the first date.
                if (getEventCountAsyncTask != null
                        && getEventCountAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    getEventCountAsyncTask.cancel(true);
                }
                getEventCountAsyncTask = new GetEventCountAsyncTask();
                getEventCountAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
            }
        });

        mExpandableDateList = (ExpandableListView) mainView
                .findViewById(R.id.date_event_list);

        return mainView;
    }

    private class GetEventListAsyncTask extends AsyncTask<String, Integer, String> {
        private String mDate;
        private ArrayList<EventItem> mEventList;

        GetEventListAsyncTask(){
            super();
        }

        @Override
        protected String doInBackground(String ... params) {
            mDate = params[0];
            // The date's list is fetched from the map on the worker thread and filled later on the
            // main thread in onPostExecute.
            mEventList = mDateEventList.get(mDate);

            Map<String, String> valueMap = new HashMap<String, String>();
            valueMap.put("sid", mSID);
            valueMap.put("date", mDate);
            String cgi = "/apps/nvr/common/eventlist.cgi";
            return mLoginTool.cgi_return_msg(getActivity(), cgi, valueMap);
        }

        @Override
        protected void onPostExecute(String msg) {
            // Guards against applying a reply after the task was cancelled.
            if (isCancelled()) return;

            if(msg != null){
                try {
                    JSONObject obj = new JSONObject(msg);
                    if(!obj.has("success")){
                        JSONArray eventArray = obj.getJSONArray("EventList");
                        if(mEventList == null)
                            mEventList = new ArrayList<>();
                        JSONObject eventObj = null;
                        // mEventList is usually the same object stored in the map, so this clears
                        // that group's old rows in place.
                        mEventList.clear();
                        for(int i = 0;i<eventArray.length();i++){
                            eventObj = eventArray.getJSONObject(i);
                            EventItem eventItem = new EventItem();
                            eventItem.setTime(eventObj.getString("StartDate"));
                            eventItem.setCameraName(eventObj.getString("CameraName"));
                            // Any entry without an integer ID throws, and the entries after it are
                            // not read; the entries before it stay and are shown.
                            eventItem.setID(eventObj.getInt("ID"));
                            String type = eventObj.getString("Type");
                            if(type.equalsIgnoreCase("Motion detected"))
                                eventItem.setType(EventItem.EventType.MOTION);
                            else if(type.equalsIgnoreCase("Alarm trigger"))
                                eventItem.setType(EventItem.EventType.ALARM);
                            else if(type.equalsIgnoreCase("Recording failed"))
                                eventItem.setType(EventItem.EventType.RECORDINGFAIL);
                            else
                                eventItem.setType(EventItem.EventType.DISCONNECT);
                            eventItem.setPBLink(eventObj.getString("PushURL"));
                            mEventList.add(eventItem);
                        }
                        // A reply with zero events leaves the date's list empty and sends no
                        // notify. The next expand of that group therefore requests it again. A
                        // list created above for an unknown date is stored only when it holds at
                        // least one event.
                        if(eventObj != null){
                            mDateEventList.put(mDate, mEventList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Notifies so that entries parsed before the failure are shown.
                    mAdapter.notifyDataSetChanged();
                }
            }

            // Runs after any reply, including null or a parse failure, so the dialog and spinner
            // close whatever happened.
            if (mLoading != null &&  mLoading.isShowing()) {
                mLoading.dismiss();
            }
            mRefreshLayout.setRefreshing(false);
        }
    }
    private class GetEventCountAsyncTask extends AsyncTask<Void, Integer, String> {

        GetEventCountAsyncTask() {
            super();
        }

        @Override
        protected String doInBackground(Void... params) {

            Map<String, String> valueMap = new HashMap<String, String>();
            valueMap.put("sid", mSID);
            valueMap.put("action", "dateCount");
            String cgi = "/apps/nvr/common/eventlist.cgi";
            return mLoginTool.cgi_return_msg(getActivity(), cgi, valueMap);
        }

        @Override
        protected void onPostExecute(String msg) {
            if (isCancelled()) return;

            boolean bListLoading = false;
            if(msg != null){
                try {
                    JSONObject obj = new JSONObject(msg);
                    if(!obj.has("success")){
                        // The loop is bounded by TotalEventDate, not by the array length. For
                        // example, a count of 3 with only 2 entries throws at index 2, after which
                        // the adapter is not rebuilt and the dialog is closed below. A smaller
                        // count ignores the extra entries.
                        int dateCount = obj.getInt("TotalEventDate");
                        JSONArray dateList = obj.getJSONArray("EventDateList");
                        mHeaderList.clear();
                        for(int index = 0; index<dateCount;index++) {
                            String date = dateList.getJSONObject(index).getString("Date");
                            mHeaderList.add(date);
                            // Each listed date gets a fresh empty list, dropping events loaded
                            // earlier for it. Dates missing from the new reply keep their map
                            // entries but lose their headers.
                            mDateEventList.put(date, new ArrayList<EventItem>());
                        }
                        // A new adapter is built on every count reply, over the same header list
                        // and map objects.
                        mAdapter = new DateEventAdapter(getActivity(), mHeaderList, mDateEventList);
                        mAdapter.setExpandableListViewListener(new DateEventAdapter.OnExpandableListListener() {

                            @Override
                            public void ExpandFromListView(String date, int groupPosition) {
                                if (mExpandableDateList.isGroupExpanded(groupPosition)) {
                                    if(mDateEventList.get(mHeaderList.get(groupPosition)).size() == 0){
                                        mLoading.show();
                                        if (getEventListAsyncTask != null
                                                && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                                            getEventListAsyncTask.cancel(true);
                                        }
                                        getEventListAsyncTask = new GetEventListAsyncTask();
                                        // Cancelling the previous list task first means an older
                                        // reply cannot overwrite rows or close the dialog for this
                                        // one.
                                        getEventListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), date);
                                    }
                                }
                            }

                            @Override
                            public void ExpandFromArrow(String date, int groupPosition) {
                                if (mExpandableDateList.isGroupExpanded(groupPosition)) {
                                    mExpandableDateList.collapseGroup(groupPosition);
                                } else {
                                    mExpandableDateList.expandGroup(groupPosition);
                                }
                            }
                        });
                        mExpandableDateList.setAdapter(mAdapter);
                        // The first date is loaded and expanded automatically. Setting
                        // bListLoading hands the job of closing the dialog and spinner to that
                        // list task.
                        if(mHeaderList.size() != 0) {
                            if (getEventListAsyncTask != null
                                    && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                                getEventListAsyncTask.cancel(true);
                            }
                            getEventListAsyncTask = new GetEventListAsyncTask();
                            getEventListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), mHeaderList.get(0));
                            mExpandableDateList.expandGroup(0);
                            bListLoading = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Without a list task (no dates, an error reply or a parse failure) nothing else
            // closes the dialog and spinner.
            if (!bListLoading) {
                if (mLoading != null &&  mLoading.isShowing()) {
                    mLoading.dismiss();
                }
                mRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels unfinished requests so that their replies are not applied after the fragment is
        // destroyed.
        if (getEventCountAsyncTask != null
                && getEventCountAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            getEventCountAsyncTask.cancel(true);
        }
        if (getEventListAsyncTask != null
                && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            getEventListAsyncTask.cancel(true);
        }
    }

}
