/*
 * Shows the push-notification event history in a paged list with pull-to-refresh. Each load runs a
 * GetEventListAsyncTask that sends the session id and paging fields to the event list CGI, parses
 * the JSON reply into EventItem objects and appends them to mEventList, which PushEventAdapter
 * renders directly. Paging state lives in iStartEventID: zero means start over and clear the list,
 * otherwise it holds the ID of the last event parsed, so the next request continues from there.
 * Creating the view, a refresh and a scroll near the end each start a new task, and the refresh
 * and scroll paths cancel any running one first.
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class FragmentPushEvent extends Fragment {
    /**
     * Page size, sent as the "end" parameter of each request.
     */
    private static final int nEventPerLoading = 50;
    /**
     * Copied from User.sid once in onCreate; every request made during this fragment's life uses
     * this value.
     */
    private String mSID;
    private LoginTool mLoginTool;
    private ProgressDialog mLoading;
    private PushEventAdapter mAdapter;
    private SharedPreferences mPref;
    /**
     * Shared with PushEventAdapter by reference, so adding or clearing items here changes what the
     * list shows once notifyDataSetChanged is called.
     */
    ArrayList<EventItem> mEventList = new ArrayList<>();
    /**
     * Paging cursor: 0 makes onPreExecute clear the list; after a load it holds the last parsed
     * event's ID.
     */
    private int iStartEventID = 0;
    private SwipeRefreshLayout mRefreshLayout;
    private GetEventListAsyncTask getEventListAsyncTask;
    /**
     * Set when a scroll starts a load and cleared in onPostExecute, so further onScroll calls
     * start no more loads meanwhile.
     */
    private boolean bLoadMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = getActivity().getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mSID = User.sid;
        mLoginTool = new LoginTool(getActivity());
        // Only created here; the dialog is configured and shown in onCreateView, after the first
        // load task has started.
        mLoading = new ProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_push_event, container, false);
        RelativeLayout headerView = (RelativeLayout) rootView.findViewById(R.id.list_view_header);
        TextView tv = (TextView) headerView.findViewById(R.id.list_header);
        tv.setText(R.string.PUSH_NOTIFICATION);
        mRefreshLayout = rootView.findViewById(R.id.push_refresh_layout);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_light));
        mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the cursor makes the new task clear the list and fetch from the first
                // page.
                iStartEventID = 0;
                if (getEventListAsyncTask != null && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    getEventListAsyncTask.cancel(true);
                }
                getEventListAsyncTask = new GetEventListAsyncTask();
                getEventListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
            }
        });
        ListView lv = (ListView) rootView.findViewById(R.id.push_event_list);
        mAdapter = new PushEventAdapter(getActivity(), mEventList);
        lv.setAdapter(mAdapter);
        lv.setOnScrollListener(new onScrollListener());
        // Starts the first load as soon as the view exists; the dialog below stays up until
        // onPostExecute dismisses it.
        getEventListAsyncTask = new GetEventListAsyncTask();
        getEventListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());

        mLoading.setMessage(getActivity().getString(R.string.LOADING));
        // Back press does not close the dialog; its Cancel button stops the running task.
        mLoading.setCancelable(false);
        mLoading.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getEventListAsyncTask != null && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    getEventListAsyncTask.cancel(true);
                }
            }
        });
        mLoading.show();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a task still in flight, so onPostExecute returns early instead of applying its
        // result after the fragment is destroyed.
        if (getEventListAsyncTask != null && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            getEventListAsyncTask.cancel(true);
        }
    }

    private class onScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Load the next page when the list is scrolled close to its end
            if (!bLoadMore && totalItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
                bLoadMore = true;
                if (getEventListAsyncTask != null && getEventListAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    getEventListAsyncTask.cancel(true);
                }
                getEventListAsyncTask = new GetEventListAsyncTask();
                getEventListAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
            }
        }

    }

    private class GetEventListAsyncTask extends AsyncTask<Void, Integer, String> {
        GetEventListAsyncTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only a fresh load (first page or refresh) empties the list; a load-more keeps the
            // existing rows and appends to them.
            if (iStartEventID == 0) {
                mEventList.clear();
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> ParamMap = new HashMap<>();
            ParamMap.put("sid", mSID);
            ParamMap.put("pushMode", "1");
            // The server continues after this ID; 0 asks for events from the start.
            ParamMap.put("startEventID", Integer.toString(iStartEventID));
            ParamMap.put("end", Integer.toString(nEventPerLoading));
            // Runs on a background thread and returns the raw response text; a null result is
            // skipped in onPostExecute.
            return mLoginTool.cgi_return_msg(getActivity(), "/apps/nvr/common/eventlist.cgi", ParamMap);
        }

        @Override
        protected void onPostExecute(String s) {
            // A task cancelled in favour of a newer one leaves the list, dialog and flags to that
            // newer task.
            if (isCancelled()) {
                return;
            }
            if (s != null) {
                // Row count before parsing, compared in the catch block to tell whether anything
                // was added.
                int nRows = mEventList.size();
                try {
                    JSONObject jObj = new JSONObject(s);
                    // A reply containing a "success" key is not read as an event list and adds
                    // nothing.
                    if (!jObj.has("success")) {
                        JSONArray jArray = jObj.getJSONArray("EventList");
                        JSONObject itemObj = null;
                        for (int i = 0; i < jArray.length(); i++) {
                            itemObj = jArray.getJSONObject(i);
                            EventItem item = new EventItem();
                            item.setTime(itemObj.getString("StartDate"));
                            item.setCameraName(itemObj.getString("CameraName"));

                            String eventType = itemObj.getString("Type");
                            // Type strings are matched without regard to case; any text other than
                            // these three becomes DISCONNECT.
                            if (eventType.equalsIgnoreCase("Motion detected")) {
                                item.setType(EventItem.EventType.MOTION);
                            } else if (eventType.equalsIgnoreCase("Alarm trigger")) {
                                item.setType(EventItem.EventType.ALARM);
                            } else if (eventType.equalsIgnoreCase("Recording failed")) {
                                item.setType(EventItem.EventType.RECORDINGFAIL);
                            } else {
                                item.setType(EventItem.EventType.DISCONNECT);
                            }
                            item.setPBLink(itemObj.getString("PushURL"));
                            // The next page starts after the last event added
                            iStartEventID = itemObj.getInt("ID");
                            mEventList.add(item);
                        }
                        // itemObj stays null when EventList is empty, so the adapter is notified
                        // only if at least one row was added.
                        if (itemObj != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    // If parsing fails partway, items added before the error stay in mEventList,
                    // and iStartEventID already points after the last of them.
                    e.printStackTrace();
                    if (mEventList.size() != nRows) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            // The dialog, the refresh spinner and bLoadMore are reset after every non-cancelled
            // result, including null or unparsable ones, so paging can trigger again.
            if (mLoading != null && mLoading.isShowing()) {
                mLoading.dismiss();
            }
            mRefreshLayout.setRefreshing(false);
            bLoadMore = false;
        }
    }
}
