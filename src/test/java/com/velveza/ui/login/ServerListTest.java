/*
 * Saves three accounts on two boxes through LoginTool, then opens ServerList the way the launch
 * page does and reads each row's name and description from the adapter. The two Office NVR
 * accounts share one host id and must fold into a single row. Home NVR, saved last, is expected
 * first.
 */
package com.velveza.ui.login;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.LaunchPageActivityTest;
import com.velveza.library.login.LoginTool;
import com.velveza.library_velveza_ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    /** Saves a box's account as ServerList.saveEditedServer does (17 arguments). */
    public static void save(LoginTool loginTool, String serverName, String descri, String hostId, String account) {
        // Only the name, description, host id and account vary between calls; the password is the
        // account followed by "123", and the current time in milliseconds is passed as a string.
        loginTool.saveServerListDB("127.0.0.1", account, account + "123", "HOSTIP", "127.0.0.1",
                serverName, descri, "", "0", new String[]{hostId}, new String[]{"127.0.0.1"}, hostId,
                "", "", String.valueOf(System.currentTimeMillis()), "80", "false");
    }

    @Test
    public void listsTheSavedBoxesOneRowEach() {
        LoginTool loginTool = new LoginTool(RuntimeEnvironment.getApplication());
        save(loginTool, "Office NVR", "Front office", "02a000aabb01", "admin");
        // Same host id as the line above with a second account, so this must not add a second row.
        save(loginTool, "Office NVR", "Front office", "02a000aabb01", "guest");
        save(loginTool, "Home NVR", "Garage", "02a000aabb02", "admin");

        ServerList serverList = Robolectric.buildActivity(ServerList.class,
                LaunchPageActivityTest.launchToServerList()).setup().get();
        ListView listView = serverList.findViewById(R.id.lvFavorite);
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView, getView inflates a fresh row on each call, so the name and
            // the description each come from their own inflation of the same position.
            TextView name = adapter.getView(i, null, listView).findViewById(R.id.item_name);
            TextView descri = adapter.getView(i, null, listView).findViewById(R.id.item_description);
            rows.add(name.getText() + " / " + descri.getText());
        }
        assertEquals(Arrays.asList("Home NVR / Garage", "Office NVR / Front office"), rows);
    }
}
