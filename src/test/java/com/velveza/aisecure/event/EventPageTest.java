package com.velveza.aisecure.event;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.playback.PlaybackPlayActivity;
import com.velveza.library.login.Define;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Event page as a signed-in user reaches it (main screen, drawer, Event) against the stand-in
 * box: the Push tab, the Date tab, the menu's search and a tap on an event with a clip.
 */
@RunWith(RobolectricTestRunner.class)
public class EventPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NvrBox box;

    @Before
    public void setUp() {
        // Starts with empty preferences, so the cameraList key that openEventPage waits for can
        // only come from this test's live view.
        app.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void tearDown() {
        // Still null if a test failed before starting its box.
        if (box != null) {
            box.stop();
        }
    }

    /** 55 older events besides the data file's 7: more than one page of 50. */
    private static String withOlderEvents(String data) {
        StringBuilder more = new StringBuilder(data);
        for (int i = 0; i < 55; i++) {
            // i runs 0 to 54: ids 100 to 154, times 08:00 to 08:54 (%02d pads the minute), all six
            // days back.
            more.append(String.format("\nevent id=%d; camera=2; type=Alarm trigger; start=today-6 08:%02d:00", 100 + i, i));
        }
        return more.toString();
    }

    @Test
    public void pushTabPagesAndRefreshes() throws Exception {
        box = StandInBox.start(EventPageTest::withOlderEvents);
        NaviDrawerActivity drawer = openEventPage();
        ListView list = scrolledToTheFirstPagesEnd(drawer);
        // 62 = the file's 7 + 55 older ones, all of them after the second page; position 61 is the
        // last row.
        assertTrue(waitFor(() -> list.getCount() == 62));
        assertEquals("Front Door", ((EventItem) list.getItemAtPosition(61)).getCameraName());

        // Back at the top, a pull reloads only the first page of 50.
        list.setSelection(0);
        SwipeRefreshLayout refresh = drawer.findViewById(R.id.push_refresh_layout);
        pull(refresh);
        assertTrue(waitFor(() -> list.getCount() == 50 && !refresh.isRefreshing()));
    }

    /** The second page breaks off at an event without a camera name: the events before it show, once. */
    @Test
    public void pushTabKeepsTheEventsBeforeABrokenOne() throws Exception {
        // Event 3 loses its camera name; the rest, with the 55 older events, stays as in the test
        // above.
        box = StandInBox.start(data -> withOlderEvents(data.replace("event id=3;", "event id=3; drop=CameraName;")));
        NaviDrawerActivity drawer = openEventPage();
        ListView list = scrolledToTheFirstPagesEnd(drawer);
        // 59 = 50 from the first page + 9 from the second, three fewer than the 62 shown without
        // the broken event.
        assertTrue(waitFor(() -> list.getCount() == 59));
        assertEquals("Front Door", ((EventItem) list.getItemAtPosition(58)).getCameraName());
        // the next page starts at the broken event and adds nothing
        assertFalse(waitFor(() -> list.getCount() != 59, 1000));
    }

    @Test
    public void dateTabListsDatesAndTheirEvents() throws Exception {
        box = StandInBox.start();
        NaviDrawerActivity drawer = openEventPage();
        ExpandableListView list = openDateTab(drawer);
        // three dates, the newest expanded with its two events
        assertTrue(waitFor(() -> list.getCount() == 5 && noDialogUp()));
        // 5 rows = 3 date groups + the 2 events under the expanded newest date.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        // Expanding the second date adds three rows (5 to 8), so that date holds three events.
        row(list, (String) list.getExpandableListAdapter().getGroup(1)).findViewById(R.id.list_header_indicator).performClick();
        assertTrue(waitFor(() -> list.getCount() == 8 && noDialogUp()));

        SwipeRefreshLayout refresh = drawer.findViewById(R.id.date_refresh_layout);
        // After the pull, only the newest date is expanded again: back to 5 rows.
        pull(refresh);
        assertTrue(waitFor(() -> list.getCount() == 5 && !refresh.isRefreshing()));

        // the menu's refresh builds the page again on the Date tab
        menu(drawer).performIdentifierAction(R.id.action_refresh, 0);
        // A new list instance shows the page was built again, not just reloaded.
        assertTrue(waitFor(() -> drawer.findViewById(R.id.date_event_list) != null && drawer.findViewById(R.id.date_event_list) != list));
        // Tab index 1, the Date tab, stays selected after the rebuild.
        assertEquals(1, ((TabHost) drawer.findViewById(android.R.id.tabhost)).getCurrentTab());
        ExpandableListView again = drawer.findViewById(R.id.date_event_list);
        assertTrue(waitFor(() -> again.getCount() == 5 && noDialogUp()));

        play(drawer, clipRow(again));
    }

    @Test
    public void dateTabClosesItsLoadingWithoutDates() throws Exception {
        // Every event line is emptied, multi-line mode matching each one, so the box has no dates
        // to list.
        box = StandInBox.start(data -> data.replaceAll("(?m)^event .*$", ""));
        NaviDrawerActivity drawer = openEventPage();
        ExpandableListView list = openDateTab(drawer);
        // The loading dialog closes even though no date comes back.
        assertTrue(waitFor(EventPageTest::noDialogUp));
        assertEquals(0, list.getCount());

        // an error reply (the session is gone) carries "success"
        box.dropSessions();
        SwipeRefreshLayout refresh = drawer.findViewById(R.id.date_refresh_layout);
        pull(refresh);
        // The spinner stops after the error reply too.
        assertTrue(waitFor(() -> !refresh.isRefreshing()));
    }

    @Test
    public void searchByDateAndCamera() throws Exception {
        box = StandInBox.start();
        NaviDrawerActivity drawer = openEventPage();
        menu(drawer).performIdentifierAction(R.id.action_search, 0);
        // Robolectric starts no activity itself, so the search form is built from the intent the
        // menu action recorded.
        EventSearchActivity form = Robolectric.buildActivity(EventSearchActivity.class,
                shadowOf(drawer).getNextStartedActivity()).setup().get();

        // Yesterday, counted from the current date.
        pickDate(form, -1);
        form.findViewById(R.id.event_search_camera).performClick();
        // A round trip through the camera picker: build it from the form's intent, tap Garage,
        // then hand its result back to the form.
        Intent pick = shadowOf(form).getNextStartedActivity();
        CameraListActivity cameras = Robolectric.buildActivity(CameraListActivity.class, pick).setup().get();
        row(cameras.findViewById(R.id.event_search_list), "Garage").performClick();
        shadowOf(form).receiveResult(pick, shadowOf(cameras).getResultCode(), shadowOf(cameras).getResultIntent());
        assertEquals("Garage", ((TextView) form.findViewById(R.id.event_search_camera)).getText().toString());

        EventSearchResultActivity result = search(form);
        ListView list = result.findViewById(R.id.search_result_list);
        // The box holds one Garage event for yesterday.
        assertEquals(1, list.getCount());
        assertEquals("Garage", ((EventItem) list.getItemAtPosition(0)).getCameraName());
        SwipeRefreshLayout refresh = result.findViewById(R.id.search_result_refresh_layout);
        pull(refresh);
        assertTrue(waitFor(() -> list.getCount() == 1 && !refresh.isRefreshing()));
        play(result, clipRow(list));

        // no event on that day: an empty result
        pickDate(form, -2);
        assertEquals(0, ((ListView) search(form).findViewById(R.id.search_result_list)).getCount());
    }

    @Test
    public void tapOnAnEventPlaysItsClip() throws Exception {
        box = StandInBox.start();
        NaviDrawerActivity drawer = openEventPage();
        ListView list = drawer.findViewById(R.id.push_event_list);
        // 7 events, all from the unedited data file, and fewer than a page of 50.
        assertTrue(waitFor(() -> list.getCount() == 7 && noDialogUp()));

        PlaybackPlayActivity player = play(drawer, clipRow(list));
        ImageView playPause = player.findViewById(R.id.play_pause);
        // The first tap pauses: the button shows the play icon at once.
        playPause.performClick();
        assertEquals(R.drawable.timeline_btnplay, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        // The second tap resumes playback; the pause icon can come later, so it is waited for.
        assertTrue(waitFor(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.timeline_btnpause));
    }

    /** Signs in, waits for the main screen's live view to store the camera list, picks Event in the drawer. */
    private NaviDrawerActivity openEventPage() {
        StandInBox.signIn(app, box, "admin", "admin123");
        // Built with no intent, relying on the session the sign-in just left in the statics.
        NaviDrawerActivity drawer = Robolectric.buildActivity(NaviDrawerActivity.class).setup().get();
        SharedPreferences pref = app.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        // The drawer item is tapped only after Live View has stored the camera list.
        assertTrue(waitFor(() -> pref.contains("cameraList")));
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        layout.openDrawer(GravityCompat.START, false);
        ((ListView) drawer.findViewById(R.id.navi_drawer_list)).performItemClick(null, 1, 1);
        // the drawer slides shut; Robolectric draws no frames, so it is closed at once
        layout.closeDrawer(GravityCompat.START, false);
        // The Event page replaces Live View in the container once this list exists.
        assertTrue(waitFor(() -> drawer.findViewById(R.id.push_event_list) != null));
        return drawer;
    }

    /** Waits for the push tab's first page of 50 and scrolls near its end, which asks for the next page. */
    private ListView scrolledToTheFirstPagesEnd(NaviDrawerActivity drawer) {
        ListView list = drawer.findViewById(R.id.push_event_list);
        // A full first page, with its loading dialog gone.
        assertTrue(waitFor(() -> list.getCount() == 50 && noDialogUp()));

        // Row 45 of 50 lies near the end, which makes the page ask for the next 50.
        list.setSelection(45);
        return list;
    }

    /** The tab host keeps no tab views under Robolectric, so the tab is chosen as a tap on it would. */
    private static ExpandableListView openDateTab(Activity drawer) {
        ((TabHost) drawer.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        assertTrue(waitFor(() -> drawer.findViewById(R.id.date_event_list) != null));
        return drawer.findViewById(R.id.date_event_list);
    }

    private static Menu menu(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Both actions must be visible on the Event page before the menu is used.
        assertTrue(menu.findItem(R.id.action_search).isVisible() && menu.findItem(R.id.action_refresh).isVisible());
        return menu;
    }

    private static void pickDate(Activity form, int days) {
        form.findViewById(R.id.event_search_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.add rolls month and year: on the 1st of a month, -1 gives the last day of the
        // month before.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // DatePickerDialog takes the 0-based month that Calendar.MONTH gives.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the picker's button posted, so the date field is set before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EventSearchResultActivity search(Activity form) {
        form.findViewById(R.id.event_search_go).performClick();
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(form).getNextStartedActivity()) != null));
        EventSearchResultActivity result = Robolectric.buildActivity(EventSearchResultActivity.class, next[0]).setup().get();
        Map<?, ?> values = (Map<?, ?>) next[0].getSerializableExtra("valuemap");
        // The date the form shows must travel unchanged in the valuemap extra to the result
        // screen.
        assertEquals(((TextView) form.findViewById(R.id.event_search_date)).getText().toString(), values.get("date"));
        return result;
    }

    /** A tap on the row opens the player on the event's clip; it plays it and logs the play on the box. */
    private PlaybackPlayActivity play(Activity host, View row) {
        // The count before the tap, so the new entry sits at index logged.
        int logged = box.getPlayLogs().size();
        row.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        PlaybackPlayActivity player = Robolectric.buildActivity(PlaybackPlayActivity.class, intent).setup().get();
        TextureView video = player.findViewById(R.id.surfaceView_pb);
        // Hands the player a 320 by 180 surface, as a TextureView would once shown on screen.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // Ready once play_pause is enabled and the box has logged at least one new play.
        assertTrue(waitFor(() -> player.findViewById(R.id.play_pause).isEnabled() && box.getPlayLogs().size() > logged));
        Map<String, String> log = box.getPlayLogs().get(logged);
        // The logged file and camera must be the ones the row put into the player's intent.
        assertEquals(intent.getStringExtra(Define.PB_FILE_NAME), log.get("file"));
        assertEquals(intent.getStringExtra("cameraName"), log.get("camera"));
        return player;
    }

    /** Finishes a pull on the spinner: Robolectric runs no view animation, whose end calls the listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Shows the spinner, then calls the page's OnRefreshListener directly, as the end of the
        // pull would.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static boolean noDialogUp() {
        // Any dialog still showing, such as a loading one, counts as up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** The first visible row that shows the play arrow (an event with a clip). */
    private static View clipRow(ViewGroup list) {
        // Only the list's children are looked at, so rows out of sight are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View arrow = list.getChildAt(i).findViewById(R.id.item_arrow);
            if (arrow != null && arrow.getVisibility() == View.VISIBLE) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no event with a clip in sight");
    }

    /**
     * The first child row that holds a TextView whose text is exactly text, at any depth.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean has(View view, String text) {
        // A TextView is a leaf here: its text decides; groups search their children until one
        // matches.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
