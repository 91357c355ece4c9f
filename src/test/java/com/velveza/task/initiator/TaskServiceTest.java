/*
 * Tests TaskService, started after BlankActivity for a download queued the way
 * DownloadTest.queueAndStart does it. The download tests wait until a notification shows and then
 * check its text, channel and two action buttons, or send a button's PendingIntent and watch
 * broadcasts or DownloadHelper state for the effect. The remaining tests build the service
 * directly to check how many receivers it registers, the instance it exposes, and that an update
 * broadcast with no download rows posts no notification. Shared singletons are reset before each
 * test, and any box that was started is stopped afterwards.
 */
package com.velveza.task.initiator;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.velveza.aisecure.StandInBox;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.downloadhelper.DownloadTest;
import com.velveza.ui.localhelper.LocalHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TaskService, started by BlankActivity for a caller's download: its notification and its receivers. */
@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's NotificationManager shadow records every notification posted while the test
     * runs.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * This stays null in tests that never call download(), which is why tearDown checks it.
     */
    private NvrBox box;

    @Before
    public void setUp() {
        // Resets the download, task database, local-storage and service singletons so that no
        // state carries over from an earlier test.
        StandInBox.reset(DownloadHelper.class, TaskDBHelper.class, LocalHelper.class, TaskService.class);
        // Gives external storage 1 << 20 (1048576) blocks for total, free and available counts, so
        // any free-space check sees room for the download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        if (box != null) {
            box.stop();
        }
    }

    /** Starts the stand-in box and a download of these box files into the Download folder. */
    private void download(String... paths) throws Exception {
        box = StandInBox.start();
        // Downloads go to the plain Download folder under external storage, not to a tree URI.
        DownloadTest.queueAndStart(app, box, new File(Environment.getExternalStorageDirectory(), "Download").getPath(), paths);
    }

    /** The notification of a one-file download from the stand-in box, once it shows. */
    private Notification downloadNotification() throws Exception {
        download("/Public/manual.pdf");
        // Waiting for allDone as well ensures the one-file download has finished before the
        // notification is read.
        assertTrue(waitFor(() -> notifications.size() > 0 && DownloadTest.allDone(app)));
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void downloadNotificationIsPosted() throws Exception {
        Notification n = downloadNotification();
        // The notification's text is the file name, without the box path.
        assertEquals("manual.pdf", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
    }

    @Test
    public void notificationButtonsCarryStartAndCancel() throws Exception {
        Notification n = downloadNotification();
        // Button 0 carries DOWNLOAD_START and button 1 carries DOWNLOAD_CANCEL. Both are read from
        // the intent saved inside each PendingIntent.
        assertEquals(2, n.actions.length);
        assertEquals(TaskDefine.DOWNLOAD_START, shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra(TaskDefine.ACTION));
        assertEquals(TaskDefine.DOWNLOAD_CANCEL, shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra(TaskDefine.ACTION));
        assertEquals("Start", n.actions[0].title.toString());
        assertEquals("Cancel", n.actions[1].title.toString());
    }

    @Test
    public void notificationButtonReachesTheService() throws Exception {
        Notification n = downloadNotification();
        // Broadcasts sent before the tap are counted so that only later ones are searched for the
        // DOWNLOAD_EMPTY reply.
        int sent = StandInBox.broadcasts().size();
        n.actions[0].actionIntent.send();
        // download_start reaches TaskService's receiver, which finds nothing left to download.
        assertTrue(waitFor(() -> StandInBox.broadcasts().stream().skip(sent).anyMatch(i -> TaskDefine.DOWNLOAD_EMPTY.equals(i.getStringExtra(TaskDefine.ACTION)))));
    }

    @Test
    public void notificationNamesTheFileInFlightAfterAFailedOne() throws Exception {
        // missing.pdf sits between two files the box does have, so the queue has to move past a
        // failure.
        download("/Public/manual.pdf", "/Public/missing.pdf", "/Public/Exports/clip.mkv");
        // the box has no missing.pdf: after its retry it is marked "error" and clip.mkv is downloaded
        assertTrue(waitFor(() -> notifications.size() > 0 && "clip.mkv".equals(
                notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)), 40000));
        // the queue ends (missing.pdf "error", the others "true") before the box stops
        assertTrue(waitFor(() -> TaskDBHelper.getInstance(app).getTaskDetailInfo(true).stream()
                .noneMatch(r -> r.getIsComplete().equals("false"))));
    }

    @Test
    public void cancelButtonStopsTheDownloadInProgress() throws Exception {
        download("/Public/Exports/clip.mkv");
        DownloadHelper helper = DownloadHelper.getInstance(app);
        // The download must actually be running before Cancel is sent, or a later stop would prove
        // nothing.
        assertTrue(waitFor(() -> notifications.size() > 0 && helper.isDownloading()));
        // actions[1] is the Cancel button, as checked in notificationButtonsCarryStartAndCancel.
        notifications.getAllNotifications().get(0).actions[1].actionIntent.send();
        assertTrue(waitFor(() -> !helper.isDownloading()));
        // clip.mkv takes the box two seconds; three seconds later it is still not done
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(DownloadTest.allDone(app));
    }

    @Test
    public void serviceStartedTwiceListensOnceUntilDestroyed() {
        // onStartCommand runs twice, with start ids 1 and 2, on one created service.
        ServiceController<TaskService> service = Robolectric.buildService(TaskService.class).create().startCommand(0, 1).startCommand(0, 2);
        // Even after two starts there is exactly one receiver for each helper action, so a second
        // start does not register again.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(TaskDefine.DOWNLOAD_HELPER)).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(TaskDefine.UPLOAD_HELPER)).size());
        // Destroying the service unregisters both receivers, which leaves zero for each action.
        service.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(TaskDefine.DOWNLOAD_HELPER)).size());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(TaskDefine.UPLOAD_HELPER)).size());
    }

    @Test
    public void getInstanceIsTheRunningService() {
        TaskService service = Robolectric.buildService(TaskService.class).create().get();
        // getInstance must return the very object Robolectric created, not a copy.
        assertSame(service, TaskService.getInstance());
    }

    @Test
    public void downloadUpdateWithoutDownloadRowsIsIgnored() {
        // This BlankActivity start queues no rows, so the service that starts has nothing to
        // download.
        Robolectric.buildActivity(BlankActivity.class, new Intent().putExtra("sid", "0123abcd")).setup();
        // The service started is the one BlankActivity asked for, taken from the application's
        // started-service queue.
        Robolectric.buildService(TaskService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // DOWNLOAD_EMPTY confirms the service found no rows before the unrelated update is sent.
        assertTrue(waitFor(() -> StandInBox.broadcasts().stream()
                .anyMatch(i -> TaskDefine.DOWNLOAD_EMPTY.equals(i.getStringExtra(TaskDefine.ACTION)))));
        // an update of another app's download helper (the same action) while this one has no rows
        app.sendBroadcast(new Intent(TaskDefine.DOWNLOAD_HELPER).putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_UPDATE)
                .putExtra(TaskDefine.PROGRESS, 40).putExtra("package", "com.velveza.aidata.phone"));
        // Idling the main looper delivers the broadcast to the service's receiver before the
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No notification appears for an update while this app has no download rows.
        assertEquals(0, notifications.size());
    }
}
