package com.velveza.library_fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Remembers the Uuids of the push messages already shown, so a repeated delivery is dropped. As a
 * job it counts down and forgets each Uuid KEEP_MILLIS after it was inserted; it finishes when
 * none is left.
 */
public class NotificationIdHandleService extends JobService {
    private static final long KEEP_MILLIS = 5 * 60 * 1000;
    /**
     * Uuid to the uptime at which it was inserted.
     */
    private static final Map<String, Long> sPublishedIds = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mCountdown;

    public static synchronized boolean isNotificationPublished(String uuid) {
        return sPublishedIds.containsKey(uuid);
    }

    public static synchronized void insertId(String uuid) {
        sPublishedIds.put(uuid, SystemClock.elapsedRealtime());
    }

    /**
     * Drops the Uuids older than KEEP_MILLIS and returns the delay until the next one expires, or
     * -1 when none is left.
     */
    private static synchronized long clearOldIds() {
        long now = SystemClock.elapsedRealtime();
        long next = -1;
        Iterator<Long> it = sPublishedIds.values().iterator();
        while (it.hasNext()) {
            long left = it.next() + KEEP_MILLIS - now;
            if (left <= 0) {
                it.remove();
            } else if (next == -1 || left < next) {
                next = left;
            }
        }
        return next;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        long next = clearOldIds();
        if (next == -1) {
            return false;
        }
        mCountdown = new Runnable() {
            @Override
            public void run() {
                long next = clearOldIds();
                if (next == -1) {
                    jobFinished(params, false);
                } else {
                    mHandler.postDelayed(this, next);
                }
            }
        };
        mHandler.postDelayed(mCountdown, next);
        return true;
    }

    /**
     * A stopped countdown asks to be run again while Uuids are left.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (mCountdown != null) {
            mHandler.removeCallbacks(mCountdown);
        }
        synchronized (NotificationIdHandleService.class) {
            return !sPublishedIds.isEmpty();
        }
    }
}
