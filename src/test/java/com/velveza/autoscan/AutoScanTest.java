package com.velveza.autoscan;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.R;
import com.velveza.ui.login.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import nvr.NvrBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoScanTest {

    private static final String TYPE = "_VELVEZA_NVR._tcp.local.";

    @Test
    public void scansFromAnIntentAndHandsTheBoxOnAndJmDNSScannerFindsIt() throws Exception {
        NvrBox box = StandInBox.start();
        JmDNS lan = StandInBox.announce(box, TYPE, "NVR-Lab");
        StandInBox.reset(JmDNSScanner.class);
        JmDNSScanner scanner = JmDNSScanner.getInstance(RuntimeEnvironment.getApplication());
        try {
            AutoScan scan = Robolectric.buildActivity(AutoScan.class, new Intent(RuntimeEnvironment.getApplication(),
                    AutoScan.class).putExtra("mScanType", TYPE).putExtra("mTargetClass", ServerInfo.class)).setup().get();
            assertTrue(StandInBox.waitFor(() -> scan.scanList.size() == 2, 20000, Duration.ZERO));
            ListView rows = scan.findViewById(R.id.itemListView);
            assertTrue(StandInBox.waitFor(() -> rows.getAdapter() != null, 20000, Duration.ofMillis(20)));
            assertEquals("Found 1 servers.", ((TextView) scan.findViewById(R.id.tvServerCount)).getText().toString());
            assertEquals("NVR-Lab", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.item_name)).getText().toString());
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            assertTrue(StandInBox.waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null));
            Intent next = shadowOf(scan).getNextStartedActivity();
            assertEquals(ServerInfo.class.getName(), next.getComponent().getClassName());
            Bundle extras = next.getExtras();
            String port = String.valueOf(box.getPort());
            assertEquals(Arrays.asList("127.0.0.1", port, "Yes", port, "Yes", "8001"), Arrays.asList(extras.getString("ip"),
                    extras.getString("port"), extras.getString("httpenabled"), extras.getString("httpport"),
                    extras.getString("httpsenabled"), extras.getString("httpsport")));

            List<String> found = new CopyOnWriteArrayList<>();
            scanner.startScan(TYPE, new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    found.add(event.getName());
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                }
            });
            assertTrue(StandInBox.waitFor(() -> found.contains("NVR-Lab"), 20000, Duration.ZERO));
        } finally {
            scanner.stopScan();
            lan.close();
            box.stop();
        }
    }
}
