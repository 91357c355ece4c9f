/*
 * Shows one of two fixed web pages, a privacy statement or terms of use, in a WebView under a
 * toolbar whose back arrow closes the screen. The boolean "isPrivacy" extra from the launching
 * intent picks both the toolbar title and the page that is loaded. onCreate reads that extra, then
 * finds the views, sets up the toolbar and finally configures and loads the WebView; this order
 * matters because the later steps use the views found first. A progress bar follows the page load
 * and hides itself at 0 or 100 percent.
 */
package com.velveza.ui.info;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.library_velveza_ui.R;

public class InfoWebpage extends AppCompatActivity {
    private ProgressBar mProgressBar;
    // view items
    private WebView mWebView;

    // constant
    private String mPrivacyUrl = "https://www.vendor.example/privacy";
    private String mTermUrl = "https://www.vendor.example/terms_of_use";

    // Global Boolean
    boolean isPrivacy = false;

    // <-----  Overridden methods  ----->
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the layout inflates
        // with it; this happens only for one specific package name.
        if (getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
            setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        }
        // On LOLLIPOP and later the neo layout is used; older releases get the plain FAQ layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.activity_faq_neo);
        } else {
            setContentView(R.layout.activity_faq);
        }
        // getExtras() must not be null here; if the key is absent getBoolean returns false, so the
        // terms of use page is shown.
        isPrivacy = getIntent().getExtras().getBoolean("isPrivacy");
        findViews();
        setToolBar();
        setupWebView();
    }
    // <-----   Private raw method   ----->
    private void findViews(){
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
    }

    private void setToolBar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The same flag picks the title here and the URL in buildURL, so the title always matches
        // the loaded page.
        toolbar.setTitle(getString(isPrivacy ? R.string.PRIVACY_STATEMENT : R.string.TERM_OF_USE));
        if (getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void setupWebView(){
        mWebView.canGoBack();
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient(){
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Touches are ignored while the page is still loading, until onPageFinished
                // enables the view again.
                mWebView.setEnabled(false);
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebView.setEnabled(true);
            }
            // Loading the URL into this view and returning true keeps every followed link inside
            // this WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // All links will be handled by WebView UI
                view.loadUrl(url);
                return true;
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The bar is made visible on every update. For example, progress 40 shows it at 40
                // percent, while 100, or 0 before loading starts, hides it again.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(progress);
                if (progress >= 100 || progress == 0) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Returning true marks each page console message as handled, so the WebView does
                // not log it by default.
                return true;
            }
        });
        mWebView.loadUrl(buildURL());
    }

    private String buildURL(){
        // The extra is read from the intent again rather than from the isPrivacy field, which
        // gives the same value.
        boolean isPrivacy = getIntent().getExtras().getBoolean("isPrivacy");
        if (isPrivacy){
            return mPrivacyUrl;
        }else {
            return mTermUrl;
        }
    }


}
