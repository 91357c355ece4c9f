package com.velveza.aisecure.playback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.navi_drawer.FragmentPlayback;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayBackTimeLineActivityTest {
    private static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private NvrBox box;
    private ActivityController<PlayBackTimeLineActivity> controller;
    private PlayBackTimeLineActivity activity;

    @Before
    public void setUp() {
        NaviDrawerActivity.largeDataForPlayback = "";
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        box.stop();
    }

    /**
     * Drawer, Playback, search (admin, Front Door, yesterday 08:05): the day's strips, the file at
     * the start plays and is logged, pause, scale, a drag seeks, the next file follows the end,
     * previous and next, and the older slot loads when playback reaches its neighbour's day.
     */
    @Test
    public void timelinePlaysTheDayAndLoadsOlderDaysWhenReached() throws Exception {
        box = StandInBox.start(data -> data + rec(1, "today-4") + rec(1, "today-6"));
        LocalDate day = LocalDate.now().minusDays(1);
        NaviDrawerActivity navi = StandInBox.openDrawerItem(
                StandInBox.signIn(RuntimeEnvironment.getApplication(), box, "admin", "admin123", NaviDrawerActivity.class), 2);
        Dialog privileges = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !privileges.isShowing()));
        ((FragmentPlayback) navi.getSupportFragmentManager().findFragmentById(R.id.container)).mAdapter
                .setDate(day.atTime(8, 5).format(START));
        shadowOf(navi).clickMenuItem(R.id.action_pb_search);
        assertTrue(waitFor(() -> shadowOf(navi).peekNextStartedActivity() != null));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller = Robolectric.buildActivity(PlayBackTimeLineActivity.class, shadowOf(navi).getNextStartedActivity()).setup();
        activity = controller.get();
        ScrollTimelineView timeline = activity.findViewById(R.id.timeline);
        List<float[]> strips = strips(timeline);
        assertEquals(2, strips.size());
        assertEquals(timeline.getPositionByTime(at(day.atTime(8, 0))), strips.get(0)[0], 0.5f);
        assertEquals(timeline.getPositionByTime(at(day.atTime(8, 20))), strips.get(1)[1], 0.5f);

        surface();
        assertTrue(waitFor(() -> box.getPlayLogs().size() == 1 && activity.findViewById(R.id.play_pause).isEnabled()));
        TextView clock = activity.findViewById(R.id.date_time);
        assertTrue(clock.getText().toString().startsWith(day.atTime(8, 5).format(START)));
        activity.findViewById(R.id.play_pause).performClick();
        idle(1);
        String paused = clock.getText().toString();
        idle(2);
        assertEquals(paused, clock.getText().toString());
        activity.findViewById(R.id.play_pause).performClick();
        idle(2);
        assertNotEquals(paused, clock.getText().toString());

        float hourScale = strips(timeline).get(0)[1] - strips(timeline).get(0)[0];
        activity.findViewById(R.id.scale_change).performClick();
        assertEquals(6 * hourScale, strips(timeline).get(0)[1] - strips(timeline).get(0)[0], 1f);

        drag(timeline, -24); // three minutes later at the ten-minute scale
        assertTrue(waitFor(() -> box.getPlayLogs().size() == 2 && activity.findViewById(R.id.play_pause).isEnabled()));
        assertTrue(clock.getText().toString().startsWith(day.atTime(8, 8).format(START)));
        idle(120);
        assertTrue(waitFor(() -> box.getPlayLogs().size() == 3 && activity.findViewById(R.id.play_next).isEnabled()));

        step(R.id.play_prev);
        step(R.id.play_prev);
        step(R.id.play_prev);
        step(R.id.play_next);
        String d = DateTimeFormatter.BASIC_ISO_DATE.format(day);
        assertEquals(Arrays.asList(d + "-080000-600.mkv", d + "-080000-600.mkv", d + "-081000-600.mkv",
                d + "-080000-600.mkv", file(day.minusDays(3)), file(day.minusDays(5)), file(day.minusDays(3))), played());
    }

    /** The slots stay separate lists as they rotate, so the third forward shift still has the newest files. */
    @Test
    public void thirdForwardShiftKeepsTheNewestFiles() throws Exception {
        box = StandInBox.start(data -> data + rec(1, "2024-06-02") + rec(1, "2024-06-05")
                + rec(1, "2024-06-08") + rec(1, "2024-06-11") + rec(1, "2024-06-14"));
        play("Front Door", "2024/06/02 10:00");
        step(R.id.play_next);
        step(R.id.play_next);
        step(R.id.play_next);
        assertEquals("20240611-100000-60.mkv", played().get(3));
    }

    /** The neighbouring slot loads across a month's end (days compare as dates, not by day of month). */
    @Test
    public void nextSlotLoadsAcrossTheMonthsEnd() throws Exception {
        box = StandInBox.start(data -> data + rec(1, "2024-06-29") + rec(1, "2024-07-02") + rec(1, "2024-07-05"));
        play("Front Door", "2024/06/29 10:00");
        step(R.id.play_next);
        step(R.id.play_next);
        assertEquals(Arrays.asList("20240629-100000-60.mkv", "20240702-100000-60.mkv", "20240705-100000-60.mkv"), played());
    }

    /** After a step that shifts the slots, the search in the reloaded slots finds the file asked for. */
    @Test
    public void stepThatShiftsTheSlotsPlaysTheFileAskedFor() throws Exception {
        box = StandInBox.start(data -> data + rec(1, "2024-06-02") + rec(1, "2024-06-05") + rec(1, "2024-06-08"));
        play("Front Door", "2024/06/02 10:00");
        step(R.id.play_next);
        assertEquals("20240605-100000-60.mkv", played().get(1));
    }

    /** A step past the third day (nothing recorded on it) still shifts the slots, and the day after it loads. */
    @Test
    public void stepPastTheThirdDayLoadsTheDayAfterIt() throws Exception {
        box = StandInBox.start(data -> data + rec(1, "2024-06-02") + rec(1, "2024-06-06") + rec(1, "2024-06-07"));
        play("Front Door", "2024/06/02 10:00");
        step(R.id.play_next);
        step(R.id.play_next);
        assertEquals(Arrays.asList("20240602-100000-60.mkv", "20240606-100000-60.mkv", "20240607-100000-60.mkv"), played());
    }

    /**
     * The scale changes with a finger on the ruler: the time under the centre stays, and a move then
     * goes on from it; every tick on both sides is ten minutes after the one to its left.
     */
    @Test
    @Config(qualifiers = "w1280dp")
    public void scaleChangeWithAFingerOnTheRuler() throws Exception {
        box = StandInBox.start();
        LocalDate day = LocalDate.now().minusDays(1);
        open("Front Door", day.atTime(8, 5).format(START));
        View timeline = activity.findViewById(R.id.timeline);
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 20, 0));
        activity.findViewById(R.id.scale_change).performClick();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 152, 20, 0));
        strips(timeline);
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 152, 20, 0));
        TextView clock = activity.findViewById(R.id.date_time);
        assertTrue(clock.getText().toString(), clock.getText().toString().startsWith(day.atTime(8, 6).format(START)));

        Map<Float, LocalTime> labels = new TreeMap<>();
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.put(x, LocalTime.parse(text));
            }
        });
        List<LocalTime> ticks = new ArrayList<>(labels.values());
        assertTrue(ticks.size() > 13);
        for (int i = 1; i < ticks.size(); i++) {
            assertEquals(ticks.get(i - 1).plusMinutes(10), ticks.get(i));
        }
    }

    /** A new slot that lies after today still plays, and the loading dialog closes. */
    @Test
    public void shiftTowardsTheFutureStillPlaysAndClosesTheLoading() throws Exception {
        box = StandInBox.start();
        LocalDate today = LocalDate.now();
        play("Garage", today.minusDays(3).atTime(17, 36).format(START));
        step(R.id.play_next);
        step(R.id.play_next);
        assertEquals(DateTimeFormatter.BASIC_ISO_DATE.format(today) + "-000500-300.mkv", played().get(2));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** A tap without a move lets go of the ruler, so it follows playback and the clock goes on. */
    @Test
    public void tapOnTheRulerLetsItFollowPlayback() throws Exception {
        box = StandInBox.start();
        play("Front Door", LocalDate.now().minusDays(1).atTime(8, 5).format(START));
        View timeline = activity.findViewById(R.id.timeline);
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 20, 0));
        TextView clock = activity.findViewById(R.id.date_time);
        LocalDateTime before = LocalDateTime.parse(clock.getText(), CLOCK);
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            strips(timeline);
        }
        assertTrue(LocalDateTime.parse(clock.getText(), CLOCK).isAfter(before.plusSeconds(1)));
    }

    /**
     * A drag, a rotation, a new port (as a sign-in stores it) and a pause before the surface exists
     * need no player; playback starts with the surface.
     */
    @Test
    public void dragRotateAndPauseBeforeThePlayerExists() throws Exception {
        box = StandInBox.start();
        open("Front Door", LocalDate.now().minusDays(1).atTime(8, 5).format(START));
        drag(activity.findViewById(R.id.timeline), -10);
        idle(1);
        activity.getSharedPreferences(Define.PREF, Context.MODE_PRIVATE).edit().putString(Define.PORT, "8124").commit();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        controller.pause().resume();
        surface();
        assertTrue(waitFor(() -> box.getPlayLogs().size() == 1 && activity.findViewById(R.id.play_pause).isEnabled()));
    }

    private static String rec(int camera, String day) {
        return "\nrec camera=" + camera + "; start=" + day + " 10:00:00; length=60";
    }

    private static String file(LocalDate day) {
        return DateTimeFormatter.BASIC_ISO_DATE.format(day) + "-100000-60.mkv";
    }

    private static Calendar at(LocalDateTime time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return calendar;
    }

    /**
     * Starts the timeline as the search does (the day before to the day after in the static, camera
     * and start as extras). Its tasks then run in order on the calling thread, so the neighbouring
     * slots are in before the test makes the surface.
     */
    private void open(String camera, String start) {
        Context app = RuntimeEnvironment.getApplication();
        StandInBox.signIn(app, box, "admin", "admin123");
        LocalDateTime at = LocalDateTime.parse(start, START);
        Map<String, String> query = new LinkedHashMap<>();
        query.put("sid", User.sid);
        query.put("id", camera);
        query.put("aisecure", "1");
        query.put("datefrom", DateTimeFormatter.BASIC_ISO_DATE.format(at.minusDays(1)));
        query.put("datethru", DateTimeFormatter.BASIC_ISO_DATE.format(at.plusDays(1)));
        NaviDrawerActivity.largeDataForPlayback = new LoginTool(app).cgi_return_msg_UseHttpGet(app, "/apps/nvr/common/recordlist.cgi", query);
        Intent intent = new Intent(app, PlayBackTimeLineActivity.class).putExtra("cameraName", camera).putExtra(Define.PB_START_DATE, start);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller = Robolectric.buildActivity(PlayBackTimeLineActivity.class, intent).setup();
        activity = controller.get();
    }

    private void play(String camera, String start) {
        open(camera, start);
        surface();
        assertTrue(waitFor(() -> box.getPlayLogs().size() == 1 && activity.findViewById(R.id.play_pause).isEnabled()));
    }

    /** The TextureView's surface as the window would make it. */
    private void surface() {
        TextureView view = activity.findViewById(R.id.surfaceView_pb);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    /** Taps an arrow and waits until the file it leads to plays. */
    private void step(int arrow) {
        int logs = box.getPlayLogs().size();
        activity.findViewById(arrow).performClick();
        assertTrue(waitFor(() -> box.getPlayLogs().size() > logs && activity.findViewById(arrow).isEnabled()));
    }

    private List<String> played() {
        return box.getPlayLogs().stream().map(log -> log.get("file").substring(log.get("file").lastIndexOf('/') + 1))
                .collect(Collectors.toList());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A slow drag by dx pixels, drawn once in between as a frame would. */
    private static void drag(View timeline, int dx) {
        long t = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 20, 0));
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 160 + dx, 20, 0));
        strips(timeline);
        timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 160 + dx, 20, 0));
    }

    /** Draws the ruler as a frame would and gives the recording strips it drew, as [left, right]. */
    private static List<float[]> strips(View timeline) {
        List<float[]> strips = new ArrayList<>();
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getShader() != null) {
                    strips.add(new float[] {left, right});
                }
            }
        });
        return strips;
    }
}
