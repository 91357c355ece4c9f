/*
 * Shows a web feedback form in a WebView and passes device, locale, region and connected-server
 * details to it as query parameters. onCreate inflates the layout, wires the toolbar and starts
 * TaskGetIpInfo. That task fills mCountry and mContinent in its background step, and its
 * completion calls setupWebView, which builds the address with buildURL and loads it. buildURL
 * combines those two fields with static values from LoginTool and WebServer, while several helpers
 * map the running package name to the labels and versions that are sent.
 */
package com.velveza.ui.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.WebServer;
import com.velveza.library_velveza_ui.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackActivity extends AppCompatActivity{
    private WebView 		mWebView;
    private WebViewClient 	mWebViewClient;
    private ProgressBar 	mProgressBar;
    /**
     * Base address for the form; buildURL appends the query string to this field itself, so after
     * setupWebView it holds the full URL.
     */
    private String mUrl = "https://www.velveza.com/about/app_feedbackV2";
    private SharedPreferences 	mPref;
    private String mContinent = "";
    private String mCountry = "";
    private String mPrimaryMail = LoginTool.getPrimaryMail(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout uses it; only this
        // one package name gets it.
        if( this.getPackageName().equalsIgnoreCase("com.velveza.aimusics") ) {
            setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        }
        setContentView(R.layout.activity_faq);

        mPref  = getSharedPreferences("feedback", Context.MODE_PRIVATE);
        findViews();
        setToolBar();
        // The WebView is not set up here; TaskGetIpInfo does that when it finishes, so country and
        // continent are filled in before the URL is built.
        new TaskGetIpInfo().execute();
    }

    private void findViews(){
        mWebView 		= findViewById(R.id.webview);
        mProgressBar 	= findViewById(R.id.progressbar);
    }

    private void setToolBar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.FEEDBACK_TITLE);

        // The title colour change applies only to the same package that gets the Holo theme above.
        if( this.getPackageName().equalsIgnoreCase("com.velveza.aimusics") ) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        }

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle the back button here
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private String getLanguage(){
        return Locale.getDefault().toString().toLowerCase();
    }

    private void setupWebView(){
        mWebView.canGoBack();
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            // Every link opens inside this same WebView; returning true keeps the system from
            // handing the URL to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Touch input is blocked while the page loads and is restored once it finishes.
                mWebView.setEnabled(false);
            }
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                mWebView.setEnabled(true);
            }
            public void   onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is shown on each progress change and hidden again at 0 or at 100 and
                // above, so a value of 45 leaves it visible at 45 while 100 removes it.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
                if(newProgress>=100 || newProgress==0)
                    mProgressBar.setVisibility(View.GONE);
            }
            // Returning true marks every page console message as handled, so none reach the
            // default console logging.
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                return true;
            }
        });
        mWebView.loadUrl(buildURL());
    }

    private String getNasModel(){
        String model = "";
        // An empty string is returned when no value is held, so the parameter is sent empty rather
        // than passing null to URLEncoder.encode, which would throw.
        if( LoginTool.config_model == null ){return model;}
        model = LoginTool.config_model;
        return model;
    }
    private String getNasFirmwareVersion(){
        String firmwareVersion = "";
        if( LoginTool.config_version == null ){return firmwareVersion;}
        firmwareVersion = LoginTool.config_version;
        return firmwareVersion;
    }

    /**
     * Each value is UTF-8 form-encoded before it is appended, so a continent such as
     * "America/Argentina" is sent as "America%2FArgentina" and a space becomes "+".
     */
    private String buildURL(){
        try {
            String url;

            // The locale is added lowercased, e.g. "en_us" or "zh_tw".
            url  = "?lan=" + URLEncoder.encode(getLanguage(), "UTF-8");
            url += "&adm_name=" + URLEncoder.encode(getAdmServiceName(), "UTF-8");
            url += "&adm_version=" + URLEncoder.encode(getADMServiceVersion(), "UTF-8");
            url += "&continent=" + URLEncoder.encode(mContinent, "UTF-8");
            url += "&country=" + URLEncoder.encode(mCountry, "UTF-8");
            url += "&model=" + URLEncoder.encode(getNasModel(), "UTF-8");
            url += "&firmware=" + URLEncoder.encode(getNasFirmwareVersion(), "UTF-8");
            // nas_app carries the same value as adm_name, and app_version the same value as
            // adm_version.
            url += "&nas_app=" + URLEncoder.encode(getAdmServiceName(), "UTF-8");
            url += "&app_version=" + URLEncoder.encode(getADMServiceVersion(), "UTF-8");

            String connection = "http";
            // Only the text of the server URL is checked: any address containing "https" anywhere
            // selects https, and anything else selects http.
            if( WebServer.getIpUrl().contains("https") ) {
                connection = "https";
            }

            url += "&" + "connection_type=" + URLEncoder.encode(connection, "UTF-8");
            url += "&app_name=" + URLEncoder.encode(getAppName(), "UTF-8");
            url += "&mobile_app_version=" + URLEncoder.encode(getAppVersion(), "UTF-8");
            url += "&device=" + URLEncoder.encode(buildDeviceInfo(), "UTF-8");

            // mUrl is replaced only after every parameter has been encoded, so if encoding throws,
            // the base address is returned with no query.
            mUrl = mUrl + url;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return mUrl;
    }

    /**
     * Each package name matches at most one of these branches; packages that are not listed keep
     * the empty default.
     */
    private String getADMServiceVersion(){
        String packageName = this.getPackageName();
        String version = "";
        if( packageName.equalsIgnoreCase("as.arc.aicontrol") ) {
            version = LoginTool.config_version;
        }
        if( packageName.equalsIgnoreCase("com.velveza.aidownload") ) {
            version = LoginTool.mNasAppVersion;
        }
        if( packageName.equalsIgnoreCase("com.velveza.aidata.phone") ) {
            version = LoginTool.config_version;
        }
        if( packageName.equalsIgnoreCase("aiphoto.init") || packageName.equalsIgnoreCase("com.velveza.aifoto") ) {
            version = LoginTool.mNasAppVersion;
        }
        if( packageName.equalsIgnoreCase("aimusics.main") || packageName.equalsIgnoreCase("com.velveza.aimusics") ) {
            version = LoginTool.mNasAppVersion;
        }

        // A missing value or the string "0" is sent as empty, so a stored "0" yields
        // "adm_version=" with nothing after it.
        if( version==null || version.equalsIgnoreCase("0")){
            version = "";
        }
        return version;
    }

    private String getAppName(){
        String packageName = this.getPackageName();

        if( packageName.equalsIgnoreCase("as.arc.aicontrol") ) {
            return "AiMaster";
        }
        if( packageName.equalsIgnoreCase("com.velveza.aidownload") ) {
            return "AiDownload";
        }
        if( packageName.equalsIgnoreCase("com.velveza.aidata.phone") ) {
            return "AiData";
        }
        if( packageName.equalsIgnoreCase("aiphoto.init") || packageName.equalsIgnoreCase("com.velveza.aifoto") ) {
            return "AiFoto";
        }
        if( packageName.equalsIgnoreCase("aimusics.main") || packageName.equalsIgnoreCase("com.velveza.aimusics") ) {
            return "AiMusic";
        }
        // Unknown package names fall back to the same label as the first branch.
        return "AiMaster";
    }

    private String getAdmServiceName(){
        String packageName = this.getPackageName();

        if( packageName.equalsIgnoreCase("as.arc.aicontrol") ) {
            return "ADM";
        }
        if( packageName.equalsIgnoreCase("com.velveza.aidownload") ) {
            return "Download Center";
        }
        if( packageName.equalsIgnoreCase("com.velveza.aidata.phone") ) {
            return "ADM";
        }
        if( packageName.equalsIgnoreCase("aiphoto.init") || packageName.equalsIgnoreCase("com.velveza.aifoto") ) {
            return "Photo Gallery";
        }
        if( packageName.equalsIgnoreCase("aimusics.main") || packageName.equalsIgnoreCase("com.velveza.aimusics") ) {
            return "Soundsgood";
        }
        // As in getAppName, unknown package names get the same label as the first branch.
        return "ADM";
    }

    private String getAppVersion(){
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Name and code are joined with an underscore, so versionName "2.1" with versionCode
            // 45 gives "2.1_45".
            return packageInfo.versionName+"_"+packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String buildDeviceInfo(){
        // For example, a model string M on API level 34 gives "M with SDK 34".
        return Build.MODEL + " with SDK " + android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Runs the locale and time zone lookups in doInBackground; its result is always null, and its
     * real output is the two fields it writes.
     */
    private class TaskGetIpInfo extends AbstractAsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            // On API 24 and later the first entry of the configured locale list is used, and older
            // versions read the single locale field. The country name is always given in English,
            // so a zh_TW locale yields "Taiwan".
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mCountry = getResources().getConfiguration().getLocales().get(0).getDisplayCountry(Locale.ENGLISH);
            } else {
                //noinspection deprecation
                mCountry = getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
            }

            // The continent is the part of the time zone ID before the last "/"
            String timezone = TimeZone.getDefault().getID();
            int slash = timezone.lastIndexOf("/");
            // "Europe/Berlin" gives "Europe" and "America/Argentina/Buenos_Aires" gives
            // "America/Argentina", while an ID without a slash, such as "UTC", gives an empty
            // string.
            mContinent = slash >= 0 ? timezone.substring(0, slash) : "";
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // setupWebView touches views and reads the fields written above, so it is called here
            // after the background step rather than inside it.
            setupWebView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through onBackPressed, and every item, matched or not, is reported as
        // handled by returning true.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

        }
        return true;
    }

}
