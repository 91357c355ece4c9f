/*
 * Turns on the passcode app lock when the process starts, then exempts the launch screen by its
 * simple class name so it opens without a passcode prompt.
 */
package com.velveza.aisecure;

import androidx.multidex.MultiDexApplication;

import org.wordpress.passcodelock.AppLockManager;

public class AiSecureApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // enable default AppLock.
        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);

        String[] activities = {LaunchPageActivity.class.getSimpleName()};
        AppLockManager.getInstance().getCurrentAppLock().setDisabledActivities(activities);
    }
}
