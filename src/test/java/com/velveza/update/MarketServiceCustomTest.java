/*
 * Checks which market versions make MarketServiceCustom show an update dialog. Each callback gets
 * a JSON reply whose dialog title is the version string, so the titles of the dialogs shown, in
 * order, say which versions were offered.
 */
package com.velveza.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketServiceCustomTest {

    @Test
    public void offersTheUpdateOnlyForANumericallyNewerVersion() throws JSONException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each version gets a new MarketServiceCustom, so one version's callback cannot hide
        // another's dialog.
        for (String market : new String[] {"1.4.11", "1.4.9", "0.9.20", "1.10.0", "1.5", "1.4.12", "1.5.0-beta", "2.0.0"}) {
            new MarketServiceCustom(activity).callback("", new JSONObject()
                    .put("version", market).put("dialog", new JSONObject().put("title", market)), null);
        }
        // A null reply must show no dialog, since the expected list holds only version titles.
        new MarketServiceCustom(activity).callback("", null, null);
        List<String> offered = new ArrayList<>();
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            offered.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        // 1.10.0 is expected next to 1.4.12, which holds only if version parts are compared as
        // numbers, as text would put "1.10" below "1.4".
        assertEquals(Arrays.asList("1.10.0", "1.4.12", "2.0.0"), offered);
    }
}
