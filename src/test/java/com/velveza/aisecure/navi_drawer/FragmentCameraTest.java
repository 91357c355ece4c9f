/*
 * Robolectric tests for the Camera page, opened from the drawer, against an NvrBox that reports a
 * chosen NVR version. Each test first calls boxWithNvr to start a box with that version. open then
 * signs in, builds the activity and waits until live view has stored the account's privileges.
 * selectCameraPage clicks drawer position 3, and openCameraPage waits for all four rows. Rows are
 * read as "name|ip|status" from the list's children, and camera state from the adapter's items.
 * The class runs at h1000dp so every row is laid out; one test runs at h320dp to force row reuse.
 * tearDown also runs mid-test to reopen with another box.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.camera.CameraItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Camera page (drawer, Camera) against the stand-in box, and the gate in front of it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FragmentCameraTest {
    /**
     * Set by boxWithNvr and open; tearDown releases both and may run twice in one test.
     */
    private NvrBox box;
    private ActivityController<NaviDrawerActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is taken down before the box stops, so the page's status poll is ended
            // first.
            controller.pause().stop().destroy();
        }
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void listsCamerasWithSnapshotsAndSwitchesOneOff() {
        ListView list = openCameraPage(boxWithNvr("2.7.0.9800"), "keeper", "keeper123");
        assertEquals("Front Door|10.0.0.11|Enabled", row(list, 0));
        assertEquals("Garage|10.0.0.12|Enabled", row(list, 1));
        assertEquals("Backyard|10.0.0.13|Disabled", row(list, 2));
        assertEquals("Lobby|10.0.0.14|Disconnected", row(list, 3));
        // camPreview.cgi answers a 320x240 JPEG for an enabled, connected camera.
        assertTrue(waitFor(() -> item(list, 0).getImageBitmap() != null && item(list, 1).getImageBitmap() != null));
        // The preview keeps the JPEG's 320 px width.
        assertEquals(320, item(list, 0).getImageBitmap().getWidth());

        // Switching Garage off marks its item as loading and dims its name to half alpha until the
        // box reports the new state.
        list.getChildAt(1).findViewById(R.id.item_switch).performClick();
        assertTrue(waitFor(() -> item(list, 1).getbLoading()));
        assertEquals(0.5f, list.getChildAt(1).findViewById(R.id.item_camera_name).getAlpha(), 0);
        // The status poll (camStatusInfo.cgi) runs on a java.util.Timer, not on the main looper; it
        // runs at once whenever the page starts, so the app is sent to the back and brought forth.
        controller.pause().stop().start().resume();
        // Once the poll reports Disabled, the row's name returns to full alpha.
        assertTrue(waitFor(() -> row(list, 1).equals("Garage|10.0.0.12|Disabled")
                && list.getChildAt(1).findViewById(R.id.item_camera_name).getAlpha() == 1f));

        // After a refresh the adapter holds new item objects, so identity with the old first item
        // shows the list was reloaded; Garage stays Disabled because the box keeps its state.
        CameraItem before = item(list, 0);
        pullToRefresh();
        assertTrue(waitFor(() -> list.getCount() == 4 && item(list, 0) != before));
        assertEquals("Garage|10.0.0.12|Disabled", row(list, 1));
    }

    @Test
    public void tooFastToggleAlertsAndRefusalSlidesInBanner() {
        ListView list = openCameraPage(boxWithNvr("2.7.0.9800"), "keeper", "keeper123");
        // First toggle, then a page restart so the poll ends loading and enables the switch again.
        list.getChildAt(1).findViewById(R.id.item_switch).performClick();
        assertTrue(waitFor(() -> item(list, 1).getbLoading()));
        controller.pause().stop().start().resume();
        assertTrue(waitFor(() -> list.getChildAt(1).findViewById(R.id.item_switch).isEnabled()));
        // A second toggle of the same camera right after the first is refused with the too-fast
        // alert.
        list.getChildAt(1).findViewById(R.id.item_switch).performClick();
        assertTrue(waitFor(() -> alertMessage().equals(string(R.string.CAMERA_ONOFF_TOO_FAST_ERROR))));

        // Without camera rights for keeper, the box refuses the toggle and the banner shows the
        // camera name followed directly by "Request Fail.".
        box.setCamRight("keeper", false);
        View banner = controller.get().findViewById(R.id.errorLayout);
        list.getChildAt(0).findViewById(R.id.item_switch).performClick();
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("Front DoorRequest Fail.", ((TextView) banner.findViewById(R.id.errortext)).getText().toString());
    }

    /** On a short screen the row dimmed while its camera loads is scrolled off and reused for another camera. */
    @Test
    @Config(qualifiers = "h320dp")
    public void aReusedRowIsNotLeftDimmed() {
        open(boxWithNvr("2.7.0.9800"), "keeper", "keeper123");
        selectCameraPage();
        ListView list = controller.get().findViewById(R.id.camera_listview);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() > 0));
        // At this height fewer than four rows exist, so scrolling must reuse a row view.
        assertTrue(list.getChildCount() < 4);
        list.getChildAt(0).findViewById(R.id.item_switch).performClick();
        assertTrue(waitFor(() -> item(list, 0).getbLoading()));
        // scrolled by a row: the dimmed row leaves the top and comes back at the bottom
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        // Passes only when no visible row, the reused one included, is left disabled or dimmed.
        assertTrue(waitFor(() -> list.getFirstVisiblePosition() > 0 && !anyRowDimmed(list)));
    }

    /** The status poll stops while the page is paused and runs again once it resumes. */
    @Test
    public void statusPollComesBackAfterAPause() {
        ListView list = openCameraPage(boxWithNvr("2.7.0.9800"), "keeper", "keeper123");
        list.getChildAt(0).findViewById(R.id.item_switch).performClick();
        assertTrue(waitFor(() -> item(list, 0).getbLoading()));
        // Pausing and resuming alone restarts the poll, which brings in the Disabled state.
        controller.pause().resume();
        assertTrue(waitFor(() -> row(list, 0).equals("Front Door|10.0.0.11|Disabled")));
    }

    @Test
    public void refusedWithoutCamRightOrWithAnOldNvr() {
        open(boxWithNvr("2.7.0.9800"), "guest", "guest123");
        selectCameraPage();
        // guest lacks camera rights, so the page shows the permission alert instead of the list.
        assertEquals(string(R.string.NO_CAMERA_PREMISSION), alertMessage());
        // Released here so the second box and activity start from nothing.
        tearDown();

        open(boxWithNvr("2.6.0.9696"), "keeper", "keeper123");
        selectCameraPage();
        // An NVR older than the required version gets the version alert.
        assertEquals(string(R.string.CAMERA_ONOFF_NVR_VERSION_ERROR), alertMessage());
    }

    /** The NVR version is compared as a version: 2.7.0.100 is newer than 2.6.0.9697. */
    @Test
    public void newerNvrWithSmallerBuildNumberOpensThePage() {
        ListView list = openCameraPage(boxWithNvr("2.7.0.100"), "keeper", "keeper123");
        assertEquals("Front Door|10.0.0.11|Enabled", row(list, 0));
    }

    private NvrBox boxWithNvr(String version) {
        try {
            // Only the version text in the box data changes.
            box = StandInBox.start(data -> data.replace("nvr=2.7.0.9800", "nvr=" + version));
            return box;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void open(NvrBox nvr, String account, String password) {
        Context app = RuntimeEnvironment.getApplication();
        StandInBox.signIn(app, nvr, account, password);
        controller = Robolectric.buildActivity(NaviDrawerActivity.class).setup();
        // Live view, the first page, stores the account's privileges the Camera page checks.
        assertTrue(waitFor(() -> app.getSharedPreferences("AI_MUSICS_PREF", 0).contains("userprivilege")));
    }

    private void selectCameraPage() {
        ListView drawer = controller.get().findViewById(R.id.navi_drawer_list);
        // Position 3 of the drawer opens the Camera page.
        drawer.performItemClick(null, 3, 3);
        // Idling commits the fragment change so the list exists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView openCameraPage(NvrBox nvr, String account, String password) {
        open(nvr, account, password);
        selectCameraPage();
        ListView list = controller.get().findViewById(R.id.camera_listview);
        assertNotNull(list);
        // Four child rows mean every camera is laid out, which the row helpers depend on.
        assertTrue(waitFor(() -> list.getChildCount() == 4));
        return list;
    }

    /** Robolectric runs no view animation, so the listener the pull gesture ends in is called directly. */
    private void pullToRefresh() {
        try {
            // The listener is read from the private mListener field of SwipeRefreshLayout and
            // called as the end of a pull would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(controller.get().findViewById(R.id.camera_refresh_layout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static CameraItem item(ListView list, int i) {
        // Reads the adapter's item, which exists whether or not its row is laid out.
        return (CameraItem) list.getAdapter().getItem(i);
    }

    private static String row(ListView list, int i) {
        // Uses the child index, which equals the list position only while the first visible
        // position is 0.
        View row = list.getChildAt(i);
        return text(row, R.id.item_camera_name) + "|" + text(row, R.id.item_ip_address) + "|" + text(row, R.id.item_status);
    }

    private static boolean anyRowDimmed(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as dimmed when its switch is disabled or its name is not at full alpha.
            if (!row.findViewById(R.id.item_switch).isEnabled() || row.findViewById(R.id.item_camera_name).getAlpha() != 1f) {
                return true;
            }
        }
        return false;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no dialog was shown, so polling can compare with equals.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
