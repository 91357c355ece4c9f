/*
 * Checks the drawer's Settings page as admin against an NvrBox. setUp resets the settings helper,
 * starts the box, signs in, gives FCM a device token, builds NaviDrawerActivity, opens drawer item
 * 4, and waits for the list's 11 rows. The tests tap rows and switches, then read back Settings.db
 * through saved(), which briefly swaps the static User.account. They also inspect the box's push
 * registrations, the window flags and the activities the rows start. chooseTranscoding stands in
 * for the round trip through TranscodingActivity, and the version test builds its own one-row
 * adapter.
 */
package com.velveza.aisecure.navi_drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.BuildConfig;
import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.setting.HelperSettingsDB;
import com.velveza.aisecure.setting.SettingsObj;
import com.velveza.aisecure.setting.TranscodingActivity;
import com.velveza.aisecure.setting.UtilSettings;
import com.velveza.aisecure.setting.VersionInfoActivity;
import com.velveza.library.login.User;
import com.velveza.library_fcm.UtilFcm;
import com.velveza.ui.info.InfoList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Settings page (drawer, Settings) against the stand-in box, and the version screen its adapter starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FragmentSettingTest {
    /**
     * Child positions in setting_list; INFORMATION, at 10, is the last of the 11 rows setUp waits
     * for.
     */
    private static final int PUSH = 1, ASPECT = 2, SCREEN = 3, OSD_NAME = 5, OSD_RATE = 6, TRANSCODING = 8, INFORMATION = 10;
    private final Context app = RuntimeEnvironment.getApplication();
    private NvrBox box;
    private ActivityController<NaviDrawerActivity> controller;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Resets the settings helper before the box starts, since the tests compare saved settings
        // against exact values.
        StandInBox.reset(HelperSettingsDB.class);
        box = StandInBox.start();
        StandInBox.signIn(app, box, "admin", "admin123");
        // Gives push handling a device token, so the push switch has one to register with the box.
        UtilFcm.getInstance(app.getPackageName()).initDeviceToken(app, "token-i8");
        controller = Robolectric.buildActivity(NaviDrawerActivity.class).setup();
        ((ListView) controller.get().findViewById(R.id.navi_drawer_list)).performItemClick(null, 4, 4);
        // Lets the fragment transaction and its posted work run before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = controller.get().findViewById(R.id.setting_list);
        // getChildAt in the tests needs every row attached at once, which the tall h1000dp screen
        // allows.
        assertTrue(waitFor(() -> list.getChildCount() == 11));
    }

    @After
    public void tearDown() {
        // Takes the activity down before the box it talks to is stopped.
        controller.pause().stop().destroy();
        box.stop();
    }

    @Test
    public void switchesAreSavedPerBoxAndAccountAndRowsOpenTheirScreens() {
        // One tap toggles each switch, so each of the five ends opposite to where it started.
        for (int row : new int[] {PUSH, ASPECT, SCREEN, OSD_NAME, OSD_RATE}) {
            list.getChildAt(row).findViewById(R.id.item_switch).performClick();
        }
        // OSD_RATE is tapped last, so the test waits on its value before reading all five.
        assertTrue(waitFor(() -> saved("admin").isOSDFrameRate()));
        SettingsObj s = saved("admin");
        // After one tap each, this result means push and screen lock started on and the other
        // three started off.
        assertEquals("false true false true true", s.isPushNotification() + " " + s.isKeepAspectRatio() + " "
                + s.isScreenLocked() + " " + s.isOSDCameraName() + " " + s.isOSDFrameRate());
        // The other account's push setting stays on, so settings are stored per account.
        assertTrue(saved("keeper").isPushNotification());
        // Turning push off is also sent to the box as a registration with pushNotification set to
        // "0".
        assertTrue(waitFor(() -> box.getPushRegistrations().stream().anyMatch(r -> "0".equals(r.get("pushNotification")))));
        // With screen lock off, the window no longer carries FLAG_KEEP_SCREEN_ON.
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Choice 4 on the transcoding screen shows as "1080p" in the row's sub text.
        chooseTranscoding(4);
        assertEquals("1080p", ((TextView) list.getChildAt(TRANSCODING).findViewById(R.id.item_sub_text)).getText().toString());

        list.getChildAt(INFORMATION).performClick();
        assertEquals(InfoList.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A switch saves the settings as they are now, not as the page read them when built. */
    @Test
    public void switchAfterTranscodingChoiceKeepsTheChoice() {
        // Picks choice 2 first, so a later switch save that wrote back the page's first reading
        // would lose it.
        chooseTranscoding(2);
        list.getChildAt(ASPECT).findViewById(R.id.item_switch).performClick();
        assertTrue(waitFor(() -> saved("admin").isKeepAspectRatio()));
        assertEquals("2", saved("admin").getTranscodeIndex());
        // Each save stores the index it read back, which is the one saved before, never the row's key.
        assertEquals("-1", saved("admin").getIndexindb());
    }

    @Test
    public void versionRowShowsTheAppVersion() {
        // A one-row adapter holding only the version string is built directly, outside the page,
        // with the activity's window.
        SettingListAdapter adapter = new SettingListAdapter(controller.get(), new int[] {R.string.aisecure_version},
                controller.get().getWindow());
        adapter.getView(0, null, list).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // Robolectric does not launch started activities, so the version screen is built from the
        // captured intent.
        Activity version = Robolectric.buildActivity(VersionInfoActivity.class, intent).setup().get();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) version.findViewById(R.id.version_info_text)).getText().toString());
    }

    /** Taps the transcoding row, picks a row of TranscodingActivity and hands its result back. */
    private void chooseTranscoding(int position) {
        list.getChildAt(TRANSCODING).performClick();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The transcoding row asks for a result with request code 3.
        assertEquals(3, request.requestCode);
        Activity transcoding = Robolectric.buildActivity(TranscodingActivity.class, request.intent).setup().get();
        ListView choices = transcoding.findViewById(R.id.event_search_list);
        // Lets the choices list lay out its rows before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        choices.getChildAt(position).performClick();
        // Picking a row finishes the transcoding screen and saves the index before any result is
        // handed back, so the wait checks the database first.
        assertTrue(transcoding.isFinishing());
        assertTrue(waitFor(() -> saved("admin").getTranscodeIndex().equals(String.valueOf(position))));
        // Handing back the result is what refreshes the row's sub text.
        shadowOf(controller.get()).receiveResult(request.intent, shadowOf(transcoding).getResultCode(),
                shadowOf(transcoding).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Settings.db holds for this box and the given account. */
    private static SettingsObj saved(String account) {
        // getSettings reads for whatever account is in User.account, so it is swapped and restored
        // in finally, leaving the signed-in account unchanged even if the read throws.
        String current = User.account;
        User.account = account;
        try {
            return UtilSettings.getInstance().getSettings(RuntimeEnvironment.getApplication());
        } finally {
            User.account = current;
        }
    }
}
