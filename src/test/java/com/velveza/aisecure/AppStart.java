package com.velveza.aisecure;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveza.ui.GdprActivity;
import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start with Robolectric as its host (README: "Start"): the Application comes from the
 * manifest, LaunchPageActivity is launched as the launcher would, and each screen that comes up is
 * printed with what it shows. The user's part, accepting the consent, is done with a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity launch = LaunchPageActivityTest.launch().get();
        show(launch);

        Intent next = shadowOf(launch).getNextStartedActivityForResult().intent;
        Activity consent = Robolectric.buildActivity(GdprActivity.class, next).setup().get();
        show(consent);

        System.out.println("-- tap Accept");
        StandInBox.tap(consent.getWindow().getDecorView(), consent.getString(R.string.ACCEPT));
        shadowOf(launch).receiveResult(next, shadowOf(consent).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent list = shadowOf(launch).getNextStartedActivity();
        show(Robolectric.buildActivity(ServerList.class, list).setup().get());
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
