/*
 * Tests the LAN scan screen against a box announced over mDNS with JmDNS. The screen is reached
 * from ServerList's add menu. The test then checks its header and box rows, refreshes it, which
 * finishes the screen and starts a new one, sees a second announced box join the list, and taps a
 * box to open ServerInfo. ServerInfo must then show the box's host, port and SSL setting. The scan
 * helper builds the screen and waits until its scan list and adapter are ready, and row reads one
 * row's name.
 */
package com.velveza.ui.autoscan;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveza.aisecure.LaunchPageActivityTest;
import com.velveza.aisecure.StandInBox;
import com.velveza.autoscan.AutoScanTest;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.login.ServerInfo;
import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import nvr.NvrBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoScanMaterialTest {

    /**
     * Starts the scan screen and runs its two 3 s passes; the first waits for the box's mDNS answer, the
     * second runs in real time, as on a device, so the mDNS events in flight (the box's settings) are in
     * before a tap.
     */
    static ActivityController<AutoScanMaterial> scan(Intent intent) {
        // setup() runs the create, start and resume steps, which starts the first scan pass.
        ActivityController<AutoScanMaterial> controller = Robolectric.buildActivity(AutoScanMaterial.class, intent).setup();
        AutoScanMaterial scan = controller.get();
        // The two entries are the "Server list" header and the one announced box, as the row
        // assertions below show.
        assertTrue(StandInBox.waitFor(() -> scan.scanList.size() == 2, 20000, Duration.ZERO));
        ListView rows = scan.findViewById(R.id.itemListView);
        assertTrue(StandInBox.waitFor(() -> rows.getAdapter() != null, 20000, Duration.ofMillis(20)));
        return controller;
    }

    static String row(ListView rows, int position) {
        // getView is called with no convertView, so a new row is built each time and no cached
        // view is read.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.item_name)).getText().toString();
    }

    @Test
    public void findsTheBoxOnTheLanAndOpensServerInfoWithItsSettings() throws Exception {
        NvrBox box = StandInBox.start();
        // The box is announced under the service type that the scan screen looks for, with the
        // name shown as row 1.
        JmDNS lan = StandInBox.announce(box, "_VELVEZA_NVR._tcp.local.", "NVR-Lab");
        try {
            ServerList list = Robolectric.buildActivity(ServerList.class,
                    LaunchPageActivityTest.launchToServerList()).setup().get();
            StandInBox.menu(list, R.id.menu_add);
            // goAuto starts the scan activity. Its intent is taken from ServerList's
            // started-activity queue below.
            list.goAuto(null);
            ActivityController<AutoScanMaterial> shown = scan(shadowOf(list).getNextStartedActivity());
            AutoScanMaterial scan = shown.get();
            ListView rows = scan.findViewById(R.id.itemListView);
            assertEquals("Server list", row(rows, 0));
            assertEquals("NVR-Lab", row(rows, 1));
            // The count text covers boxes only, so one box gives "Found 1 servers." even though
            // the list has two rows.
            assertEquals("Found 1 servers.", ((TextView) scan.findViewById(R.id.tvServerCount)).getText().toString());

            StandInBox.menu(scan, R.id.menu_refresh);
            // Refresh finishes this screen and starts a new scan screen with the intent read
            // below.
            assertTrue(scan.isFinishing());
            Intent refresh = shadowOf(scan).getNextStartedActivity();
            shown.destroy();
            // The old screen is destroyed and its locks must drop to zero before the new scan
            // starts, so the two screens never hold locks at the same time.
            assertTrue(StandInBox.waitFor(() -> AutoScanTest.locks(scan) == 0));
            AutoScanMaterial again = scan(refresh).get();
            ListView found = again.findViewById(R.id.itemListView);
            // a box announced while the list is shown joins it
            lan.registerService(ServiceInfo.create("_VELVEZA_NVR._tcp.local.", "NVR-Hall", box.getPort(), ""));
            // Three children means the header, NVR-Lab and the new NVR-Hall.
            assertTrue(StandInBox.waitFor(() -> found.getChildCount() == 3, 20000, Duration.ofMillis(20)));
            // Position 1 is the first box row, because position 0 is the header.
            found.performItemClick(found.getAdapter().getView(1, null, found), 1, 1);
            assertTrue(StandInBox.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null));
            // Tapping a box must also release the screen's locks once the next activity is
            // requested.
            assertTrue(StandInBox.waitFor(() -> AutoScanTest.locks(again) == 0));

            ServerInfo info = Robolectric.buildActivity(ServerInfo.class,
                    shadowOf(again).getNextStartedActivity()).setup().get();
            // The host is the loopback address the box listens on, and the port is the box's own
            // port.
            assertEquals("127.0.0.1", ((EditText) info.findViewById(R.id.etHost)).getText().toString());
            assertEquals(String.valueOf(box.getPort()), ((EditText) info.findViewById(R.id.etPort)).getText().toString());
            ToggleButton ssl = info.findViewById(R.id.toggle_ssl);
            // The box was announced without SSL, so the toggle is off but can still be changed.
            assertFalse(ssl.isChecked());
            assertTrue(ssl.isEnabled());
        } finally {
            lan.close();
            box.stop();
        }
    }
}
