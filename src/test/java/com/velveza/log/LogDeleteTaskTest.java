/*
 * Checks that LogDeleteTask removes the AiMusic login log from external storage when its context
 * reports the music app's package name. The file is created and confirmed to exist first, so the
 * final assertion shows that the delete call removed it.
 */
package com.velveza.log;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogDeleteTaskTest {

    @Test
    public void deletesTheLoginLogTheSaveTaskKeepsForTheMusicApp() throws IOException {
        // Only getPackageName is overridden, so the task sees the music app's package while every
        // other call goes to the Robolectric application.
        Context music = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.velveza.aimusics";
            }
        };
        File log = new File(Environment.getExternalStorageDirectory(), "AiMusic/velveza_login_log.txt");
        log.getParentFile().mkdirs();
        log.createNewFile();
        assertTrue(log.exists());

        new LogDeleteTask(music).deleteLogFiles();
        assertFalse(log.exists());
    }
}
