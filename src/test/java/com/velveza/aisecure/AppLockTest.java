/*
 * Checks the reach of the passcode lock with Robolectric: toggle drives the passcode settings
 * screen to switch the lock, locked reads the lock manager's state, and the two tests check that
 * only the launch page runs unguarded and that returning to ServerList after a passcode is set
 * asks for it.
 */
package com.velveza.aisecure;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Setting the text of the screen's edit field is all the passcode screens need; the tests see
     * them react right after each call.
     */
    private static void type(Activity activity, String passcode) {
        ((EditText) activity.findViewById(android.R.id.edit)).setText(passcode);
    }

    /** Turns the passcode on or off on the passcode settings screen opened with the intent. */
    private static ActivityController<PasscodePreferencesActivity> toggle(Intent intent, String passcode, boolean on) {
        ActivityController<PasscodePreferencesActivity> prefs =
                Robolectric.buildActivity(PasscodePreferencesActivity.class, intent).setup();
        prefs.get().findViewById(android.R.id.button1).performClick();
        type(prefs.get(), passcode);
        // Turning the lock on takes the passcode twice, turning it off takes it once.
        if (on) {
            type(prefs.get(), passcode);
        }
        // The status line must show the new state, so a toggle that did not take fails here.
        assertEquals(on ? "Passcode lock is on" : "Passcode lock is off",
                ((TextView) prefs.get().findViewById(android.R.id.text1)).getText().toString());
        return prefs;
    }

    private static boolean locked() {
        return AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked();
    }

    @Test
    public void theAppLockSparesOnlyTheLaunchPage() {
        toggle(new Intent(RuntimeEnvironment.getApplication(), PasscodePreferencesActivity.class), "1234", true)
                .pause().stop();

        Intent list = LaunchPageActivityTest.launchToServerList();
        // Nothing else was started while the launch page ran, so the lock left that page alone.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity serverList = Robolectric.buildActivity(ServerList.class, list).setup().get();
        // The first screen after it, ServerList, asks for the passcode at once.
        assertEquals(PasscodeUnlockActivity.class.getName(),
                shadowOf(serverList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passcodeFromServerListMenuGuardsTheReturn() {
        ActivityController<ServerList> list = Robolectric.buildActivity(ServerList.class,
                LaunchPageActivityTest.launchToServerList()).setup();
        // Runs the work the list posted during setup before its menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        StandInBox.menu(list.get(), R.id.menu_passcode);
        Intent settings = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(PasscodePreferencesActivity.class.getName(), settings.getComponent().getClassName());

        // Stopping the list first makes the later restart a real return to it, and that return is
        // when the lock is asked for.
        list.pause().stop();
        toggle(settings, "1234", true).pause().stop();
        assertTrue(locked());

        list.restart().resume();
        Intent ask = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(PasscodeUnlockActivity.class.getName(), ask.getComponent().getClassName());
        Activity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class, ask).setup().get();
        // A wrong passcode keeps the unlock screen open with verified false; only the right one
        // finishes it and sets verified.
        type(unlock, "4321");
        assertFalse(unlock.isFinishing());
        assertFalse(PasscodeUnlockActivity.verified);
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertTrue(PasscodeUnlockActivity.verified);

        // The same settings intent turns the lock off again, so the test ends with no lock set.
        toggle(settings, "1234", false);
        assertFalse(locked());
    }
}
