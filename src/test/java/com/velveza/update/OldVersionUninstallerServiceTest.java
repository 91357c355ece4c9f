/*
 * Checks that OldVersionUninstallerService offers to uninstall the old download center package.
 * Each test first registers a launcher activity for that package. The service runs from an intent,
 * shows an alert dialog, and on confirm starts an ACTION_DELETE activity for the package. The
 * first test gets that intent from ServerList and also checks that a ticked checkbox stops the
 * next offer. The second starts the service directly with a ".tab" package name.
 */
package com.velveza.update;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velveza.aisecure.LaunchPageActivityTest;
import com.velveza.library.login.R;
import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OldVersionUninstallerServiceTest {

    @Test
    public void downloadAppOffersToRemoveTheOldVersionUntilToldNotToAsk() {
        Application app = RuntimeEnvironment.getApplication();
        installOldDownloadCenter(app);

        // Opening ServerList for the download app is what starts the service; Robolectric only
        // records a started service, so the test takes that intent and runs the service itself.
        Intent start = LaunchPageActivityTest.launchToServerList().putExtra("type_app", ServerList.APP_AIDOWNLOAD);
        Robolectric.buildActivity(ServerList.class, start).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(OldVersionUninstallerService.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1; the second run below uses start id 2.
        Robolectric.buildService(OldVersionUninstallerService.class, service).create().startCommand(0, 1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A service has no activity window, so its dialog must use the overlay window type to
        // appear.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals("An old version of AiDownload is installed. Do you want to remove it?",
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.dialog_submsg_checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog hands button clicks to the main looper as a message, so the looper must run
        // before the delete intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:as.arc.downloadcenter", delete.getDataString());

        // Clears the dialogs already shown, so the null check sees only what the second start
        // shows.
        ShadowAlertDialog.reset();
        // A new service object, so the choice made in the first dialog must be kept outside that
        // object.
        Robolectric.buildService(OldVersionUninstallerService.class, service).create().startCommand(0, 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tabPackageNameOffersToRemoveTheInstalledBasePackage() {
        Application app = RuntimeEnvironment.getApplication();
        installOldDownloadCenter(app);

        // Started without ServerList, carrying only the ".tab" package name.
        Intent service = new Intent(app, OldVersionUninstallerService.class)
                .putExtra("package_name", "as.arc.downloadcenter.tab");
        Robolectric.buildService(OldVersionUninstallerService.class, service).create().startCommand(0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete targets the base package, not the ".tab" name the service was given.
        assertEquals("package:as.arc.downloadcenter", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a MAIN/LAUNCHER activity for the package, so package manager lookups for it find
     * an installed, launchable app.
     */
    private static void installOldDownloadCenter(Application app) {
        ComponentName old = new ComponentName("as.arc.downloadcenter", "as.arc.downloadcenter.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(old);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(old, launcher);
    }
}
