package com.velveza.autoscan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.R;
import com.velveza.ui.login.ServerInfo;
import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import nvr.NvrBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoScanTest {

    /**
     * The mDNS service type that the box is announced under and that AutoScan is asked to scan
     * through the mScanType extra.
     */
    private static final String TYPE = "_VELVEZA_NVR._tcp.local.";

    /** The multicast locks held on the Wi-Fi of the given context. */
    public static int locks(Context context) {
        // Reads the count from Robolectric's WifiManager shadow, so it covers every lock taken on
        // that Wi-Fi service, whichever code took it.
        return shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void scansFromAnIntentAndHandsTheBoxOnAndJmDNSScannerFindsIt() throws Exception {
        NvrBox box = StandInBox.start();
        JmDNS lan = StandInBox.announce(box, TYPE, "NVR-Lab");
        // Called before getInstance, so the scanner used below is the one obtained after the
        // reset.
        StandInBox.reset(JmDNSScanner.class);
        JmDNSScanner scanner = JmDNSScanner.getInstance(RuntimeEnvironment.getApplication());
        try {
            AutoScan scan = Robolectric.buildActivity(AutoScan.class, new Intent(RuntimeEnvironment.getApplication(),
                    AutoScan.class).putExtra("mScanType", TYPE).putExtra("mTargetClass", ServerInfo.class)).setup().get();
            // scanList holds two entries while the count text below reads one server, so one entry
            // is not a box; the announced box is the row at adapter position 1.
            assertTrue(StandInBox.waitFor(() -> scan.scanList.size() == 2, 20000, Duration.ZERO));
            ListView rows = scan.findViewById(R.id.itemListView);
            // The adapter can be set after scanList fills, so it gets its own wait before rows are
            // read.
            assertTrue(StandInBox.waitFor(() -> rows.getAdapter() != null, 20000, Duration.ofMillis(20)));
            assertEquals("Found 1 servers.", ((TextView) scan.findViewById(R.id.tvServerCount)).getText().toString());
            assertEquals("NVR-Lab", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.item_name)).getText().toString());
            // a box announced while the list is shown joins it
            lan.registerService(ServiceInfo.create(TYPE, "NVR-Hall", box.getPort(), ""));
            // Three children are the two rows from before plus NVR-Hall.
            assertTrue(StandInBox.waitFor(() -> rows.getChildCount() == 3, 20000, Duration.ofMillis(20)));
            // Taps position 1, NVR-Lab, which should start the target class given in mTargetClass.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            assertTrue(StandInBox.waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null));
            Intent next = shadowOf(scan).getNextStartedActivity();
            assertEquals(ServerInfo.class.getName(), next.getComponent().getClassName());
            Bundle extras = next.getExtras();
            String port = String.valueOf(box.getPort());
            // The box's port is expected both as the plain port and as the HTTP port, with HTTPS
            // on 8001.
            assertEquals(Arrays.asList("127.0.0.1", port, "Yes", port, "Yes", "8001"), Arrays.asList(extras.getString("ip"),
                    extras.getString("port"), extras.getString("httpenabled"), extras.getString("httpport"),
                    extras.getString("httpsenabled"), extras.getString("httpsport")));
            // Handing the box on must also release the lock the scan held.
            assertTrue(StandInBox.waitFor(() -> locks(scan) == 0));

            // serviceAdded runs on JmDNS's threads while waitFor reads the list on the test
            // thread, hence a copy-on-write list.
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
            // NVR-Lab was announced before startScan, so this shows that a box already on the
            // network is reported as well.
            assertTrue(StandInBox.waitFor(() -> found.contains("NVR-Lab"), 20000, Duration.ZERO));
            // a second scan replaces the first one's lock
            scanner.startScan();
            // The count is read on the application context, the one the scanner was created with;
            // two starts must leave exactly one lock.
            assertEquals(1, locks(RuntimeEnvironment.getApplication()));
        } finally {
            // Stops the scan even when an assertion fails, then withdraws the announcement and the
            // box, so later tests start without them.
            scanner.stopScan();
            lan.close();
            box.stop();
        }
    }

    /**
     * Cancel during the second pass must leave the list empty, and Refresh must start a new
     * AutoScan whose Back still goes to ServerList.
     */
    @Test
    public void cancelStopsTheScanAndRefreshKeepsTheWayBack() throws Exception {
        NvrBox box = StandInBox.start();
        JmDNS lan = StandInBox.announce(box, TYPE, "NVR-Lab");
        try {
            ActivityController<AutoScan> first = Robolectric.buildActivity(AutoScan.class, new Intent(RuntimeEnvironment.getApplication(),
                    AutoScan.class).putExtra("mScanType", TYPE).putExtra("mTargetClass", ServerInfo.class)
                    .putExtra("back_class", ServerList.class)).setup();
            AutoScan scan = first.get();
            assertTrue(StandInBox.waitFor(() -> scan.scanList.size() == 2, 20000, Duration.ZERO));
            // the first pass ends and the second starts, its 3 s timer set; Cancel is tapped while it runs
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Three seconds of main-looper time end the first pass.
            main.idleFor(Duration.ofSeconds(3));
            // Waits until a task is scheduled more than a second ahead, which is the second pass's
            // 3 s timer being pending.
            assertTrue(StandInBox.waitFor(() -> main.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000,
                    20000, Duration.ZERO));
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling four seconds runs past where that timer would fire; a null adapter shows the
            // cancelled pass filled nothing.
            main.idleFor(Duration.ofSeconds(4));
            assertNull(((ListView) scan.findViewById(R.id.itemListView)).getAdapter());

            // goRefresh records a started activity, which is then built and set up as a second
            // AutoScan.
            scan.goRefresh(null);
            ActivityController<AutoScan> second = Robolectric.buildActivity(AutoScan.class, shadowOf(scan).getNextStartedActivity()).setup();
            AutoScan again = second.get();
            assertTrue(StandInBox.waitFor(() -> again.scanList.size() == 2, 20000, Duration.ZERO));
            // The refreshed activity still goes back to ServerList, so back_class was carried
            // through the refresh Intent.
            again.onBackPressed();
            assertEquals(ServerList.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
            // Destroying both activities must release the locks each of them held.
            first.destroy();
            second.destroy();
            assertTrue(StandInBox.waitFor(() -> locks(scan) == 0 && locks(again) == 0));
        } finally {
            lan.close();
            box.stop();
        }
    }
}
