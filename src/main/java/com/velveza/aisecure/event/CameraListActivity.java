/*
 * Shows a list of camera names for the user to pick from. It reads a JSON string from the intent
 * extras and fills a list that starts with a Define.HEADER entry, followed by each element's
 * "CameraName". When opened from playback, the string is a bare JSON array; otherwise it is an
 * object whose "CameraList" holds the array. CameraListAdapter renders the list and returns the
 * chosen name. While resumed, the activity registers a KeepReviveReceiver, and it finishes if a
 * "SidTimeout" preference is present.
 */
package com.velveza.aisecure.event;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.aisecure.R;
import com.velveza.aisecure.utils.keeprevive.KeepReviveReceiver;
import com.velveza.library.login.Define;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraListActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private CameraListAdapter mAdapter;
    /**
     * This list is shared by reference with the adapter, so BuildCameraList appends to it and then
     * notifies the adapter.
     */
    private ArrayList<String> mCamList = new ArrayList<String>();
    private boolean bFromPlayBack;

    private BroadcastReceiver keepreviveReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_search);

        // The activity must be started with extras, since getBoolean is called on the bundle
        // directly.
        Bundle b = getIntent().getExtras();
        bFromPlayBack = b.getBoolean(Define.FROM_PB, false);
        // The extra key depends on the playback flag, and that flag also decides whether the
        // string is parsed as an array or as an object.
        String cameraList = b.getString(bFromPlayBack ? "CameraListWithPlaybackPrivilege" : "cameraList");

        // Init must run first because BuildCameraList calls notifyDataSetChanged on the adapter
        // that Init creates.
        Init();
        BuildCameraList(cameraList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation simply closes the activity without setting a result.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void Init()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.CAMERA_SELECT);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ListView cam_list = (ListView) findViewById(R.id.event_search_list);
        mAdapter = new CameraListAdapter(this, mCamList);
        cam_list.setAdapter(mAdapter);
    }

    private void BuildCameraList(String cameraList)
    {
        String json_key = "CameraList";
        JSONObject j;
        JSONArray json ;

        // The header is added before parsing, so position 0 is always the header. Example: an
        // array with cameras A and B gives [HEADER, A, B].
        mCamList.add(Define.HEADER);

        try
        {
            if (bFromPlayBack)
            {
                json = new JSONArray(cameraList);
            }
            else
            {
                j = new JSONObject(cameraList);
                json = j.getJSONArray(json_key);
            }

            for(int i=0; i < json.length(); i++)
            {
                JSONObject data = json.getJSONObject(i);
                String name = data.getString("CameraName");
                mCamList.add(name);
            }
            mAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void RegisterKeepReviveReceiver()
    {
        // The null check prevents a second registration if onResume runs twice without onPause in
        // between.
        if (keepreviveReceiver == null)
        {
            keepreviveReceiver = new KeepReviveReceiver();
            IntentFilter keeprev_filter = new IntentFilter("KeepRevive");
            registerReceiver(keepreviveReceiver, keeprev_filter);
        }
    }

    private void UnRegisterKeepReviveReceiver()
    {
        if(keepreviveReceiver !=null)
        {
            unregisterReceiver(keepreviveReceiver);
            // Reset to null so the next onResume registers a new receiver.
            keepreviveReceiver = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UnRegisterKeepReviveReceiver();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences mPref = getSharedPreferences("AI_MUSICS_PREF", MODE_PRIVATE);
        // finish() does not return early, so the receiver below is still registered and is removed
        // in onPause.
        if(mPref.contains("SidTimeout")){
            finish();
        }

        RegisterKeepReviveReceiver();
    }
}
