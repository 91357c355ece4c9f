/*
 * Tests the LocalBrowser activity under Robolectric in two modes. On the current API level it
 * starts the system document-tree picker. The first test returns a tree URI as the picker's
 * result, then checks that LocalHelper holds that tree as a document file and that the permission
 * was persisted. With SDK_INT forced to 19 while the activity is created, it lists external
 * storage directly instead. The second test taps rows to go down into folders and uses the
 * navigation spinner to go back up, checking the listing order and the saved "node" preference.
 */
package com.velveza.ui.localfiles;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velveza.aisecure.StandInBox;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.localhelper.LocalHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download folder picker, LocalBrowser, started by an intent. */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowserTest {

    /**
     * The Robolectric application, used to reach LocalHelper, the content resolver and shared
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets LocalHelper before each test, so the document file checked below comes from this
        // test's pick.
        StandInBox.reset(LocalHelper.class);
    }

    @Test
    public void pickedTreeBecomesTheDownloadFolder() {
        Activity browser = Robolectric.buildActivity(LocalBrowser.class).setup().get();
        // setup() runs create through resume, and by then the browser has asked for the picker;
        // receiveResult needs this same intent to match the result to its request.
        Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        // Both grant flags are set, so the browser can persist read and write access to the tree.
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(browser.isFinishing());
        // The expected URI is the tree URI with "/document/" and the same id appended, which is
        // the root document of that tree.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload",
                LocalHelper.getInstance(app).getDocumentFile().getUri().toString());
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /**
     * Idles the main looper first so pending adapter changes are bound.
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this helper
     * relies on every row being bound.
     */
    private static List<String> names(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.localfile_name)).getText().toString());
        }
        return names;
    }

    /** Before the document tree (API 21) the browser walks the file system; its spinner goes up any number of levels. */
    @Test
    public void folderSpinnerGoesUpTwoLevels() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Music/Rock gives two folder levels to walk down. The files a10 and a2 check the sort: a2
        // is expected before a10, so names are not compared as plain strings, where a10 would come
        // first.
        assertTrue(new File(root, "Music/Rock").mkdirs());
        assertTrue(new File(root, "a10").createNewFile() && new File(root, "a2").createNewFile());

        int sdk = Build.VERSION.SDK_INT;
        // Only create runs under SDK_INT 19, which is enough for the browser to choose its
        // file-system mode. The finally block restores the real level even if create throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        ActivityController<LocalBrowser> controller;
        try {
            controller = Robolectric.buildActivity(LocalBrowser.class).create();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        LocalBrowser browser = controller.start().resume().visible().get();
        RecyclerView list = browser.findViewById(R.id.recycler_view);
        assertEquals(List.of("a2", "a10", "Music"), names(list));
        // Position 2 is Music in the listing just checked. Tapping it shows Rock as the only
        // entry, and tapping Rock shows an empty folder.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(List.of("Rock"), names(list));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(List.of(), names(list));

        ((Spinner) browser.findViewById(R.id.spinner_nav)).setSelection(0);
        assertEquals(List.of("a2", "a10", "Music"), names(list));
        assertEquals(root.getPath(), app.getSharedPreferences("local_files", Context.MODE_PRIVATE).getString("node", null));
    }
}
