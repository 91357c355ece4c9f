/*
 * Drives CacheManager's trimming of the external cache directory in three steps: a first trim
 * removes the subfolder while a 600 KiB loose file stays; a second trim, once a 500 KiB file
 * brings the loose files to 1100 KiB, removes both; and forceTrimCache removes even a 10-byte
 * file. The .thumbnails folder outlives every trim.
 */
package com.velveza.cache.management;

import android.content.Context;

import com.velveza.aisecure.StandInBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void foldersGoAtOnceLooseFilesOnlyOverTheLimitAndThumbnailsStay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cache = app.getExternalCacheDir();
        File thumbs = file(new File(cache, ".thumbnails"), "t.jpg", 10);
        File folder = file(new File(cache, "clips"), "c.mkv", 10);
        File first = file(cache, "a.jpg", 600 * 1024);

        CacheManager.trimCache(app, true);
        // Trimming finishes on its own time, so each effect is polled for rather than checked at
        // once.
        assertTrue(StandInBox.waitFor(() -> !folder.getParentFile().exists()));
        // Gives the trim time to reach loose files too, so first.exists() shows that it was kept,
        // not merely not yet reached.
        Thread.sleep(300);
        assertTrue(first.exists());

        File second = file(cache, "b.jpg", 500 * 1024);
        CacheManager.trimCache(app, true);
        assertTrue(StandInBox.waitFor(() -> !first.exists() && !second.exists()));
        assertTrue(cache.exists() && thumbs.exists());

        File third = file(cache, "c.jpg", 10);
        CacheManager.forceTrimCache(app, true);
        assertTrue(StandInBox.waitFor(() -> !third.exists()));
        assertTrue(thumbs.exists());
    }

    /**
     * Creates the folder if needed and fills the file with size zero bytes.
     */
    private static File file(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }
}
