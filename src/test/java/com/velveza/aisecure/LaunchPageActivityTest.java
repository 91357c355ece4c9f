/*
 * launch and launchToServerList start the app the way the launcher does, and the other test
 * classes reuse them. The test walks the first run from the consent screen to ServerList and times
 * the launch page's delay to the millisecond.
 */
package com.velveza.aisecure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.velveza.ui.GdprActivity;
import com.velveza.ui.TypeApp;
import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchPageActivityTest {

    /** Starts the app as the launcher does. */
    public static ActivityController<LaunchPageActivity> launch() {
        return Robolectric.buildActivity(LaunchPageActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Starts the app with the consent given; the intent the launch page opens after its 2 s. */
    public static Intent launchToServerList() {
        // Without the stored consent the launch page would open GdprActivity instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit()
                .putBoolean("ShouldShow", false).commit();
        ActivityController<LaunchPageActivity> launch = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(launch.get().isFinishing());
        // The started intent stays recorded on the shadow after destroy, so the full lifecycle can
        // end first.
        launch.pause().stop().destroy();
        return shadowOf(launch.get()).getNextStartedActivity();
    }

    @Test
    public void firstRunAsksConsentThenOpensServerList() {
        Activity launch = launch().get();
        Intent consent = shadowOf(launch).getNextStartedActivity();
        assertEquals(GdprActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals(9633, shadowOf(launch).getNextStartedActivityForResult().requestCode);

        Activity gdpr = Robolectric.buildActivity(GdprActivity.class, consent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) gdpr.findViewById(android.R.id.content)).getChildAt(0);
        // The layout's last child is taken as the Accept button, so reordering activity_gdpr
        // breaks this step.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertTrue(gdpr.isFinishing());
        assertFalse(gdpr.getSharedPreferences("GDPR", Context.MODE_PRIVATE).getBoolean("ShouldShow", true));

        shadowOf(launch).receiveResult(consent, shadowOf(gdpr).getResultCode(), null);
        // Nothing is started at 1990 ms and ServerList is at 2000 ms, which pins the launch page's
        // delay at 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1990));
        assertNull(shadowOf(launch).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent list = shadowOf(launch).getNextStartedActivity();
        assertEquals(ServerList.class.getName(), list.getComponent().getClassName());
        // ServerList gets the app type, and the NaviDrawerActivity name in class; TypeApp and
        // ServerList must agree on the type value.
        assertEquals(TypeApp.APP_AISECURE, list.getIntExtra("type_app", -1));
        assertEquals(ServerList.APP_AISECURE, TypeApp.APP_AISECURE);
        assertEquals(NaviDrawerActivity.class.getName(), list.getStringExtra("class"));
        assertTrue(launch.isFinishing());

        // A second start with consent stored goes straight to ServerList, and the first launch
        // page has started nothing more.
        assertEquals(ServerList.class.getName(), launchToServerList().getComponent().getClassName());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }
}
