/*
 * Robolectric tests that drive the app's Firebase token and message services by hand and check two
 * results: the push registrations the NvrBox records, and the notifications held by the
 * NotificationManager shadow. setUp resets state that outlives a test: the static session id and
 * the static HelperSettingsDB instance. It also stores a GDPR flag and starts a fresh box, which
 * tearDown stops. Each test signs accounts in to that box, then calls refreshToken or message to
 * play the push service. It then polls the box or looks notifications up by their text. The
 * settings and tap tests go on to build the activities the app would open.
 */
package com.velveza.aisecure.fcm;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.velveza.aisecure.LaunchPageActivity;
import com.velveza.aisecure.NaviDrawerActivity;
import com.velveza.aisecure.R;
import com.velveza.aisecure.StandInBox;
import com.velveza.aisecure.navi_drawer.FragmentEvent;
import com.velveza.aisecure.setting.HelperSettingsDB;
import com.velveza.aisecure.setting.UtilSettings;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.User;
import com.velveza.library_fcm.NotificationIdHandleService;
import com.velveza.ui.TypeApp;
import com.velveza.ui.login.DefineLogin;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.login.ServerList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import nvr.NvrBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: the test plays the push service, the stand-in box records the registrations. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Host id of the started box as saved at sign-in; messages carrying it in upper or lower case
     * are both treated as being for a saved box.
     */
    private static final String HOST_ID = "02A0005A0B01";

    private Application app;
    private NvrBox box;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so a session id from an earlier test cannot carry into this one.
        User.sid = null;
        // The helper is a static singleton; closing it and setting the field to null keeps this
        // test from reusing a helper opened in an earlier test's application.
        HelperSettingsDB settings = ReflectionHelpers.getStaticField(HelperSettingsDB.class, "instance");
        if (settings != null) {
            settings.close();
        }
        ReflectionHelpers.setStaticField(HelperSettingsDB.class, "instance", null);
        // commit writes synchronously, so ShouldShow=false is in place before any activity below
        // reads the GDPR preferences.
        app.getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit().putBoolean("ShouldShow", false).commit();
        box = StandInBox.start();
    }

    @After
    public void tearDown() {
        box.stop();
    }

    @Test
    public void tokenRefreshRegistersEverySavedBoxAndDeleteUnregisters() {
        // Two accounts are saved for the one box; the session id is then cleared so no signed-in
        // session is left over when the token is refreshed.
        StandInBox.signIn(app, box, "admin", "admin123");
        StandInBox.signIn(app, box, "keeper", "keeper123");
        User.sid = null;

        refreshToken("tok-1");
        // One registration per saved account, so two are expected, each with the refreshed token.
        assertTrue(StandInBox.waitFor(() -> box.getPushRegistrations().size() == 2));
        for (Map<String, String> r : box.getPushRegistrations()) {
            assertEquals("tok-1", r.get("regId"));
            assertEquals(HOST_ID, r.get("hostId"));
            // "1" is push switched on; the settings test below expects "0" once the switch is
            // turned off.
            assertEquals("1", r.get("pushNotification"));
        }

        Intent list = new Intent(app, ServerList.class).putExtra("type_app", TypeApp.APP_AISECURE)
                .putExtra("class", NaviDrawerActivity.class.getName());
        Robolectric.buildActivity(ServerList.class, list).setup();
        // The delete action works on ParamHolder.selServer, here the first row LoginTool reads
        // from its table, and the broadcast is sent while a ServerList activity exists.
        ParamHolder.selServer = new LoginTool(app).readTable().get(0);
        app.sendBroadcast(new Intent(DefineLogin.ACTION_SERVER_LIST).putExtra("action", DefineLogin.ACTION_DELETE));
        // Deleting the saved server removes every registration the box held for it.
        assertTrue(StandInBox.waitFor(() -> box.getPushRegistrations().isEmpty()));
    }

    @Test
    public void messageShowsOneNotificationPerUuidForSavedBoxOnly() {
        StandInBox.signIn(app, box, "admin", "admin123");

        // A lower-case host id still matches the saved box, and the notification is titled with
        // the app name.
        message(HOST_ID.toLowerCase(), "admin", "uuid-2", "Motion 1");
        Notification shown = notification("Motion 1");
        assertNotNull(shown);
        assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        // Same uuid as the shown message, so no second notification appears.
        message(HOST_ID, "admin", "uuid-2", "Motion 2");
        assertNull(notification("Motion 2"));
        // A host id for which no box is saved shows nothing.
        message("02A000FFFFFF", "admin", "uuid-2b", "Motion 3");
        assertNull(notification("Motion 3"));

        // Once the job has started, six minutes of main-looper time pass; after that the same uuid
        // is shown again, so remembered uuids stop blocking within that time.
        NotificationIdHandleService job = Robolectric.buildService(NotificationIdHandleService.class).create().get();
        assertTrue(job.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        message(HOST_ID, "admin", "uuid-2", "Motion 4");
        assertNotNull(notification("Motion 4"));
    }

    @Test
    public void tappingNotificationSignsInToThatAccountAndOpensEventPage() {
        // The token is stored before either sign-in; admin signs in last, so the message for
        // keeper checks that the tap picks the message's account rather than the latest one.
        refreshToken("tok-3");
        StandInBox.signIn(app, box, "keeper", "keeper123");
        StandInBox.signIn(app, box, "admin", "admin123");
        User.sid = null;

        message(HOST_ID, "keeper", "uuid-3", "Motion at Garage");
        PendingIntent content = notification("Motion at Garage").contentIntent;
        // The content intent must carry FLAG_IMMUTABLE or FLAG_MUTABLE, which Android 12 and later
        // require of every PendingIntent.
        assertNotEquals(0, shadowOf(content).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        // The tap is followed hop by hop: the saved intent starts LaunchPageActivity, its next
        // intent builds ServerList, and ServerList then starts the main activity.
        Intent tap = shadowOf(content).getSavedIntent();
        Activity launch = Robolectric.buildActivity(LaunchPageActivity.class, tap).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        Robolectric.buildActivity(ServerList.class, next).setup();
        // Sign-in runs off the main thread, so the started activity is polled for rather than read
        // at once.
        assertTrue(StandInBox.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals("keeper", User.account);

        Intent main = shadowOf(app).getNextStartedActivity();
        AppCompatActivity navi = Robolectric.buildActivity(NaviDrawerActivity.class, main).setup().get();
        // Idling lets the pending fragment transaction commit before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(navi.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentEvent);
        // After the tap only the tapped account is registered, with the token stored before
        // sign-in.
        assertTrue(StandInBox.waitFor(() -> box.getPushRegistrations().size() == 1));
        assertEquals("keeper", box.getPushRegistrations().get(0).get("account"));
        assertEquals("tok-3", box.getPushRegistrations().get(0).get("regId"));
    }

    @Test
    public void pushSwitchOffInSettingsTellsBoxAndStopsNotifications() {
        refreshToken("tok-4");
        StandInBox.signIn(app, box, "admin", "admin123");
        app.getSharedPreferences(Define.PREF, Context.MODE_PRIVATE).edit().putBoolean(Define.TO_EVENT_PAGE, true).commit();
        AppCompatActivity navi = Robolectric.buildActivity(NaviDrawerActivity.class).setup().get();
        // Opening the main screen registers the signed-in account with push on.
        assertTrue(StandInBox.waitFor(() -> registration("admin", "1")));

        ((ListView) navi.findViewById(R.id.navi_drawer_list)).performItemClick(null, 4, 4);
        // The drawer item at position 4 was clicked above; idling lets its fragment, which holds
        // setting_list, be created.
        shadowOf(Looper.getMainLooper()).idle();
        ListView settings = navi.findViewById(R.id.setting_list);
        // getView with no recycled row builds row 1 afresh, and its switch is clicked; the
        // assertions below expect this to turn push off.
        settings.getAdapter().getView(1, null, settings).findViewById(R.id.item_switch).performClick();
        assertTrue(StandInBox.waitFor(() -> registration("admin", "0")));
        // Besides telling the box, the setting itself is saved as off.
        assertTrue(StandInBox.waitFor(() -> !UtilSettings.getInstance().getSettings(app).isPushNotification()));

        // While push is off, neither case of host id shows a notification.
        message(HOST_ID, "admin", "uuid-4", "Motion while off");
        assertNull(notification("Motion while off"));
        message(HOST_ID.toLowerCase(), "admin", "uuid-5", "Motion while off, host id in lower case");
        assertNull(notification("Motion while off, host id in lower case"));
    }

    private void refreshToken(String token) {
        // The token is stored in these preferences before the instance-id event is delivered to
        // the service.
        app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        Robolectric.buildService(VelvezaFirebaseInstanceIdService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);
    }

    private void message(String hostId, String account, String uuid, String text) {
        // The message text travels under the key "price"; notification() finds it again as
        // EXTRA_TEXT.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("HostId", hostId)
                .putExtra("Account", account).putExtra("Uuid", uuid).putExtra("price", text);
        Robolectric.buildService(VelvezaFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Idling runs any work the service posted to the main looper, so a notification exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first posted notification whose text matches, or null when none does.
     */
    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    /**
     * True only when the box holds exactly one registration, and it has this account and this push
     * value.
     */
    private boolean registration(String account, String push) {
        List<Map<String, String>> list = box.getPushRegistrations();
        return list.size() == 1 && account.equals(list.get(0).get("account"))
                && push.equals(list.get(0).get("pushNotification"));
    }
}
