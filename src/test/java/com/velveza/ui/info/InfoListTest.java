/*
 * Tests the info screen opened from ServerList's menu. It checks the five rows' texts, what
 * tapping each row does (an about dialog, nothing for the spacer, and a web page for privacy or
 * terms), and that row reuse while scrolling keeps each row's own kind and height. serverListMenu
 * is also used by FeedbackPagesTest to reach the support page, and this file reuses
 * FeedbackPagesTest's touch check for InfoWebpage.
 */
package com.velveza.ui.info;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.aisecure.LaunchPageActivityTest;
import com.velveza.aisecure.StandInBox;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.feedback.FeedbackPagesTest;
import com.velveza.ui.login.ServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoListTest {

    /** Picks an item of ServerList's toolbar menu and returns the activity it starts. */
    public static Intent serverListMenu(int itemId) {
        // ServerList is built from the launch intent that LaunchPageActivityTest provides.
        ServerList serverList = Robolectric.buildActivity(ServerList.class,
                LaunchPageActivityTest.launchToServerList()).setup().get();
        StandInBox.menu(serverList, itemId);
        return shadowOf(serverList).getNextStartedActivity();
    }

    @Test
    public void showsVersionAndCopyrightAndOpensPrivacyAndTerms() {
        Intent fromMenu = serverListMenu(R.id.menu_info);
        assertEquals(InfoList.class.getName(), fromMenu.getComponent().getClassName());

        InfoList info = Robolectric.buildActivity(InfoList.class, fromMenu).setup().get();
        ListView listView = info.findViewById(R.id.info_list);
        ListAdapter adapter = listView.getAdapter();
        assertEquals(5, adapter.getCount());
        View version = adapter.getView(0, null, listView);
        assertEquals("Current version", text(version, R.id.text_title));
        assertEquals("1.4.11", text(version, R.id.text_subtitle));
        assertEquals("Privacy statement", text(adapter.getView(2, null, listView), R.id.text_title));
        assertEquals("Terms of use", text(adapter.getView(3, null, listView), R.id.text_title));
        assertEquals("© 2021 Example Corp. All Rights Reserved.",
                text(adapter.getView(4, null, listView), R.id.text_copyright));

        click(adapter, 0, listView);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about dialog shows the version followed by a short build number in parentheses.
        assertEquals("1.4.11  (02190)", text(about.getWindow().getDecorView(), R.id.textVersion));

        click(adapter, 1, listView);
        // Tapping the spacer row must start no activity.
        assertNull("the blank spacer row opens nothing", shadowOf(info).getNextStartedActivity());

        click(adapter, 2, listView);
        // Each of the two rows opens InfoWebpage, and the page it loads is what tells privacy and
        // terms apart.
        assertEquals("https://www.vendor.example/privacy", loadedUrl(shadowOf(info).getNextStartedActivity()));
        click(adapter, 3, listView);
        assertEquals("https://www.vendor.example/terms_of_use", loadedUrl(shadowOf(info).getNextStartedActivity()));
    }

    @Test
    public void scrollingReusesRowsOfTheirOwnKindAtTheirOwnHeight() {
        InfoList info = Robolectric.buildActivity(InfoList.class).setup().get();
        ListView listView = info.findViewById(R.id.info_list);
        listView.getLayoutParams().height = 1; // one row on screen, so each move reuses the row shown
        listView.requestLayout();
        // Moving 4, 0, 1, 2, 3 passes through every kind of row and ends on terms, so the row
        // shown is one that was reused from another kind.
        for (int position : new int[] {4, 0, 1, 2, 3}) {
            listView.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View terms = listView.getChildAt(0);
        assertEquals("Terms of use", text(terms, R.id.text_title));
        // The reused row keeps its own wrap-content height, not the height of the row it replaced.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, terms.findViewById(R.id.layout_content).getLayoutParams().height);
    }

    @Test
    public void webpageStaysTouchableWhenItLoadsMoreAfterFinishing() {
        InfoWebpage page = Robolectric.buildActivity(InfoWebpage.class,
                new Intent().putExtra("isPrivacy", true)).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        FeedbackPagesTest.assertTouchableAfterALateLoad(webView, shadowOf(webView).getLastLoadedUrl());
    }

    private static void click(ListAdapter adapter, int position, ListView listView) {
        // The click goes to the row's content layout, not to the list's item click. The looper is
        // then idled so the dialog or activity start has happened before the test checks it.
        adapter.getView(position, null, listView).findViewById(R.id.layout_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loadedUrl(Intent intent) {
        // The page is built from the intent to read which URL it loaded.
        InfoWebpage page = Robolectric.buildActivity(InfoWebpage.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
