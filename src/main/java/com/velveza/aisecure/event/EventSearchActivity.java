/*
 * Collects a day and a camera, asks the box for that day's events in the background, and hands the
 * reply to the result screen. onCreate prepares the preferences, the login helper and a progress
 * dialog, then Init wires the date label, the camera label and the search button. doSearch builds
 * valueMap and starts EventSearchResultActivity's task with this activity as its callback.
 * onResult closes the dialog and either shows a network error or stores the reply in the static
 * field and opens the result screen with the same valueMap. While resumed it holds a
 * KeepReviveReceiver, and it closes itself once the preferences carry NVRDefine.SIDTIMEOUT.
 */
package com.velveza.aisecure.event;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.aisecure.NVRDefine;
import com.velveza.aisecure.R;
import com.velveza.aisecure.utils.keeprevive.KeepReviveReceiver;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search form for events: a date and a camera. The search runs eventlist.cgi through
 * EventSearchResultActivity's helpers, keeps the raw reply in largeDataForEventSearch and opens
 * EventSearchResultActivity with the search values in the extra "valuemap".
 */
public class EventSearchActivity extends AppCompatActivity implements EventSearchResultActivity.EventSearchCallback {
    /**
     * Raw eventlist.cgi reply of the last search, read by EventSearchResultActivity.
     */
    public static String largeDataForEventSearch;

    /**
     * Request code of the camera picker; onActivityResult takes a camera name only from a result
     * under this code.
     */
    private static final int REQUEST_CAMERA = 1;

    private SharedPreferences mPref;
    private LoginTool mLoginTool;
    private ProgressDialog mLoading;
    private TextView mDateView;
    private TextView mCameraView;
    private BroadcastReceiver keepreviveReceiver;
    /**
     * Holds the chosen day, starting at today; both the label and the "date" search value are
     * formatted from it, so the two always agree.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    /**
     * One pattern serves the label and the value sent to the server, so changing it changes what
     * the search receives as well.
     */
    private final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Stays "" when no camera list is stored or it cannot be read; doSearch then looks up that
     * empty name.
     */
    private String mCameraName = "";
    /**
     * Kept from doSearch until onResult, so the result screen gets exactly the values this search
     * sent.
     */
    private HashMap<String, String> valueMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_search_form);

        // The same preferences file is read again in onResume for the session timeout flag.
        mPref = getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mLoginTool = new LoginTool(this);
        mLoading = new ProgressDialog(this);
        mLoading.setMessage(getString(R.string.LOADING));
        // Not cancelable, so the form stays blocked until onResult dismisses the dialog.
        mLoading.setCancelable(false);

        Init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void Init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.EVENT_SEARCH);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDateView = (TextView) findViewById(R.id.event_search_date);
        mDateView.setText(sdFormat.format(mCalendar.getTime()));
        mDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(EventSearchActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Months are zero-based in both the picker and Calendar, so
                                // monthOfYear passes straight through, e.g. 2 stands for March.
                                mCalendar.set(year, monthOfYear, dayOfMonth);
                                mDateView.setText(sdFormat.format(mCalendar.getTime()));
                            }
                        },
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH));
                // Days after today cannot be picked.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
            }
        });

        // The first stored camera is picked until the user chooses another.
        try {
            // The default "0" parses as a number, not an object, so a missing list ends in the
            // JSONException below, as does an empty CameraList; the name then stays "".
            mCameraName = new JSONObject(mPref.getString("cameraList", "0"))
                    .getJSONArray("CameraList").getJSONObject(0).getString("CameraName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCameraView = (TextView) findViewById(R.id.event_search_camera);
        mCameraView.setText(mCameraName);
        mCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventSearchActivity.this, CameraListActivity.class);
                Bundle extras = new Bundle();
                // The picker gets the stored list as raw text, or "" when none is stored.
                extras.putString("cameraList", mPref.getString("cameraList", ""));
                extras.putBoolean(Define.FROM_PB, false);
                intent.putExtras(extras);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        });

        findViewById(R.id.event_search_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CameraListAdapter returns the name as a CharSequence under result code 1.
        if (requestCode == REQUEST_CAMERA && resultCode == 1 && data != null) {
            // String.valueOf turns a missing extra into the text "null" rather than a null name.
            mCameraName = String.valueOf(data.getCharSequenceExtra("cameraName"));
            mCameraView.setText(mCameraName);
        }
    }

    /**
     * Sends the date and, when the camera is known, its ID. A camera missing from the stored list
     * searches every camera on that date.
     */
    private void doSearch() {
        // A new map for each search, so a "Cameraid" from an earlier search cannot linger when the
        // camera is not found this time.
        valueMap = new HashMap<>();
        valueMap.put("date", sdFormat.format(mCalendar.getTime()));
        int cameraId = EventSearchResultActivity.findCameraIdFromOutSide(mCameraName, mPref);
        if (cameraId != -1) {
            // The id is sent as text, e.g. 3 becomes "3".
            valueMap.put("Cameraid", String.valueOf(cameraId));
        }
        mLoading.show();
        // Each search runs on a new cached pool; this activity is passed as the first two task
        // arguments, followed by the search values and the login helper.
        new EventSearchResultActivity.getEventListFromOutSideAsyncTask().executeOnExecutor(
                Executors.newCachedThreadPool(), this, this, valueMap, mLoginTool);
    }

    @Override
    public void onResult(String msg) {
        // The dialog is closed on both outcomes, before the reply is looked at.
        if (mLoading.isShowing()) {
            mLoading.dismiss();
        }
        // A null reply is the failure case: a toast, and the result screen is not opened.
        if (msg == null) {
            Toast.makeText(this, R.string.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply is passed through the static field rather than the intent, and has to be set
        // before startActivity so the result screen finds it.
        largeDataForEventSearch = msg;
        Intent intent = new Intent(this, EventSearchResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("valuemap", valueMap);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void RegisterKeepReviveReceiver() {
        // The null check keeps a second onResume from registering a second receiver.
        if (keepreviveReceiver == null) {
            keepreviveReceiver = new KeepReviveReceiver();
            registerReceiver(keepreviveReceiver, new IntentFilter(NVRDefine.KEEPREVIVE));
        }
    }

    private void UnRegisterKeepReviveReceiver() {
        if (keepreviveReceiver != null) {
            // Cleared after unregistering, so the next onResume registers a new one.
            unregisterReceiver(keepreviveReceiver);
            keepreviveReceiver = null;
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
        // finish() does not return early, so the receiver below is still registered and is
        // released again in onPause.
        if (mPref.contains(NVRDefine.SIDTIMEOUT)) {
            finish();
        }
        RegisterKeepReviveReceiver();
    }
}
