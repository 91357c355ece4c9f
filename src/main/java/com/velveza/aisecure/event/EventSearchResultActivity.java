/*
 * Shows a list of events from a search. The first results are parsed from a reply string that
 * EventSearchActivity already holds, and a swipe refresh sends the same parameters to
 * eventlist.cgi again. showSearchResult turns the JSON reply into EventItem rows. It appends them
 * to mEventList, which the PushEventAdapter displays, so the refresh task empties that list first.
 * A broadcast receiver is registered in onResume and removed in onPause. Static helpers let other
 * screens look up a camera ID and run the same event query through a callback.
 */
package com.velveza.aisecure.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velveza.aisecure.R;
import com.velveza.aisecure.utils.keeprevive.KeepReviveReceiver;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSearchResultActivity extends AppCompatActivity {
    private Context context;
    private BroadcastReceiver keepreviveReceiver;
    private LoginTool mLoginTool;
    private SharedPreferences mPref;
    private String mSID;
    /**
     * Request parameters received through the "valuemap" extra. Its "date" entry titles the list
     * header, and the whole map is sent again as the eventlist.cgi parameters on each refresh.
     */
    private Map<String, String> valueMap;
    private PushEventAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private GetEventListAsyncTask getEventListAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_search_result);

        context = this;
        mPref = getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mSID = User.sid;
        mLoginTool = new LoginTool(context);

        // Without extras, InitUI never runs, so no adapter or refresh listener exists and the
        // screen stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            valueMap = (Map<String, String>) bundle.getSerializable("valuemap");
            InitUI();
            // The first page is not fetched here: it is parsed from the static reply string
            // EventSearchActivity kept. Only a swipe refresh contacts the server.
            showSearchResult(EventSearchActivity.largeDataForEventSearch);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button is enabled in InitUI and closes this screen. The item is still
        // passed to super.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void InitUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_playback);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.list_view_header);
        TextView headerView = (TextView) header.findViewById(R.id.list_header);
        // The caller must supply a map under "valuemap"; if it is absent, valueMap is null and
        // this line throws.
        headerView.setText(valueMap.get("date"));
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_result_refresh_layout);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(
                android.R.color.holo_blue_light));
        mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Each pull starts a new task. Its onPreExecute empties the list before the
                // request, and its onPostExecute stops the spinner.
                new GetEventListAsyncTask().executeOnExecutor(
                        Executors.newCachedThreadPool());
            }
        });
        ListView listView = (ListView) findViewById(R.id.search_result_list);
        // The adapter wraps mEventList itself. Rows change only by editing that list and then
        // calling notifyDataSetChanged.
        listView.setAdapter(mAdapter = new PushEventAdapter(context, mEventList));
    }

    /**
     * Matches the camera name case-insensitively, so "Front Door" matches "front door", against
     * the JSON cached under "cameraList". It returns -1 when nothing matches or parsing fails. A
     * missing preference yields the default "0", which is not a JSON object, so the constructor
     * throws and -1 comes back.
     */
    private int FindCameraID(String cameraName){
        String jsonData = mPref.getString("cameraList", "0");

        try{
            JSONObject obj = new JSONObject(jsonData);
            JSONArray cameraList = obj.getJSONArray("CameraList");
            for(int index = 0; index< cameraList.length();index++){
                JSONObject cameraItem = cameraList.getJSONObject(index);
                if(cameraName.equalsIgnoreCase(cameraItem.getString("CameraName")))
                    return cameraItem.getInt("ID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Receives the raw reply string from getEventListFromOutSideAsyncTask, which may be null.
     */
    public interface EventSearchCallback{
        void onResult(String msg);
    }

    /**
     * Backing list for the adapter. showSearchResult appends to it, and the refresh task's
     * onPreExecute clears it.
     */
    ArrayList<EventItem> mEventList = new ArrayList<>();

    private void RegisterKeepReviveReceiver(){
        // The null check stops a second registration. UnRegisterKeepReviveReceiver resets the
        // field to null, so the next onResume registers again.
        if(keepreviveReceiver == null) {
            keepreviveReceiver = new KeepReviveReceiver();
            IntentFilter filter = new IntentFilter("KeepRevive");
            registerReceiver(keepreviveReceiver, filter);
        }
    }

    private void UnRegisterKeepReviveReceiver(){
        if(keepreviveReceiver != null) {
            unregisterReceiver(keepreviveReceiver);
            keepreviveReceiver = null;
        }
    }

    /**
     * Appends parsed events without clearing the list first. A reply that contains a "success" key
     * is treated as carrying no events and leaves the list unchanged.
     */
    private void showSearchResult(String msg){
        try {
            JSONObject obj = new JSONObject(msg);
            if(!obj.has("success")){
                JSONArray eventArray = obj.getJSONArray("EventList");
                JSONObject eventObj = null;
                for(int i = 0;i<eventArray.length();i++){
                    eventObj = eventArray.getJSONObject(i);
                    EventItem eventItem = new EventItem();
                    eventItem.setTime(eventObj.getString("StartDate"));
                    eventItem.setCameraName(eventObj.getString("CameraName"));
                    String type = eventObj.getString("Type");
                    // The comparison ignores case, so "motion DETECTED" becomes MOTION. Any
                    // unrecognised text, for example "Video loss", falls through to DISCONNECT.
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
                // Notifies only when at least one entry was parsed. A JSONException part-way keeps
                // the items already appended and notifies in the catch.
                if(eventObj != null){
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Notifies so that rows appended before the failing entry are shown.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class GetEventListAsyncTask extends AsyncTask<Void, Integer, String> {
        GetEventListAsyncTask(){
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears before the request, because showSearchResult appends. Without this step,
            // every refresh would add duplicate rows.
            mEventList.clear();
            mAdapter.notifyDataSetChanged();

        }

        @Override
        protected String doInBackground(Void ... params) {
            String cgi = "/apps/nvr/common/eventlist.cgi";
            // Sends the same parameter map the search screen passed in, unchanged.
            return mLoginTool.cgi_return_msg(EventSearchResultActivity.this, cgi,
                    valueMap);
        }

        @Override
        protected void onPostExecute(String msg) {
            // A null reply leaves the list empty after onPreExecute cleared it. The spinner is
            // still stopped below.
            if(msg != null){
                showSearchResult(msg);
            }
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnRegisterKeepReviveReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not end this method, so the receiver is still registered here and is
        // removed again in onPause.
        if(mPref.contains("SidTimeout")) {
            finish();
        }
        RegisterKeepReviveReceiver();
    }

    /**
     * Static copy of FindCameraID for callers without this activity. It performs the same
     * case-insensitive lookup against the preferences passed in and returns -1 on no match or a
     * parse failure.
     */
    public static int findCameraIdFromOutSide(String cameraName, SharedPreferences preferences){
        String jsonData = preferences.getString("cameraList", "0");

        try{
            JSONObject obj = new JSONObject(jsonData);
            JSONArray cameraList = obj.getJSONArray("CameraList");
            for(int index = 0; index< cameraList.length();index++){
                JSONObject cameraItem = cameraList.getJSONObject(index);
                if(cameraName.equalsIgnoreCase(cameraItem.getString("CameraName")))
                    return cameraItem.getInt("ID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Callers must pass, in this order, an EventSearchCallback, a Context, a Map<String,String> of
     * query parameters and a LoginTool. Any other order fails the casts in doInBackground.
     */
    public static class getEventListFromOutSideAsyncTask extends AsyncTask<Object, Void, String> {
        EventSearchCallback eventSearchCallback;
        public getEventListFromOutSideAsyncTask(){
            super();
        }

        @Override
        protected String doInBackground(Object ... params) {
            eventSearchCallback = (EventSearchCallback)params[0];
            Context context = (Context)params[1];
            Map<String,String> valueMap= (Map<String, String>)params[2];
            LoginTool mLoginTool = (LoginTool)params[3];

            SharedPreferences mPref = context.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
            String mSID = mPref.getString("sid","0");
            // Writes into the caller's own map and replaces any "sid" it already held. A missing
            // "sid" preference sends "0".
            valueMap.put("sid",mSID);
            String cgi = "/apps/nvr/common/eventlist.cgi";
            return mLoginTool.cgi_return_msg(context, cgi,
                    valueMap);
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Runs on the main thread and passes the reply through unchanged, null included, so
            // the callback must handle null.
            eventSearchCallback.onResult(msg);

        }
    }

}
