/*
 * Exercises the sign-in paths against the box that StandInBox starts, beginning from the
 * ServerList screen. It covers adding a box by host address or by cloud id, signing in to a saved
 * box with one account or several, and editing, adding or deleting accounts and the box itself.
 * Each test gets a fresh process state, settings database and box in setUp, and stops the box in
 * tearDown. Helpers fill the ServerInfo form, open rows through the list adapters and answer alert
 * dialogs. Checks that wait on sign-in or removal use waitFor. After sign-in, assertions read
 * User, WebServer, shared preferences and LoginTool's tables.
 */
package com.velveza.ui.login;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.setting.HelperSettingsDB;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.library_fcm.UtilFcm;
import com.velveza.library_velveza_ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.menu;
import static com.velveza.aisecure.StandInBox.next;
import static com.velveza.aisecure.StandInBox.serverList;
import static com.velveza.aisecure.StandInBox.started;
import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding, signing in to and managing saved boxes, from the app's start, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Compared with started() to tell that a sign-in reached NaviDrawerActivity.
     */
    private static final String MAIN = NaviDrawerActivity.class.getName();
    /**
     * The box's host id as expected in User, in the auto sign-in preference and in account
     * lookups.
     */
    private static final String HOST_ID = "02A0005A0B01";

    private NvrBox box;
    private Context app;
    private LoginTool loginTool;

    @Before
    public void setUp() throws Exception {
        // Resets process state and the settings database before a new box starts, so each test
        // sees only the boxes and accounts it saves itself.
        StandInBox.newProcess();
        StandInBox.reset(HelperSettingsDB.class);
        app = RuntimeEnvironment.getApplication();
        loginTool = new LoginTool(app);
        box = StandInBox.start();
    }

    @After
    public void tearDown() {
        box.stop();
    }

    @Test
    public void addBoxByHost() throws Exception {
        ServerInfo form = form(serverList(), R.string.ADD_BY_HOST);
        int down;
        // Binding port 0 gets a free port, and try-with-resources closes it again, so signing in
        // to that port should fail to connect instead of reaching the box.
        try (ServerSocket socket = new ServerSocket(0)) {
            down = socket.getLocalPort();
        }
        fill(form, "127.0.0.1:" + down, "admin", "admin123");
        menu(form, R.id.menu_signin);
        // Only asks for some message, since the wording of a connection failure is not fixed.
        assertTrue(error().length() > 0);
        fill(form, "127.0.0.1:" + box.getPort(), "admin", "wrong");
        menu(form, R.id.menu_signin);
        assertEquals("wrong account or password", error());
        assertNull(started());

        fill(form, "127.0.0.1:" + box.getPort(), "admin", "admin123");
        ((ToggleButton) form.findViewById(R.id.toggle_auto)).setChecked(true);
        menu(form, R.id.menu_signin);
        assertTrue(waitFor(() -> MAIN.equals(started())));
        assertEquals("admin", User.account);
        assertEquals(HOST_ID, User.hostId);
        assertEquals("NVR-Lab", User.serverName);
        assertEquals("http://127.0.0.1:" + box.getPort(), WebServer.getIpUrl());
        SharedPreferences pref = app.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        assertEquals("HOST", pref.getString("login_type", null));
        assertEquals("2.7.0.9800", pref.getString("nvrversion", null));
        assertEquals(String.valueOf(box.getPort()), pref.getString("port", null));
        assertEquals(HOST_ID, app.getSharedPreferences("AUTO_SIGNIN_PREF", 0).getString("hostId", null));
        Server saved = loginTool.readTable().get(0);
        assertEquals("NVR-Lab", saved.getServerName());
        // The password is stored encoded rather than as typed; DECODE_PW returns the typed text.
        assertNotEquals("admin123", saved.getPassword());
        assertEquals("admin123", loginTool.DECODE_PW(saved.getPassword()));
    }

    @Test
    public void addBoxByCloudId() {
        // commit writes synchronously, so the cloud address points at the local box's port before
        // the form reads it.
        app.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE).edit()
                .putString(LoginTool.PREF_CLOUD_ADDRESS, "127.0.0.1:" + box.getPort()).commit();
        ServerInfo form = form(serverList(), R.string.ADD_BY_CLOUD_ID);
        fill(form, "lab-nvr", "keeper", "keeper123");
        menu(form, R.id.menu_signin);
        assertTrue(waitFor(() -> MAIN.equals(started())));
        assertEquals("keeper", User.account);
        assertEquals("CLOUD", app.getSharedPreferences("AI_MUSICS_PREF", 0).getString("login_type", null));
        Server saved = loginTool.readTable().get(0);
        assertEquals(Server.LOGINTYPE.CLOUD, saved.getLoginType());
        assertEquals("lab-nvr", saved.getCloudId());
    }

    @Test
    public void signInToSavedBoxAndChooseAccount() {
        // signIn saves this account, and newProcess then clears the signed-in state. With a single
        // saved account, tapping the row signs in directly.
        StandInBox.signIn(app, box, "admin", "admin123");
        StandInBox.newProcess();
        serverRow(serverList(), R.id.content).performClick();
        assertTrue(waitFor(() -> MAIN.equals(started())));
        assertEquals("admin", User.account);

        // A second account on the same box makes the same row tap open AccountChooser instead.
        StandInBox.signIn(app, box, "keeper", "keeper123");
        StandInBox.newProcess();
        serverRow(serverList(), R.id.content).performClick();
        AccountChooser chooser = next(AccountChooser.class);
        accountRow(chooser, "admin").performClick();
        assertTrue(waitFor(() -> MAIN.equals(started())));
        assertEquals("admin", User.account);
    }

    @Test
    public void editAddAccountAndDeleteBox() {
        StandInBox.signIn(app, box, "admin", "admin123");
        // Registers a push token for this box and account, so deleting the box can be checked to
        // remove the registration.
        UtilFcm fcm = UtilFcm.getInstance(app.getPackageName());
        fcm.initDeviceToken(app, "device-token");
        fcm.doRegister(app, HOST_ID, "admin");
        assertTrue(waitFor(() -> box.getPushRegistrations().size() == 1));
        ContentValues settings = new ContentValues();
        settings.put("_mac", HOST_ID);
        settings.put("_account", "admin");
        // A settings row keyed by the box's id and account, which deleting the box must also
        // remove.
        HelperSettingsDB.getInstance(app).getWritableDatabase().insert("table_settings", null, settings);
        StandInBox.newProcess();

        ServerList list = serverList();
        // In edit mode, a row tap opens the ServerInfo form for editing rather than signing in.
        menu(list, R.id.menu_edit);
        serverRow(list, R.id.content).performClick();
        ServerInfo edit = next(ServerInfo.class);
        ((EditText) edit.findViewById(R.id.etDescri)).setText("Lab box");
        // Pressing back on the edit form is what stores the new description.
        edit.onBackPressed();
        assertEquals("Lab box", loginTool.readTable().get(0).getDescri());

        // The add_account view opens a form with no host to enter, which is why fill is given a
        // null host.
        serverRow(list, R.id.add_account).performClick();
        ServerInfo add = next(ServerInfo.class);
        fill(add, null, "keeper", "keeper123");
        menu(add, R.id.menu_signin);
        assertTrue(waitFor(() -> MAIN.equals(started())));
        assertEquals(2, loginTool.readAccounts(HOST_ID).size());

        list = serverList();
        menu(list, R.id.menu_edit);
        serverRow(list, R.id.content).performClick();
        AccountChooser chooser = next(AccountChooser.class);
        // With two accounts the edit-mode tap opens the chooser, and the delete icon on a row asks
        // for confirmation.
        accountRow(chooser, "keeper").findViewById(R.id.icon_delete).performClick();
        yes();
        assertEquals(1, loginTool.readAccounts(HOST_ID).size());

        list = serverList();
        menu(list, R.id.menu_edit);
        // Deleting the box is confirmed with yes(). The server table, push registrations and
        // settings rows are then each polled until empty, since they need not be gone when the
        // click returns.
        serverRow(list, R.id.img_del).performClick();
        yes();
        assertTrue(waitFor(() -> loginTool.readAllServerTable().isEmpty()));
        assertTrue(waitFor(() -> box.getPushRegistrations().isEmpty()));
        assertTrue(waitFor(() -> settingsRows() == 0));
    }

    private static ServerInfo form(ServerList list, int button) {
        menu(list, R.id.menu_add);
        StandInBox.tap(list.findViewById(R.id.drawer), list.getString(button));
        return next(ServerInfo.class);
    }

    private static void fill(ServerInfo form, String host, String account, String password) {
        // A null host leaves etHost as it is, for forms opened from a box already saved.
        if (host != null) {
            ((EditText) form.findViewById(R.id.etHost)).setText(host);
        }
        ((EditText) form.findViewById(R.id.etAccount)).setText(account);
        ((EditText) form.findViewById(R.id.etPassword)).setText(password);
    }

    /** A view of the first row of the list, bound as the list shows it. */
    private static View serverRow(ServerList list, int viewId) {
        // A fresh row is inflated and bound for position 0, so clicks reach the listeners the
        // adapter sets rather than a row on screen.
        return list.mListView.getAdapter().getView(0, null, list.mListView).findViewById(viewId);
    }

    private static View accountRow(AccountChooser chooser, String account) {
        return StandInBox.row(chooser.findViewById(R.id.listview_account), R.id.text_account, account);
    }

    /** The message of the error dialog that comes up next, which is then closed. */
    private static String error() {
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing the dialog means the next error() or yes() must wait for a newly shown dialog
        // instead of finding this one still open.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private static void yes() {
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int settingsRows() {
        SQLiteDatabase db = HelperSettingsDB.getInstance(app).getReadableDatabase();
        // queryNumEntries counts every row in table_settings.
        return (int) android.database.DatabaseUtils.queryNumEntries(db, "table_settings");
    }
}
