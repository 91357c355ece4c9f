/*
 * Tests the support and feedback WebView pages against a signed-in box. loadedUrl waits for the
 * URL each page asks for, and the tests check that URL's path and query parameters: the box model
 * and versions, each version sent once, and a locale that includes a script.
 * assertTouchableAfterALateLoad replays WebViewClient callbacks to check that the WebView is
 * disabled while a page loads and stays enabled after a resource arrives once the load has
 * finished. InfoListTest reuses that check.
 */
package com.velveza.ui.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velveza.aisecure.StandInBox;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.info.InfoListTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import nvr.NvrBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackPagesTest {

    private NvrBox box;

    @Before
    public void signIn() throws Exception {
        box = StandInBox.start();
        // The model and version parameters below come from this box's sign-in.
        StandInBox.signIn(RuntimeEnvironment.getApplication(), box, "admin", "admin123");
    }

    @After
    public void stopBox() {
        box.stop();
    }

    @Test
    public void supportPageCarriesTheBoxModelAndVersions() {
        Intent intent = InfoListTest.serverListMenu(R.id.menu_support);
        // The support page is reached through ServerList's menu, and the check confirms the menu
        // starts SupportActivity.
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());

        Uri page = Uri.parse(loadedUrl(Robolectric.buildActivity(SupportActivity.class, intent).setup().get()));
        assertEquals("/about/contact_support", page.getPath());
        assertEquals("NV-4004", page.getQueryParameter("model"));
        assertEquals("4.2.1.R123", page.getQueryParameter("firmware"));
        assertEquals("Surveillance Center", page.getQueryParameter("nas_app"));
        assertEquals("2.7.0.9800", page.getQueryParameter("app_version"));
        assertEquals("AiSecure", page.getQueryParameter("mobile_app_name"));
        assertEquals("1.4.11_202102190", page.getQueryParameter("mobile_app_version"));
    }

    @Test
    public void feedbackPageSendsEachVersionOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class);

        Uri page = Uri.parse(loadedUrl(Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get()));
        assertEquals("/about/app_feedbackV2", page.getPath());
        assertEquals("NV-4004", page.getQueryParameter("model"));
        assertEquals("http", page.getQueryParameter("connection_type"));
        // app_version is sent exactly once, and its value is empty.
        assertEquals(Collections.singletonList(""), page.getQueryParameters("app_version"));
        assertEquals(Arrays.asList("1.4.11_202102190"), page.getQueryParameters("mobile_app_version"));
    }

    @Test
    public void feedbackPageSendsEveryParameterForALocaleWithAScript() {
        Locale locale = Locale.getDefault();
        // sr-Latn-RS gives the Locale string "sr_RS_#Latn", which the page sends in lower case as
        // "sr_rs_#latn".
        Locale.setDefault(Locale.forLanguageTag("sr-Latn-RS"));
        try {
            Uri page = Uri.parse(loadedUrl(Robolectric.buildActivity(FeedbackActivity.class).setup().get()));
            assertEquals("sr_rs_#latn", page.getQueryParameter("lan"));
            // model must still be present, so a locale with a script does not end the parameter
            // list early.
            assertEquals("NV-4004", page.getQueryParameter("model"));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests are not
            // affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pagesStayTouchableWhenTheyLoadMoreAfterFinishing() {
        for (Activity activity : new Activity[] {Robolectric.buildActivity(SupportActivity.class).setup().get(),
                Robolectric.buildActivity(FeedbackActivity.class).setup().get()}) {
            assertTouchableAfterALateLoad(activity.findViewById(R.id.webview), loadedUrl(activity));
        }
    }

    /** The page is untouchable while it loads, and stays touchable when it loads more after finishing. */
    public static void assertTouchableAfterALateLoad(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onLoadResource(webView, url);
        // After onPageStarted and a resource load, the view is disabled.
        assertFalse(webView.isEnabled());
        client.onPageFinished(webView, url);
        // A resource that loads after onPageFinished must not disable the view again.
        client.onLoadResource(webView, "https://www.vendor.example/lazy.png");
        assertTrue(webView.isEnabled());
    }

    /** The page a WebView page asks for, once its locale task has run. */
    private static String loadedUrl(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // The result of waitFor is ignored, so this can return null if no URL is ever loaded.
        StandInBox.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
