/*
 * Each test starts from a fresh StandInBox and cleared static state. The first hands sign-in
 * details to the launch page as Des3-encoded extras; the others sign in once as admin with auto
 * sign-in on through signedInWithAutoSignIn and then check what ServerList does at the next start.
 */
package com.velveza.aisecure;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.login.ServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

import java.time.Duration;

import as.arc.tools.des3.Des3;
import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.next;
import static com.velveza.aisecure.StandInBox.serverList;
import static com.velveza.aisecure.StandInBox.started;
import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in by itself at the app's start: for another app, and for the box with auto sign-in on. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInTest {

    private NvrBox box;
    private Context app;

    @Before
    public void setUp() throws Exception {
        StandInBox.newProcess();
        // selServer is static and outlives a test; autoSignInWaitsForTheAppLock asserts that it
        // stays null, so it must start null.
        ParamHolder.selServer = null;
        app = RuntimeEnvironment.getApplication();
        box = StandInBox.start();
    }

    @After
    public void tearDown() {
        box.stop();
    }

    @Test
    public void anotherAppStartsTheAppSignedIn() throws Exception {
        // Consent is already given, so the launch page goes straight on rather than opening the
        // consent screen.
        app.getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit().putBoolean("ShouldShow", false).commit();
        // The key must exist before Des3.encode is called; account, password, port and SSL flag go
        // encoded, while the host and cloud-id extras go in plain text.
        Des3.createSecretKey();
        Intent intent = new Intent(app, LaunchPageActivity.class)
                .putExtra("Apk_Host", "127.0.0.1")
                .putExtra("Apk_Account", Des3.encode("keeper"))
                .putExtra("Apk_Password", Des3.encode("keeper123"))
                .putExtra("Apk_Port", Des3.encode(String.valueOf(box.getPort())))
                .putExtra("Apk_SSL", Des3.encode("false"))
                .putExtra("Apk_CloudId", "")
                .putExtra("Apk_Is_CloudId", "false");
        Robolectric.buildActivity(LaunchPageActivity.class, intent).setup();
        // Lets the launch page's 2 s delay run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        next(NaviDrawerActivity.class);
        assertEquals("keeper", User.account);
        // The passed-in account is signed in and saved exactly once for its host.
        assertEquals(1, new LoginTool(app).readAccounts(User.hostId).size());
    }

    /** Signs in as admin with auto sign-in on, then starts a new process, as the next app start finds it. */
    private void signedInWithAutoSignIn() {
        Server server = StandInBox.server(box, "admin", "admin123");
        server.setNotifySwitch("1");
        new LoginTool(app).parallelLogin(app, server, null, "nvr", "0");
        // The sign-in does not finish within the call, so the test waits until AUTO_SIGNIN_PREF
        // holds hostId and fails if it never does.
        assertTrue(waitFor(() -> app.getSharedPreferences("AUTO_SIGNIN_PREF", 0).contains("hostId")));
        StandInBox.newProcess();
    }

    @Test
    public void autoSignInWaitsForTheAppLock() {
        signedInWithAutoSignIn();

        // a passcode set, then none, as the passcode settings screen stores them
        app.getSharedPreferences("passcode_lock", 0).edit().putString("passcode_hash", "set").commit();
        serverList();
        // With a passcode stored, the unlock screen comes first and no server is chosen, so auto
        // sign-in holds back.
        assertEquals(PasscodeUnlockActivity.class.getName(), started());
        assertNull(ParamHolder.selServer);

        app.getSharedPreferences("passcode_lock", 0).edit().clear().commit();
        // With the passcode gone, the same start carries on to the main screen signed in as admin.
        serverList();
        next(NaviDrawerActivity.class);
        assertEquals("admin", User.account);
    }

    @Test
    public void musicAppSignsInForItsOwnNasApp() {
        signedInWithAutoSignIn();

        // The same start as the launcher's, but ServerList is asked for the music app type.
        Intent start = LaunchPageActivityTest.launchToServerList().putExtra("type_app", ServerList.APP_AIMUSIC);
        Robolectric.buildActivity(ServerList.class, start).setup();
        // Waits for either an answer dialog or a started screen; a ProgressDialog does not count,
        // and the outcome is checked by the assertion below rather than by waitFor's result.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // the box has the photo app but not the music app
        assertEquals("SoundsGood is not installed on this server.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
