/*
 * Screen that lists transcoding choices under a header and lets the user pick one.
 * ResolutionAdapter handles the pick, saves it and finishes this Activity.
 */
package com.velveza.aisecure.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.aisecure.R;
import com.velveza.library.login.Define;

public class TranscodingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the event-search layout, which supplies the toolbar and list this screen looks
        // up.
        setContentView(R.layout.activity_event_search);

        Init();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen without changing the setting.
        if(id == android.R.id.home){//Navigation back
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void Init(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.CAMERA_SELECT);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Entry order is the stored value, because ResolutionAdapter saves each row's position.
        // Reordering or inserting entries changes what already-saved indexes mean, and position 0
        // must stay the header.
        String array[] = {Define.HEADER,
                getResources().getString(R.string.ALWAYS_TRANSCODE),
                "480p",
                "720p",
                "1080p",
                "2M",
                "3M",
                "5M",
                getResources().getString(R.string.DONT_TRANSCODE),
        };
        ListView listView = (ListView) findViewById(R.id.event_search_list);
        ResolutionAdapter adapter = new ResolutionAdapter(this, array);
        listView.setAdapter(adapter);
    }

}
