package com.velveza.ui.uploadhelper;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;

import com.velveza.aisecure.StandInBox;
import com.velveza.library.login.upload.UploadUser;
import com.velveza.task.database.TaskDBHelper;
import com.velveza.task.define.TaskDefine;
import com.velveza.task.define.TaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import nvr.NvrBox;

import static com.velveza.aisecure.StandInBox.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Uploads queued by a caller through UploadHelper, to the stand-in box, after a sign-in to it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NvrBox box;

    @Before
    public void setUp() throws Exception {
        StandInBox.reset(UploadHelper.class, TaskDBHelper.class);
        UploadUser.setSid(null);
        UploadUser.setHostId(null);
        box = StandInBox.start();
        StandInBox.signIn(app, box, "admin", "admin123");
    }

    /** Lets the queue run to its end (the upload sign-out), which else reaches into the next test. */
    @After
    public void tearDown() {
        waitFor(() -> !UploadHelper.getInstance(app).isUploading());
        box.stop();
    }

    /** A local file of size bytes. */
    public static File file(Context context, String name, int size) throws IOException {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), NvrBox.fileBytes("/local/" + name, size));
        return file;
    }

    /** The caller's part: a task and its files queued through UploadHelper into folder target. */
    public static UploadHelper queue(Context context, String taskId, String target, File... files) {
        UploadHelper helper = UploadHelper.getInstance(context);
        helper.addTaskList(row(taskId, "Phone files", String.valueOf(files.length), null, null));
        for (File file : files) {
            helper.addDetailList(row(taskId, file.getName(), "0", file.getPath(), target));
        }
        return helper;
    }

    private static TaskInfo row(String taskId, String name, String childCount, String path, String target) {
        TaskInfo row = new TaskInfo();
        row.setTaskId(taskId);
        row.setFileName(name);
        row.setChildCount(childCount);
        row.setIsDownload("false");
        row.setIsComplete("false");
        row.setPath(path);
        row.setTargetPath(target);
        row.setMTime(String.valueOf(System.nanoTime()));
        row.setThumbnail("");
        return row;
    }

    /** The state Tasks.db holds for the upload of name ("false", "true" or "error"). */
    public static String state(Context context, String name) {
        List<TaskInfo> rows = TaskDBHelper.getInstance(context).getTaskDetailInfo(false);
        return rows == null ? null : rows.stream().filter(r -> r.getFileName().equals(name)).map(TaskInfo::getIsComplete)
                .findFirst().orElse(null);
    }

    private List<Integer> progress(String name) {
        return StandInBox.broadcasts().stream().filter(i -> TaskDefine.UPLOAD_HELPER.equals(i.getAction())
                && TaskDefine.UPLOAD_UPDATE.equals(i.getStringExtra(TaskDefine.ACTION))
                && name.equals(i.getStringExtra(TaskDefine.FILE_NAME))).map(i -> i.getIntExtra(TaskDefine.PROGRESS, -1))
                .collect(Collectors.toList());
    }

    @Test
    public void queuedFilesReachTheBox() throws Exception {
        File photo = file(app, "garden photo.jpg", 300000);
        File note = file(app, "note.txt", 700);
        queue(app, "u1", "/Public", photo, note).initUpload();
        assertTrue(waitFor(() -> "true".equals(state(app, "garden photo.jpg")) && "true".equals(state(app, "note.txt"))));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), box.getFiles().get("/Public/garden photo.jpg"));
        assertArrayEquals(Files.readAllBytes(note.toPath()), box.getFiles().get("/Public/note.txt"));
        assertTrue(progress("note.txt").contains(100));
    }

    @Test
    public void uploadTheBoxRefusesIsMarkedFailed() throws Exception {
        queue(app, "u1", "/Nowhere", file(app, "note.txt", 700)).initUpload();
        assertTrue(waitFor(() -> !"false".equals(state(app, "note.txt"))));
        assertEquals("error", state(app, "note.txt"));
        assertTrue(waitFor(() -> StandInBox.broadcasts().stream()
                .anyMatch(i -> TaskDefine.UPLOAD_ERROR.equals(i.getStringExtra(TaskDefine.ACTION)))));
    }

    @Test
    public void deletingTheUploadInFlightLeavesTheNextOneRunning() throws Exception {
        File a = file(app, "a.txt", 700), b = file(app, "b.txt", 700), c = file(app, "c.txt", 700);
        box.setSlow(1000);
        UploadHelper helper = queue(app, "u1", "/Public", a, b, c);
        helper.initUpload();
        assertTrue(waitFor(helper::isUploading));
        // the task screen's delete: the row in flight, then the queue moves on
        assertTrue(helper.deleteDetail("u1", a.getPath()));
        helper.checkNextUpload();
        // a row that waits is deleted without stopping the upload of b
        assertFalse(helper.deleteDetail("u1", c.getPath()));
        assertTrue(waitFor(() -> "true".equals(state(app, "b.txt"))));
    }

    /**
     * The photo app of the family (its own package name) uploads to the box's photo gallery. On the JVM's
     * HTTP stack (not Android's) its upload ends in an error after the body went out: it flushes the request
     * stream after closing it, and retries. So these tests read the first body the box got and the progress.
     */
    private Context photoApp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed5eed5eed5eed");
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.velveza.aifoto";
            }
        };
    }

    private String firstUploadSize(String path) {
        return box.getUploads().stream().filter(u -> u.get("path").equals(path)).map(u -> u.get("size")).findFirst().orElse(null);
    }

    @Test
    public void photoUploadProgressCountsTheBytesSent() throws Exception {
        queue(photoApp(), "u1", "7", file(app, "big.jpg", 3 << 20)).initUpload();
        assertTrue(waitFor(() -> !progress("big.jpg").isEmpty()));
        assertEquals(66, (int) progress("big.jpg").get(0));
    }

    @Test
    public void deletingAFinishedPhotoKeepsTheNextUploadWhole() throws Exception {
        Context photoApp = photoApp();
        File first = file(app, "first.jpg", 5000);
        UploadHelper helper = queue(photoApp, "u1", "7", first);
        helper.initUpload();
        assertTrue(waitFor(() -> firstUploadSize("/Public/first.jpg") != null && !helper.isUploading()));
        helper.deleteDetail("u1", first.getPath());

        queue(photoApp, "u2", "7", file(app, "second.jpg", 5000)).checkNextUpload();
        assertTrue(waitFor(() -> firstUploadSize("/Public/second.jpg") != null));
        assertEquals("5000", firstUploadSize("/Public/second.jpg"));
    }
}
