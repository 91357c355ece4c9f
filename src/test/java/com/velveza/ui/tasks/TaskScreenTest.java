/*
 * Tests both task screens, the first set's TaskUIContainer and the neo one, over download tasks
 * written straight into TaskDBHelper and upload tasks queued through UploadTest. setUp resets the
 * helper singletons, registers storage figures for external storage, starts a box, signs in and
 * hands the session cookie to DownloadHelper. tearDown lets any upload end before stopping the
 * box. Most scenarios are private methods that a pair of tests runs once per screen class. Row
 * helpers idle the main looper before reading views. waitOffLooper is used where a result posted
 * to the main looper must still be pending when the next tap happens.
 */
package com.velveza.ui.tasks;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.WebServer;
import com.velveza.library.login.upload.UploadUser;
import com.velveza.library_velveza_ui.R;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.initiator.TaskService;
import com.velveza.ui.downloadhelper.DownloadHelper;
import com.velveza.ui.localhelper.LocalHelper;
import com.velveza.ui.uploadhelper.UploadHelper;
import com.velveza.ui.uploadhelper.UploadTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task screen, opened by an intent for either set's TaskUIContainer, over tasks a caller queued. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Downloads are written to save into this folder, and finished files are read back from it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Download");
    private NvrBox box;

    @Before
    public void setUp() throws Exception {
        StandInBox.reset(DownloadHelper.class, UploadHelper.class, TaskDBHelper.class, LocalHelper.class, TaskService.class, UtilNotification.class);
        UploadUser.setSid(null);
        UploadUser.setHostId(null);
        // Registers 1 << 20 blocks total, free and available for external storage, so its free
        // space reads as non-zero under Robolectric.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        box = StandInBox.start();
        StandInBox.signIn(app, box, "admin", "admin123");
        // Hands the cookie from sign-in to DownloadHelper so download requests to the box carry
        // the session.
        DownloadHelper.setCookie(WebServer.getCookie());
    }

    @After
    public void tearDown() {
        // Waits for any upload to stop before the box does.
        waitFor(() -> !UploadHelper.getInstance(app).isUploading());
        box.stop();
    }

    private void download(String taskId, String path, String state, String mtime) {
        // For "/Public/Exports/clip.mkv", dir is "/Public/Exports" and name is "clip.mkv". A path
        // with no '/' would throw here, since lastIndexOf returns -1.
        String dir = path.substring(0, path.lastIndexOf('/'));
        String name = path.substring(dir.length() + 1);
        // The detail's URL asks the box's download.cgi for that path and file. Progress is "100"
        // only when the state is "true", and "0" for "false" or "error".
        TaskDBHelper.getInstance(app).insertTaskDetailInfo(taskId, "true", WebServer.getIpUrl()
                + "/portal/apis/fileExplorer/download.cgi?act=download&path=" + dir + "&file=" + name, name, folder.getPath(),
                state, state.equals("true") ? "100" : "0", mtime, "");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // Returns null if the position is not laid out, so callers rely on the idle binding every
        // row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(RecyclerView list) {
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.taskName)).getText().toString());
        }
        return names;
    }

    private static String state(String name) {
        // Returns the completion state of the first detail with this file name; get() throws if
        // there is none.
        return TaskDBHelper.getInstance(RuntimeEnvironment.getApplication()).getTaskDetailInfo(true).stream()
                .filter(r -> r.getFileName().equals(name)).findFirst().get().getIsComplete();
    }

    /** Each task's files, clear finished, retry, pause and continue, and delete, on either set's screen. */
    private void useScreen(Class<? extends Activity> screen) throws Exception {
        TaskDBHelper db = TaskDBHelper.getInstance(app);
        // Task d1 holds two finished files and d2 one failed file. The second argument of
        // insertTaskInfo matches each task's file count here.
        db.insertTaskInfo("d1", "2", "true", "Manuals", "0", "1", "");
        download("d1", "/Public/a.pdf", "true", "1");
        download("d1", "/Public/b.pdf", "true", "2");
        db.insertTaskInfo("d2", "1", "true", "Export", "0", "2", "");
        download("d2", "/Public/Exports/clip.mkv", "error", "3");
        db.startTransaction();
        UploadTest.queue(app, "u1", "/Public", UploadTest.file(app, "note.txt", 700));

        Activity activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        // The tab strip's first child holds one view per tab, so index 0 is Download and index 1
        // is Upload.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.task_sliding_tabs)).getChildAt(0);
        assertEquals("Download", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Upload", ((TextView) tabs.getChildAt(1)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.task_toolbar);
        RecyclerView downloads = activity.findViewById(R.id.download_task_recycler_view);
        // Tasks are listed as numbered "Tasks N" rows, not under their stored names Manuals and
        // Export.
        assertEquals(List.of("Tasks 1", "Tasks 2"), names(downloads));

        row(downloads, 0).performClick();
        assertEquals(List.of("a.pdf", "b.pdf"), names(downloads));
        // The title adds finished over total files: both of d1's files are done, giving 2/2.
        assertEquals("Tasks 1 (2/2)", toolbar.getTitle().toString());
        activity.onBackPressed();
        assertEquals(List.of("Tasks 1", "Tasks 2"), names(downloads));

        DownloadHelper helper = DownloadHelper.getInstance(app);
        // Row 1 is d2, whose only file failed, so its status icon retries it.
        View retry = row(downloads, 1).findViewById(R.id.statusIcon);
        // the retry waits its three seconds off the click, so the tap returns before them
        long tapped = System.nanoTime();
        retry.performClick();
        assertTrue(System.nanoTime() - tapped < 3_000_000_000L);
        // The same icon then pauses the transfer, so isDownloading is false right after the click.
        // A third tap continues, and the file is polled until its state is "true".
        assertTrue(waitFor(helper::isDownloading));
        row(downloads, 1).findViewById(R.id.statusIcon).performClick();
        assertFalse(helper.isDownloading());
        row(downloads, 1).findViewById(R.id.statusIcon).performClick();
        assertTrue(waitFor(() -> state("clip.mkv").equals("true")));
        // The saved file must match byte for byte what the box holds at that path.
        assertArrayEquals(box.getFiles().get("/Public/Exports/clip.mkv"), Files.readAllBytes(new File(folder, "clip.mkv").toPath()));

        // With all three files done, clearing finished tasks empties the download list.
        toolbar.getMenu().performIdentifierAction(R.id.menu_clear_task, 0);
        assertEquals(List.of(), names(downloads));

        tabs.getChildAt(1).performClick();
        RecyclerView uploads = activity.findViewById(R.id.upload_task_recycler_view);
        // The single upload queued in this scenario shows as one task.
        assertEquals(List.of("Tasks 1"), names(uploads));
        row(uploads, 0).findViewById(R.id.deleteIcon).performClick();
        assertEquals(List.of(), names(uploads));
    }

    @Test
    public void firstSetScreen() throws Exception {
        useScreen(TaskUIContainer.class);
    }

    /** On this set's screen too a tapped download task opens its files (the tap names the app's package). */
    @Test
    public void neoSetScreen() throws Exception {
        useScreen(com.velveza.ui.tasks.neo.TaskUIContainer.class);
    }

    @Test
    public void neoDownloadTaskWithoutFilesOpens() {
        TaskDBHelper db = TaskDBHelper.getInstance(app);
        db.insertTaskInfo("d0", "0", "true", "Emptied", "0", "1", "");
        db.startTransaction();
        Activity activity = Robolectric.buildActivity(com.velveza.ui.tasks.neo.TaskUIContainer.class).setup().get();
        RecyclerView downloads = activity.findViewById(R.id.download_task_recycler_view);
        assertEquals(List.of("Tasks 1"), names(downloads));
        row(downloads, 0).performClick();
        assertEquals(List.of(), names(downloads));
        assertEquals("Tasks 1 (0/0)", ((Toolbar) activity.findViewById(R.id.task_toolbar)).getTitle().toString());
    }

    /** Waits without running the main looper, so results posted to it stay pending. */
    private static boolean waitOffLooper(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 400 rounds, about 20 seconds, then checks once more so the
        // return value reflects the final state.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void neoDeletingTheNextFileKeepsTheQueueGoing() throws Exception {
        box.setSlow(1000);
        UploadHelper helper = UploadTest.queue(app, "u1", "/Public", UploadTest.file(app, "one.txt", 700),
                UploadTest.file(app, "two.txt", 700), UploadTest.file(app, "three.txt", 700));
        Activity activity = Robolectric.buildActivity(com.velveza.ui.tasks.neo.TaskUIContainer.class).setup().get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.task_sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        RecyclerView uploads = activity.findViewById(R.id.upload_task_recycler_view);
        // Tapping the task opens its files, which are polled for since they need not be listed
        // right after the click.
        row(uploads, 0).performClick();
        assertTrue(waitFor(() -> names(uploads).equals(List.of("one.txt", "two.txt", "three.txt"))));
        // The delete view is taken before the upload starts, while two.txt is still at position 1.
        View deleteTwo = row(uploads, 1).findViewById(R.id.deleteIcon);

        helper.initUpload();
        assertTrue(waitFor(helper::isUploading));
        // one.txt is sent and stored; its result waits on the main looper while two.txt is deleted.
        assertTrue(waitOffLooper(() -> "true".equals(UploadTest.state(app, "one.txt"))));
        deleteTwo.performClick();
        assertTrue(waitOffLooper(() -> UploadTest.state(app, "two.txt") == null));
        // three.txt reaching the box shows the queue went on past the deleted file.
        assertTrue(waitFor(() -> box.getFiles().containsKey("/Public/three.txt")));
    }

    private static ViewGroup tabs(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.task_sliding_tabs)).getChildAt(0);
    }

    /** The uploader package's screens: the package name is the build's own. */
    public static class UploaderScreen extends TaskUIContainer {
        /**
         * This package name makes the screen act as the uploader, whose only tab is Upload, as
         * clearInUploader checks.
         */
        @Override
        public String getPackageName() {
            return "com.velveza.aifotouploader";
        }
    }

    public static class NeoUploaderScreen extends com.velveza.ui.tasks.neo.TaskUIContainer {
        @Override
        public String getPackageName() {
            return "com.velveza.aifotouploader";
        }
    }

    /** In the uploader package, whose one page is Upload, clear finished removes the finished upload task. */
    private void clearInUploader(Class<? extends Activity> screen) {
        TaskDBHelper db = TaskDBHelper.getInstance(app);
        // One upload task u1 with a single detail already marked done, which clear finished must
        // remove.
        db.insertTaskInfo("u1", "1", "false", "Phone files", "0", "1", "");
        db.insertTaskDetailInfo("u1", "false", "/sdcard/note.txt", "note.txt", "/Public", "true", "100", "1", "");
        db.startTransaction();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertEquals("Upload", ((TextView) tabs(activity).getChildAt(0)).getText().toString());
        RecyclerView uploads = activity.findViewById(R.id.upload_task_recycler_view);
        assertEquals(List.of("Tasks 1"), names(uploads));
        ((Toolbar) activity.findViewById(R.id.task_toolbar)).getMenu().performIdentifierAction(R.id.menu_clear_task, 0);
        assertEquals(List.of(), names(uploads));
    }

    @Test
    public void firstSetUploaderClearsFinished() {
        clearInUploader(UploaderScreen.class);
    }

    @Test
    public void neoSetUploaderClearsFinished() {
        clearInUploader(NeoUploaderScreen.class);
    }

    /** A tapped upload task whose files still load when the user switches tabs and presses back stays left. */
    private void leaveWhileFilesLoad(Class<? extends Activity> screen) throws Exception {
        UploadTest.queue(app, "u1", "/Public", UploadTest.file(app, "note.txt", 700));
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        tabs(activity).getChildAt(1).performClick();
        RecyclerView uploads = activity.findViewById(R.id.upload_task_recycler_view);
        assertEquals(List.of("Tasks 1"), names(uploads));
        // The tap starts loading the files, and the tab switches and back press leave before they
        // arrive. The waitFor result is ignored on purpose: it only gives the late file list up to
        // 1000 to appear, after which the list must still show the task.
        row(uploads, 0).performClick();
        tabs(activity).getChildAt(0).performClick();
        tabs(activity).getChildAt(1).performClick();
        activity.onBackPressed();
        waitFor(() -> names(uploads).contains("note.txt"), 1000);
        assertEquals(List.of("Tasks 1"), names(uploads));
    }

    @Test
    public void firstSetLeavesFilesThatStillLoad() throws Exception {
        leaveWhileFilesLoad(TaskUIContainer.class);
    }

    @Test
    public void neoSetLeavesFilesThatStillLoad() throws Exception {
        leaveWhileFilesLoad(com.velveza.ui.tasks.neo.TaskUIContainer.class);
    }

    /** The last file of a task deleted while the screen is turned: the turned screen shows the task gone. */
    private void deleteWhileTurned(Class<? extends Activity> screen) throws Exception {
        UploadTest.queue(app, "u1", "/Public", UploadTest.file(app, "note.txt", 700));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        tabs(controller.get()).getChildAt(1).performClick();
        RecyclerView uploads = controller.get().findViewById(R.id.upload_task_recycler_view);
        // Opens the task's files and waits until note.txt is listed, so the delete below acts on
        // the file row.
        row(uploads, 0).performClick();
        assertTrue(waitFor(() -> names(uploads).equals(List.of("note.txt"))));
        row(uploads, 0).findViewById(R.id.deleteIcon).performClick();
        // The removal's result waits on the main looper while the screen is recreated.
        assertTrue(waitOffLooper(() -> UploadTest.state(app, "note.txt") == null));
        // Recreating the activity, as on rotation, must show the deletion that finished while the
        // old one's result was still pending.
        controller.recreate();
        idle();
        assertEquals(List.of(), names(controller.get().findViewById(R.id.upload_task_recycler_view)));
    }

    @Test
    public void firstSetDeleteWhileTurned() throws Exception {
        deleteWhileTurned(TaskUIContainer.class);
    }

    @Test
    public void neoSetDeleteWhileTurned() throws Exception {
        deleteWhileTurned(com.velveza.ui.tasks.neo.TaskUIContainer.class);
    }

    /**
     * A failed file retried from its task's files while another task waits: the retried file's row keeps its
     * pause control while it downloads.
     */
    private void retryWhileAnotherTaskWaits(Class<? extends Activity> screen) {
        TaskDBHelper db = TaskDBHelper.getInstance(app);
        db.insertTaskInfo("d1", "1", "true", "Manuals", "0", "1", "");
        download("d1", "/Public/manual.pdf", "false", "1");
        db.insertTaskInfo("d2", "1", "true", "Export", "0", "2", "");
        download("d2", "/Public/Exports/clip.mkv", "error", "2");
        db.startTransaction();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView downloads = activity.findViewById(R.id.download_task_recycler_view);
        // Row 1 is d2; its files are opened and clip.mkv is retried while d1's unfinished
        // manual.pdf also waits.
        row(downloads, 1).performClick();
        assertEquals(List.of("clip.mkv"), names(downloads));
        row(downloads, 0).findViewById(R.id.statusIcon).performClick();
        // Returns as soon as the icon hides or the file finishes. Either way the icon must still
        // be visible, and d1's file must then complete too.
        waitFor(() -> row(downloads, 0).findViewById(R.id.statusIcon).getVisibility() != View.VISIBLE
                || state("clip.mkv").equals("true"));
        assertEquals(View.VISIBLE, row(downloads, 0).findViewById(R.id.statusIcon).getVisibility());
        assertTrue(waitFor(() -> state("manual.pdf").equals("true")));
    }

    @Test
    public void firstSetRetryKeepsItsControl() {
        retryWhileAnotherTaskWaits(TaskUIContainer.class);
    }

    @Test
    public void neoSetRetryKeepsItsControl() {
        retryWhileAnotherTaskWaits(com.velveza.ui.tasks.neo.TaskUIContainer.class);
    }

    @Test
    public void transferNotificationIsPostedOnAChannel() {
        UtilNotification.getInstance(app).updateNotification("clip.mkv", "Export", 100, 40, true, false);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // The notification must name a channel, and that channel must be registered with the
        // manager, as posting from API 26 requires.
        assertNotNull(posted.getChannelId());
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
    }
}
