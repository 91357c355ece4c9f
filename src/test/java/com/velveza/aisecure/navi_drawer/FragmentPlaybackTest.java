/*
 * Drives the drawer's Playback page as the guest account against an NvrBox that each test starts
 * and stops. The test signs in, opens drawer item 2, and waits for the privileges dialog to close.
 * It then picks a camera through CameraListActivity and sets the start with the date and time
 * pickers. It runs the search three times: once for a day with recordings, once for a day without,
 * and once that is cancelled while the box holds its reply. Results come back through the started
 * intents, the shown dialogs and the static NaviDrawerActivity.largeDataForPlayback.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.event.CameraListActivity;
import com.velveza.aisecure.playback.PlayBackTimeLineActivity;
import com.velveza.library.login.Define;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentPlaybackTest {
    private NvrBox box;

    @Before
    public void setUp() throws IOException {
        box = StandInBox.start();
        // Clearing the shared static before each test means the later contains check can only pass
        // on data written by this test's search.
        NaviDrawerActivity.largeDataForPlayback = "";
    }

    @After
    public void tearDown() {
        box.stop();
    }

    /**
     * Drawer, Playback as guest: the form offers only the cameras guest may play back, the pick
     * comes back to the row, the pickers set the start (no day after today), the search opens the
     * timeline for a day with recordings, says so for a day without, and Cancel stops it.
     */
    @Test
    public void searchFormOpensTheTimelineForADayWithRecordings() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        NaviDrawerActivity navi = StandInBox.openDrawerItem(
                StandInBox.signIn(app, box, "guest", "guest123", NaviDrawerActivity.class), 2);
        FragmentPlayback page = (FragmentPlayback) navi.getSupportFragmentManager().findFragmentById(R.id.container);
        // The newest dialog right after the page opens is the privileges one, and the form is read
        // only once it has closed.
        Dialog privileges = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !privileges.isShowing()));
        ListView form = page.getView().findViewById(R.id.playback_search_list);
        // Row 1 of the form is the camera row, showing the first camera before any pick.
        assertEquals("Front Door", title(form, 1));

        // Robolectric does not launch started activities, so the picker is built by hand from the
        // intent the tap queued.
        form.getAdapter().getView(1, null, form).performClick();
        Intent pick = shadowOf(navi).getNextStartedActivity();
        CameraListActivity picker = Robolectric.buildActivity(CameraListActivity.class, pick).setup().get();
        ListView names = picker.findViewById(R.id.event_search_list);
        // The header is item 0, so "Garage" sits at index 2, which is the row tapped next.
        assertEquals(Arrays.asList(Define.HEADER, "Front Door", "Garage"), items(names.getAdapter()));
        names.getAdapter().getView(2, null, names).performClick();
        // Hands the picker's result back to the drawer activity as the system would; this is what
        // updates row 1.
        shadowOf(navi).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Garage", title(form, 1));

        LocalDate day = LocalDate.now().minusDays(1);
        form.getAdapter().getView(3, null, form).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long max = date.getDatePicker().getMaxDate();
        // The maximum date is turned into a day in the default zone, so a picker capped at today
        // passes on any time of day.
        assertEquals(LocalDate.now(), Instant.ofEpochMilli(max).atZone(ZoneId.systemDefault()).toLocalDate());
        // DatePicker months count from zero, hence the minus one.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The last TimePickerDialog among the shown dialogs is taken rather than the latest
        // dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof TimePickerDialog).reduce((a, b) -> b).get();
        time.updateTime(12, 2);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the OK clicks run before the adapter's date is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter keeps the start as year/month/day with slashes, a space, then the time, for
        // example yesterday followed by " 12:02".
        String start = day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 12:02";
        assertEquals(start, page.mAdapter.getDate());

        shadowOf(navi).clickMenuItem(R.id.action_pb_search);
        // The search finishes off the main thread, so the test polls until an activity has been
        // queued.
        assertTrue(waitFor(() -> shadowOf(navi).peekNextStartedActivity() != null));
        Intent timeline = shadowOf(navi).getNextStartedActivity();
        assertEquals(PlayBackTimeLineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals("Garage", timeline.getStringExtra("cameraName"));
        assertEquals(start, timeline.getStringExtra(Define.PB_START_DATE));
        // The record list reaches the timeline through the static, not the intent, so the search's
        // data is checked there.
        assertTrue(NaviDrawerActivity.largeDataForPlayback.contains(day.format(DateTimeFormatter.BASIC_ISO_DATE) + "-120000-300.mkv"));

        // Setting the day on the adapter skips the pickers; this day has no recordings, so the
        // search ends in an alert instead of the timeline.
        page.mAdapter.setDate(day.minusDays(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 12:02");
        shadowOf(navi).clickMenuItem(R.id.action_pb_search);
        // Waits until the progress dialog is no longer the newest one, meaning the answer's dialog
        // has replaced it.
        assertTrue(waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        assertEquals(app.getString(R.string.NO_PLAYBACK_ON_THIS_DATE),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Restores the day with recordings, so only Cancel can keep the timeline from opening.
        page.mAdapter.setDate(start);
        Dialog loading;
        synchronized (box) { // the box answers under its lock: the reply waits until Cancel is pressed
            shadowOf(navi).clickMenuItem(R.id.action_pb_search);
            loading = ShadowDialog.getLatestDialog();
            ((AlertDialog) loading).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the lock is released the box can send its held reply; the sleep gives it time, and
        // idling runs whatever the reply posts.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity and no newer dialog after the reply show that the cancelled search's answer
        // was ignored.
        assertFalse(loading.isShowing());
        assertNull(shadowOf(navi).getNextStartedActivity());
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    /**
     * Builds a fresh view for the row rather than reading one on screen, so it reflects the
     * adapter's current data.
     */
    private static String title(ListView form, int row) {
        return ((TextView) form.getAdapter().getView(row, null, form).findViewById(R.id.pb_search_title)).getText().toString();
    }

    /**
     * Collects every item in order, header included, for comparison with a plain list.
     */
    private static List<Object> items(ListAdapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }
}
