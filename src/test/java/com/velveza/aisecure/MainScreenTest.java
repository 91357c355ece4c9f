package com.velveza.aisecure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.event.CameraListActivity;
import com.velveza.aisecure.live_view.FragmentLiveViewSlidePager;
import com.velveza.aisecure.navi_drawer.FragmentEvent;
import com.velveza.aisecure.utils.keeprevive.KeepReviveReceiver;
import com.velveza.aisecure.utils.keeprevive.KeepReviveService;
import com.velveza.library.login.BundleKey;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;
import com.velveza.ui.login.AccountChooser;
import com.velveza.ui.login.ReviveBroadcastReceiver;
import com.velveza.ui.login.ServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.next;
import static com.velveza.aisecure.StandInBox.serverList;
import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its drawer and the session, from the app's start against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown.
     */
    private NvrBox box;
    /**
     * Only drawerSwitchAndSignOut starts this second box; it stays null otherwise, hence the check
     * in tearDown.
     */
    private NvrBox other;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Statics survive between tests in one JVM, so the session and the shown-activity list are
        // cleared before anything signs in.
        StandInBox.newProcess();
        app = RuntimeEnvironment.getApplication();
        box = StandInBox.start();
    }

    @After
    public void tearDown() {
        box.stop();
        if (other != null) {
            other.stop();
        }
    }

    @Test
    public void drawerSwitchAndSignOut() throws Exception {
        // A second box from the same data file, renamed NVR-Garage and with its mac value
        // replaced.
        other = StandInBox.start(data -> data.replaceFirst("name=NVR-Lab", "name=NVR-Garage")
                .replaceFirst("mac=[^;]*", "mac=02:A0:00:5A:0C:01"));
        StandInBox.signIn(app, other, "guest", "guest123");
        StandInBox.signIn(app, box, "admin", "admin123");
        StandInBox.newProcess();

        ServerList list = serverList();
        ((ListView) list.findViewById(R.id.lvFavorite)).getAdapter().getView(0, null, null)
                .findViewById(R.id.content).performClick();
        NaviDrawerActivity main = next(NaviDrawerActivity.class);
        assertEquals("NVR-Lab", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
        assertTrue(fragment(main) instanceof FragmentLiveViewSlidePager);
        ListView drawer = main.findViewById(R.id.navi_drawer_list);
        // Eight drawer rows; position 7, the last, is the one tapped below that switches to
        // NVR-Garage.
        assertEquals(5 + 1 + 2, drawer.getAdapter().getCount());

        // Set before the switch, so the main screen that opens after it shows FragmentEvent
        // instead of Live View, as asserted below.
        app.getSharedPreferences("AI_MUSICS_PREF", 0).edit().putBoolean(Define.TO_EVENT_PAGE, true).commit();
        drawer.performItemClick(null, 7, 7);
        // The switch signs in on background work, so the looper runs until User.serverName names
        // the other box.
        assertTrue(waitFor(() -> "NVR-Garage".equals(User.serverName)));
        main = next(NaviDrawerActivity.class);
        assertTrue(fragment(main) instanceof FragmentEvent);

        // Kept here because the sign-out clears User.sid, as checked below.
        String sid = User.sid;
        main.findViewById(R.id.header_sign_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted, so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServerList.class.getName(), StandInBox.started());
        assertTrue(waitFor(() -> User.sid == null));
        Map<String, String> revive = new HashMap<>();
        revive.put("act", "revive");
        revive.put("sid", sid);
        // Each try sends act=revive with the old sid through the app's own LoginTool; the test
        // passes once a reply contains 5002 within waitFor's 20 s.
        assertTrue(waitFor(() -> new LoginTool(app).cgi_return_msg(app, Define.LOGINCGI, revive).contains("5002")));
    }

    @Test
    public void sessionRevivedAcrossAccountSwitchUntilDropped() {
        // Two accounts on the same box, so the tap on its row opens AccountChooser, answered by
        // account("admin").
        StandInBox.signIn(app, box, "keeper", "keeper123");
        StandInBox.signIn(app, box, "admin", "admin123");
        StandInBox.newProcess();
        ((ListView) serverList().findViewById(R.id.lvFavorite)).getAdapter().getView(0, null, null)
                .findViewById(R.id.content).performClick();
        account("admin");
        NaviDrawerActivity main = next(NaviDrawerActivity.class);
        // Robolectric runs no started service by itself, so the service is built from the intent
        // the app started; onDestroy in finally ends it even when an assertion fails.
        KeepReviveService service = Robolectric.buildService(KeepReviveService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().get();
        try {
            ((ListView) main.findViewById(R.id.navi_drawer_list)).performItemClick(null, 6, 6);
            account("keeper");
            next(NaviDrawerActivity.class);
            assertEquals("keeper", User.account);
            // For 6 s no session timeout shows while the box still holds the session: waitFor
            // returns false once that time runs out.
            assertFalse(waitFor(this::sessionTimeoutShown, 6000));

            // Once the box forgets every session, the next revival fails and the timeout dialog
            // appears.
            box.dropSessions();
            assertTrue(waitFor(this::sessionTimeoutShown));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ServerList.class.getName(), StandInBox.started());
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void reviveBroadcastMarksTheSessionForRevival() {
        app.sendBroadcast(new Intent(app, ReviveBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // revive_session is static; finally resets it so later tests start with it false.
            assertTrue(LoginTool.revive_session);
        } finally {
            LoginTool.revive_session = false;
        }
    }

    @Test
    public void sessionLostUnderAnotherScreen() {
        StandInBox.signIn(app, box, "admin", "admin123");
        StandInBox.newProcess();
        ((ListView) serverList().findViewById(R.id.lvFavorite)).getAdapter().getView(0, null, null)
                .findViewById(R.id.content).performClick();
        next(NaviDrawerActivity.class);
        // Opens another screen over the main one, with a camera list holding no cameras.
        app.startActivity(new Intent(app, CameraListActivity.class).putExtra("cameraList", "{\"CameraList\":[]}")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        CameraListActivity cameras = next(CameraListActivity.class);
        // KeepReviveService's broadcast, with the receiving activity as its context as on a device
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof KeepReviveReceiver) {
                wrapper.getBroadcastReceiver().onReceive(cameras, new Intent("KeepRevive").putExtra("ReviveFail", true));
            }
        }
        assertTrue(sessionTimeoutShown());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm closes the camera screen; back() destroys it and resumes the main screen,
        // which then starts ServerList.
        assertTrue(cameras.isFinishing());
        StandInBox.back();
        assertEquals(ServerList.class.getName(), StandInBox.started());
    }

    @Test
    public void networkLossReleasesP2P() {
        StandInBox.signIn(app, box, "admin", "admin123");
        SharedPreferences pref = app.getSharedPreferences("AI_MUSICS_PREF", 0);
        // login_type is written during the sign-in, so it is overwritten only after it exists.
        assertTrue(waitFor(() -> pref.contains("login_type")));
        pref.edit().putString("login_type", BundleKey.loginType.P2P.name()).commit();
        app.startActivity(new Intent(app, NaviDrawerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        next(NaviDrawerActivity.class);
        // Only logs written after the network loss are counted.
        ShadowLog.clear();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one line under that tag after the single connectivity broadcast.
        assertEquals(1, ShadowLog.getLogsForTag("OrbwebP2PManager").size());
    }

    /**
     * True only when the latest alert dialog is showing with the SESSION_TIMEOUT text; before any
     * alert, getLatestAlertDialog gives null.
     */
    private boolean sessionTimeoutShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && app.getString(R.string.SESSION_TIMEOUT).equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    /**
     * Builds the AccountChooser the app started last and taps the row whose text_account shows
     * account.
     */
    private void account(String account) {
        AccountChooser chooser = next(AccountChooser.class);
        StandInBox.row(chooser.findViewById(R.id.listview_account), R.id.text_account, account).performClick();
    }

    /**
     * Whatever fragment the main screen holds in its container, for instanceof checks.
     */
    private static Object fragment(NaviDrawerActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
