// Stand-in for org.wordpress.passcodelock.AppLockManager from the PasscodeLock library (the form
// the app calls, with setDisabledActivities and PasscodeUnlockActivity.verified, is served by no
// registry).
package org.wordpress.passcodelock;

import android.app.Application;

/** Holds the app lock of the running application. */
public class AppLockManager {
    private static AppLockManager instance;

    private DefaultAppLock currentAppLock;

    private AppLockManager() {
    }

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    /** Creates the default lock for this application and starts watching its activities. */
    public synchronized void enableDefaultAppLockIfAvailable(Application application) {
        if (currentAppLock != null && currentAppLock.getApplication() == application) {
            return;
        }
        if (currentAppLock != null) {
            currentAppLock.disable();
        }
        currentAppLock = new DefaultAppLock(application);
        currentAppLock.enable();
    }

    /** The lock made by enableDefaultAppLockIfAvailable, or null before it. */
    public synchronized DefaultAppLock getCurrentAppLock() {
        return currentAppLock;
    }
}
