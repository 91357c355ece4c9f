/*
 * Tests downloads from a box, queued the way a caller app does it. queueAndStart writes one task
 * row and one detail row per path into Tasks.db, hands over the session cookie, starts
 * BlankActivity with the sid, and then runs the service it asks for. allDone reports when every
 * detail row is complete. The first test downloads to a tree URI and checks each file's bytes and
 * its final progress broadcast. The second pauses a download partway through and checks that the
 * next request resumes from the offset saved in fileDownloading.
 */
package com.velveza.ui.downloadhelper;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;
import com.velveza.task.initiator.BlankActivity;
import com.velveza.task.initiator.TaskService;
import com.velveza.ui.localhelper.LocalHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads queued by a caller in Tasks.db and started through BlankActivity, from the stand-in box. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NvrBox box;

    @Before
    public void setUp() throws Exception {
        // The same four singletons are reset as in TaskServiceTest, so each test starts with empty
        // queues and a fresh database.
        StandInBox.reset(DownloadHelper.class, TaskDBHelper.class, LocalHelper.class, TaskService.class);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // A new box is started for each test and stopped in tearDown.
        box = StandInBox.start();
    }

    @After
    public void tearDown() {
        box.stop();
    }

    /** The caller's part: rows in Tasks.db, the session cookie, BlankActivity with the sid, and the service it asks for. */
    public static void queueAndStart(Application app, NvrBox box, String target, String... paths) {
        StandInBox.signIn(app, box, "admin", "admin123");
        // DownloadHelper makes its own requests, so it needs the cookie from the sign-in above.
        DownloadHelper.setCookie(WebServer.getCookie());
        TaskDBHelper db = TaskDBHelper.getInstance(app);
        // One task row, "t1", whose count is the number of paths.
        db.insertTaskInfo("t1", String.valueOf(paths.length), "true", "Box files", "0", "1", "");
        for (int i = 0; i < paths.length; i++) {
            // The path is split at the last slash, for example "/Public/Snapshots/front door.jpg"
            // gives dir "/Public/Snapshots" and name "front door.jpg".
            String dir = paths[i].substring(0, paths[i].lastIndexOf('/'));
            String name = paths[i].substring(dir.length() + 1);
            String url = WebServer.getIpUrl() + "/portal/apis/fileExplorer/download.cgi?act=download&path=" + dir + "&file=" + name;
            // Each detail row starts with isComplete "false", and its index follows the order of
            // the given paths.
            db.insertTaskDetailInfo("t1", "true", url, name, target, "false", "0", String.valueOf(i), "");
        }
        db.startTransaction();
        Robolectric.buildActivity(BlankActivity.class, new Intent().putExtra("sid", User.sid)).setup();
        // BlankActivity only asks for TaskService. The service is then built from that exact
        // intent and started with start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TaskService.class, service).create().startCommand(0, 1);
    }

    public static boolean allDone(Application app) {
        ArrayList<TaskInfo> rows = TaskDBHelper.getInstance(app).getTaskDetailInfo(true);
        // A null result counts as not done. An empty list counts as done, because allMatch is true
        // when there are no rows.
        return rows != null && rows.stream().allMatch(r -> r.getIsComplete().equals("true"));
    }

    @Test
    public void queuedFilesEndInTheDownloadFolder() throws Exception {
        // A tree target is staged in .temp and copied into LocalHelper's folder (none picked: the storage root).
        queueAndStart(app, box, "content://com.android.externalstorage.documents/tree/primary%3ADownload",
                "/Public/manual.pdf", "/Public/Snapshots/front door.jpg", "/Public/NOTES");
        // The notes file has no extension, so the target must accept names without one.
        assertTrue(waitFor(() -> allDone(app)));

        File root = Environment.getExternalStorageDirectory();
        for (String path : new String[]{"/Public/manual.pdf", "/Public/Snapshots/front door.jpg", "/Public/NOTES"}) {
            File file = new File(root, path.substring(path.lastIndexOf('/') + 1));
            // Each file ends up at the storage root under its own name and must match the box's
            // bytes exactly.
            assertArrayEquals(path, box.getFiles().get(path), Files.readAllBytes(file.toPath()));
            // Every file must also have sent a DOWNLOAD_UPDATE broadcast with progress 100.
            assertTrue(StandInBox.broadcasts().stream().anyMatch(i -> TaskDefine.DOWNLOAD_HELPER.equals(i.getAction())
                    && TaskDefine.DOWNLOAD_UPDATE.equals(i.getStringExtra(TaskDefine.ACTION))
                    && file.getName().equals(i.getStringExtra(TaskDefine.FILE_NAME))
                    && i.getIntExtra(TaskDefine.PROGRESS, 0) == 100));
        }
    }

    @Test
    public void pausedDownloadResumesFromItsSavedOffset() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        queueAndStart(app, box, folder.getPath(), "/Public/Exports/clip.mkv");
        DownloadHelper helper = DownloadHelper.getInstance(app);
        // The pause comes only after some progress has been saved to the database, so the resume
        // has a non-zero offset to use.
        assertTrue(waitFor(() -> savedOffset() > 0));
        helper.pauseDownload();
        long end = System.currentTimeMillis() + 1500;
        // Waits 1.5 seconds so the paused transfer has stopped before the download is checked and
        // started again.
        waitFor(() -> System.currentTimeMillis() > end);
        helper.checkDownloadAvailable();
        assertTrue(waitFor(() -> allDone(app)));

        assertArrayEquals(box.getFiles().get("/Public/Exports/clip.mkv"), Files.readAllBytes(new File(folder, "clip.mkv").toPath()));
        Map<String, String> last = box.getDownloads().get(box.getDownloads().size() - 1);
        // The last request asks for a range that starts at a non-zero offset and ends at byte
        // 8191, so it resumed instead of starting over.
        assertTrue(last.get("range"), last.get("range").matches("bytes=[1-9][0-9]*-8191"));
        // After completion no saved offset remains, because savedOffset returns 0 when there is no
        // row.
        assertEquals(0, savedOffset());
    }

    private long savedOffset() {
        try (android.database.Cursor c = new DownloadDBHelper(app).getReadableDatabase()
                .rawQuery("SELECT downLength FROM fileDownloading", null)) {
            // An empty table gives 0, the same value as a row that has made no progress.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
