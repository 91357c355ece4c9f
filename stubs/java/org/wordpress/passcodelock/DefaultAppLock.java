// Stand-in for the PasscodeLock library's default app lock (org.wordpress.passcodelock, not served
// by any registry in the form the app calls): a four-digit passcode kept as a salted SHA-256 hash
// in SharedPreferences, asked for by PasscodeUnlockActivity whenever the app comes back to an
// activity that is not disabled.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class DefaultAppLock implements Application.ActivityLifecycleCallbacks {
    static final String PREFS_NAME = "passcode_lock";
    static final String KEY_HASH = "passcode_hash";
    static final String KEY_SALT = "passcode_salt";

    private final Application application;
    private final SharedPreferences prefs;
    private String[] disabledActivities = new String[0];
    private int startedActivities;
    private boolean unlocked;

    DefaultAppLock(Application application) {
        this.application = application;
        this.prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PasscodeUnlockActivity.verified = false;
    }

    Application getApplication() {
        return application;
    }

    void enable() {
        application.registerActivityLifecycleCallbacks(this);
    }

    void disable() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    /** Activities, by simple class name, that never ask for the passcode. */
    public void setDisabledActivities(String[] activityNames) {
        disabledActivities = activityNames == null ? new String[0] : activityNames.clone();
    }

    /** True while a passcode is set. */
    public boolean isPasswordLocked() {
        return prefs.contains(KEY_HASH);
    }

    /** Sets a new passcode, or turns the lock off for null. */
    void setPassword(String passcode) {
        if (passcode == null) {
            prefs.edit().remove(KEY_HASH).remove(KEY_SALT).apply();
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs.edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, hash(salt, passcode))
                .apply();
    }

    boolean verifyPassword(String passcode) {
        String stored = prefs.getString(KEY_HASH, null);
        String salt = prefs.getString(KEY_SALT, null);
        if (stored == null || salt == null || passcode == null) {
            return false;
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII),
                hash(Base64.decode(salt, Base64.NO_WRAP), passcode).getBytes(StandardCharsets.US_ASCII));
    }

    /** Lets the app through until it next goes to the background. */
    void unlock() {
        unlocked = true;
    }

    private void lock() {
        unlocked = false;
        PasscodeUnlockActivity.verified = false;
    }

    private static String hash(byte[] salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return Base64.encodeToString(digest.digest(passcode.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isDisabled(Activity activity) {
        return activity instanceof PasscodeUnlockActivity
                || Arrays.asList(disabledActivities).contains(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!unlocked && isPasswordLocked() && !isDisabled(activity)) {
            activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        // The lock comes back as soon as the last started activity stops, with no grace period;
        // the library's app lock instead waits out a timeout after the app loses focus before it
        // asks for the passcode again.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            lock();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
