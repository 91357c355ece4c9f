/*
 * Robolectric tests that sign in to an NvrBox and drive the live-view screens of
 * NaviDrawerActivity. These cover the multi-camera pager in portrait and landscape, the
 * single-camera pager with zoom, recording, snapshot, audio, PTZ and presets, and the error
 * toasts. Robolectric draws nothing, so giveSurfaces hands each TextureView a SurfaceTexture and
 * calls its listener as a drawn view would. A tile counts as streaming once its FPS overlay shows
 * a non-zero rate. Streams the box has open are read from getStreams, and camera state is read
 * back through call(), which uses the app's own LoginTool with the static session id. setUp clears
 * the static DecodeThread flag and tearDown stops the box, if one was started.
 */
package com.velveza.aisecure.live_view;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.navi_drawer.FragmentLiveViewSingleChan;
import com.velveza.aisecure.setting.SettingsObj;
import com.velveza.aisecure.setting.UtilSettings;
import com.velveza.aisecure.stream.DecodeThread;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view from the app's start: signed in to the stand-in box, the main screen opens on it. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NvrBox box;

    @Before
    public void setUp() {
        // Static flag shared across tests; reset so a session timeout seen by an earlier test does
        // not stop decoding in this one.
        DecodeThread.bSIDTimeout = false;
    }

    @After
    public void tearDown() {
        // box stays null when a test fails before starting it.
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void severalCameras() throws Exception {
        box = StandInBox.start();
        ActivityController<NaviDrawerActivity> main = Robolectric.buildActivity(NaviDrawerActivity.class,
                signIn("admin", "admin123", true)).setup();
        Fragment pager = container(main.get());
        assertTrue(pager instanceof FragmentLiveViewSlidePager);
        ViewPager pages = pager.getView().findViewById(R.id.view_pager);
        // In portrait each page holds two tiles, so four cameras give two pages; page(pager, 2) is
        // the page starting at the third camera.
        assertTrue(waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2 && page(pager, 2) != null));
        // Both built pages get surfaces; the second is needed later, when the pager moves to it.
        giveSurfaces(page(pager, 0));
        giveSurfaces(page(pager, 2));
        View frontDoor = page(pager, 0).findViewById(R.id.textureView_ch1);
        View garage = page(pager, 0).findViewById(R.id.textureView_ch2);
        assertTrue(waitFor(() -> showsFrames(frontDoor) && showsFrames(garage)));
        assertEquals("Front Door", osdName(frontDoor));
        assertEquals("Garage", osdName(garage));
        // Only the two tiles on the current page open video streams, named by camera number.
        assertEquals(Set.of("1 video", "2 video"), new HashSet<>(box.getStreams()));
        // With keepAspectRatio on, the Front Door picture is laid out at 16:9.
        assertKeeps1280x720(frontDoor.findViewById(R.id.textureView_ch));

        // A single tap marks the tile as clicked and saves its zero-based index, 1 for Garage.
        tap(garage.findViewById(R.id.ClickedLayout), 1);
        assertEquals(R.drawable.surface_view_clicked,
                shadowOf(garage.findViewById(R.id.ClickedLayout).getBackground()).getCreatedFromResId());
        assertEquals(1, app.getSharedPreferences("AI_MUSICS_PREF", 0).getInt("idxCamera", -1));

        pages.setCurrentItem(1, false);
        // On the second page Backyard is disabled and Lobby opens no stream, so the first page's
        // streams close and none replace them.
        assertTrue(waitFor(() -> box.getStreams().isEmpty()));
        View backyard = page(pager, 2).findViewById(R.id.textureView_ch1);
        assertEquals(View.VISIBLE, backyard.findViewById(R.id.icon_camera_disabled).getVisibility());
        assertEquals("Lobby", osdName(page(pager, 2).findViewById(R.id.textureView_ch2)));

        // Landscape puts all four tiles on one page, so the adapter count drops to 1 and a fourth
        // tile view exists.
        RuntimeEnvironment.setQualifiers("+land");
        main.configurationChange();
        assertTrue(waitFor(() -> pages.getAdapter().getCount() == 1 && page(pager, 0) != null
                && page(pager, 0).findViewById(R.id.textureView_ch4) != null));
        giveSurfaces(page(pager, 0));
        View landGarage = page(pager, 0).findViewById(R.id.textureView_ch2);
        // Two streams, because only the first two cameras stream, as on the portrait pages.
        assertTrue(waitFor(() -> showsFrames(landGarage) && box.getStreams().size() == 2));

        // A double tap opens the single-camera pager at the tapped camera, item 1, and shows the
        // menu item that switches back.
        tap(landGarage.findViewById(R.id.ClickedLayout), 2);
        assertTrue(container(main.get()) instanceof FragmentSlidePagerSingleChan);
        assertTrue(((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_switch_2ch).isVisible());
        assertTrue(waitFor(() -> FragmentSlidePagerSingleChan.mViewPager.getAdapter() != null
                && FragmentSlidePagerSingleChan.mViewPager.getCurrentItem() == 1));
    }

    @Test
    public void oneCamera() throws Exception {
        box = StandInBox.start();
        NaviDrawerActivity main = Robolectric.buildActivity(NaviDrawerActivity.class, signIn("admin", "admin123", false))
                .setup().get();
        // With keepAspectRatio off this time, the menu switches straight to the single-camera
        // pager.
        shadowOf(main).clickMenuItem(R.id.action_switch_1ch);
        assertTrue(waitFor(() -> container(main) instanceof FragmentSlidePagerSingleChan && onePage(main, 0) != null));
        View page = onePage(main, 0);
        giveSurfaces(page);
        assertTrue(waitFor(() -> showsFrames(page)));
        assertEquals("Front Door", osdName(page));

        TextureView picture = page.findViewById(R.id.textureView_ch);
        // Pinch: finger 0 stays at x=0 while finger 1 goes from x=200 to x=500 through x=300, so
        // the gap grows from 200 to 800 px; the scale the view ends on is asserted as 2.
        long t = SystemClock.uptimeMillis();
        touch(picture, t, MotionEvent.ACTION_DOWN, 0f);
        touch(picture, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0f, 200f);
        touch(picture, t, MotionEvent.ACTION_MOVE, -100f, 300f);
        touch(picture, t, MotionEvent.ACTION_MOVE, -300f, 500f);
        touch(picture, t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, -300f, 500f);
        touch(picture, t, MotionEvent.ACTION_UP, -300f);
        float[] zoomed = transform(picture);
        assertEquals(2f, zoomed[Matrix.MSCALE_X], 0.01f);
        // While zoomed in, the pager must not take a new touch, so a drag pans the picture instead
        // of changing page.
        assertFalse(FragmentSlidePagerSingleChan.mViewPager.onInterceptTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0)));
        // A one-finger drag from x=50 to x=70 must move the zoomed picture 20 px right and leave
        // the scale alone.
        touch(picture, t, MotionEvent.ACTION_DOWN, 50f);
        touch(picture, t, MotionEvent.ACTION_MOVE, 70f);
        touch(picture, t, MotionEvent.ACTION_UP, 70f);
        assertEquals(zoomed[Matrix.MTRANS_X] + 20f, transform(picture)[Matrix.MTRANS_X], 0.01f);

        ImageView record = page.findViewById(R.id.btn_recording);
        // Recording is checked on the box, through camStatusInfo, rather than only on the button;
        // the button shows an animation while recording and the static record icon after.
        record.performClick();
        assertTrue(waitFor(() -> recording(1)));
        assertTrue(record.getDrawable() instanceof AnimationDrawable);
        record.performClick();
        assertTrue(waitFor(() -> !recording(1)
                && shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.cam_control_record));

        // Both storage permissions are granted before the snapshot is taken.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        page.findViewById(R.id.btn_snapshot).performClick();
        // The snapshot goes to DCIM/<app name>, named date_time as 8 and 6 digits, starts with the
        // JPEG marker byte 0xFF, and is handed to the media scanner.
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                app.getString(R.string.app_name)).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals((byte) 0xFF, Files.readAllBytes(shots[0].toPath())[0]);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].toString()));
        assertEquals(app.getString(R.string.PHOTO_SAVE_SUCCESSFULLY),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AtomicInteger heard = new AtomicInteger();
        AudioFormat[] format = new AudioFormat[1];
        // Counts every byte written to any AudioTrack and keeps the format of the last write.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, f) -> {
            format[0] = f;
            heard.addAndGet(data.length);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            page.findViewById(R.id.btn_voice).performClick();
            // At 8000 Hz, 16-bit mono, audio is 16000 bytes a second, so more than 1600 bytes is
            // over a tenth of a second of sound.
            assertTrue(waitFor(() -> heard.get() > 1600 && box.getStreams().contains("1 audio")));
            assertEquals(8000, format[0].getSampleRate());
            assertEquals(AudioFormat.ENCODING_PCM_16BIT, format[0].getEncoding());
            assertEquals(1, format[0].getChannelCount());
            page.findViewById(R.id.btn_voice).performClick();
            assertTrue(waitFor(() -> !box.getStreams().contains("1 audio")));
        } finally {
            // The listener is registered statically on the shadow, so it is removed even when an
            // assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        page.findViewById(R.id.btn_ptz).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ptz_layout).getVisibility());
        // Tilt up and zoom in are each read back from the box as a position of 1.
        page.findViewById(R.id.ptz_top).performClick();
        page.findViewById(R.id.ptz_zoomin).performClick();
        assertTrue(waitFor(() -> position(1).optInt("tilt") == 1 && position(1).optInt("zoom") == 1));

        page.findViewById(R.id.btn_preset).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.preset_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ptz_layout).getVisibility());
        // Preset buttons become clickable only once loaded; preset 3 is, preset 4 never is.
        assertTrue(waitFor(() -> page.findViewById(R.id.preset_3).isClickable()));
        assertFalse(page.findViewById(R.id.preset_4).isClickable());
        page.findViewById(R.id.preset_2).performClick();
        assertTrue(waitFor(() -> "Driveway".equals(position(1).optString("preset"))));

        View garage = onePage(main, 1);
        // Surfaces are given before the page turns, so once Garage is current its stream replaces
        // camera 1's and exactly "2 video" stays open.
        giveSurfaces(garage);
        FragmentSlidePagerSingleChan.mViewPager.setCurrentItem(1, false);
        assertTrue(waitFor(() -> showsFrames(garage) && box.getStreams().equals(List.of("2 video"))));
    }

    /** An account that may view no camera, then a box that answers "busy". */
    @Test
    public void noCameraOrNoAnswer() throws Exception {
        // The box data gets an extra visitor account with an empty liveview list, which yields the
        // no-camera toast.
        box = StandInBox.start(data -> data + "account name=visitor; password=visitor123; admin=0; liveview=; playback=\n");
        Robolectric.buildActivity(NaviDrawerActivity.class, signIn("visitor", "visitor123", false)).setup();
        assertTrue(waitFor(() -> app.getString(R.string.LIVEVIEW_NO_CAMERA).equals(ShadowToast.getTextOfLatestToast())));

        // The admin sign-in talks to the box, so it is done before the box is made busy.
        Intent main = signIn("admin", "admin123", false);
        box.setBusy(true);
        Robolectric.buildActivity(NaviDrawerActivity.class, main).setup();
        assertTrue(waitFor(() -> app.getString(R.string.GET_LIVEVIEW_INFOS_ERROR).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The guest may not view Garage, so Lobby is third in its list and fourth in the box's (made 16:9 here). */
    @Test
    public void keepAspectRatioTakesEachTilesOwnCamera() throws Exception {
        // Only the named profile text changes, so the tile that shows Lobby must still be sized
        // 16:9.
        box = StandInBox.start(data -> data.replace("profiles=1:800x600", "profiles=1:1280x720"));
        NaviDrawerActivity main = Robolectric.buildActivity(NaviDrawerActivity.class, signIn("guest", "guest123", true))
                .setup().get();
        Fragment pager = container(main);
        ViewPager pages = pager.getView().findViewById(R.id.view_pager);
        assertTrue(waitFor(() -> pages.getAdapter() != null && page(pager, 2) != null));
        giveSurfaces(page(pager, 2));
        // Page 1 of the guest's pager starts at index 2 of its own list, which is Lobby.
        pages.setCurrentItem(1, false);
        View lobby = page(pager, 2).findViewById(R.id.textureView_ch1);
        assertEquals("Lobby", osdName(lobby));
        assertKeeps1280x720(lobby.findViewById(R.id.textureView_ch));
    }

    /** Signs in as the server list does, with these live-view settings saved for the account. */
    private Intent signIn(String account, String password, boolean keepAspectRatio) {
        // Returns the intent that opens NaviDrawerActivity for this account on the box.
        Intent main = StandInBox.signIn(app, box, account, password, NaviDrawerActivity.class);
        // Defaults with both overlays on, so tiles show camera name and FPS, which the helpers
        // below read.
        SettingsObj settings = new SettingsObj().getDefault();
        settings.setOSDCameraName(true);
        settings.setOSDFrameRate(true);
        settings.setKeepAspectRatio(keepAspectRatio);
        UtilSettings.getInstance().saveSettings(app, settings);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this latch falls only after
        // any save queued there earlier has run.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(waitFor(() -> saved.getCount() == 0));
        return main;
    }

    private static Fragment container(NaviDrawerActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The view of the multi-channel page that starts at this camera. */
    private static View page(Fragment pager, int first) {
        // Pages are found by their idxCamera argument; a page whose view is not yet made is
        // skipped, so callers get null and keep polling.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("idxCamera") == first && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    private static View onePage(NaviDrawerActivity main, int camera) {
        for (Fragment f : container(main).getChildFragmentManager().getFragments()) {
            // Only single-camera fragments count, and the returned view may still be null.
            if (f instanceof FragmentLiveViewSingleChan && f.getArguments().getInt("idxCamera") == camera) {
                return f.getView();
            }
        }
        return null;
    }

    /** Hands each TextureView the surface it makes once drawn, as it then tells its listener (Robolectric draws none). */
    private static void giveSurfaces(View view) {
        // Views that already have a texture are skipped, so calling this again on a page does not
        // fire the listener twice.
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null) {
            TextureView picture = (TextureView) view;
            SurfaceTexture texture = new SurfaceTexture(0);
            picture.setSurfaceTexture(texture);
            picture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, picture.getWidth(), picture.getHeight());
        }
        // Walks every descendant, so one call covers all tiles of a page.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    private static boolean showsFrames(View tile) {
        // Streaming means a non-zero first digit, for example "[FPS:12.5]" matches and "[FPS:0]"
        // does not.
        return ((TextView) tile.findViewById(R.id.osd_fps)).getText().toString().matches("\\[FPS:[1-9][0-9.]*]");
    }

    private static String osdName(View tile) {
        return ((TextView) tile.findViewById(R.id.osd_camera_name)).getText().toString();
    }

    private static void assertKeeps1280x720(TextureView picture) {
        assertTrue(picture.getLayoutParams().width > 0);
        // Height must be width*720/1280 within 1, since layout rounds; a width of 1080 gives
        // 607.5, so 607 or 608 pass.
        assertEquals(picture.getLayoutParams().width * 720 / 1280, picture.getLayoutParams().height, 1);
    }

    private static void tap(View view, int taps) {
        long t = SystemClock.uptimeMillis();
        // Taps are 100 ms apart, each held 10 ms, and half a second of main-looper time then lets
        // delayed tap handling run.
        for (int i = 0; i < taps; i++, t += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10f, 10f, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** One touch event with a finger at (x, 100) for each x. */
    private static void touch(View view, long t, int action, float... xs) {
        // Pointer ids follow the index in xs, and every finger sits at y=100; for a pointer down
        // or up the caller sets the pointer index in action.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 100f;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    private static float[] transform(TextureView view) {
        float[] values = new float[9];
        // A null argument makes getTransform return a new matrix, whose nine values are copied
        // out.
        view.getTransform(null).getValues(values);
        return values;
    }

    /** A call to the box as the app makes it, in the signed-in session. */
    private JSONObject call(String cgi, String... params) throws JSONException {
        // params are name/value pairs in order; the session id is added under "sid" as the app
        // sends it.
        Map<String, String> form = new HashMap<>();
        form.put("sid", User.sid);
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        return new JSONObject(new LoginTool(app).cgi_return_msg(app, "/apps/nvr/common/" + cgi, form));
    }

    private boolean recording(int camera) {
        try {
            // Looks the camera up by id in the status list; a camera not listed counts as not
            // recording.
            JSONArray list = call("camStatusInfo.cgi").getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("id") == camera) {
                    return list.getJSONObject(i).getInt("manual_rec_btn_status") == 1;
                }
            }
            return false;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject position(int camera) {
        try {
            // The "get" action returns the camera's current position, from which tilt, zoom and
            // preset are read.
            return call("camera_ptz.cgi", "Cameraid", String.valueOf(camera), "action", "get").getJSONObject("Position");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
