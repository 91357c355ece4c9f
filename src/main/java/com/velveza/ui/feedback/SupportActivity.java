/*
 * Shows a contact-support web page inside a WebView, with a query string describing the user's
 * language, region, NAS device and mobile app. onCreate inflates the layout, sets up the toolbar
 * and starts TaskGetIpInfo, which fills in country and continent off the main thread. Only when
 * that task finishes does setupWebView configure the WebView and load the address from buildURL.
 * The country and continent fields are thus shared between the task and buildURL, and the URL must
 * not be built before the task completes. The remaining helpers map the package name and
 * LoginTool's static configuration to query values.
 */
package com.velveza.ui.feedback;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.LoginTool;
import com.velveza.library_velveza_ui.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class SupportActivity extends AppCompatActivity {

	private ProgressBar             mProgressBar;
	private WebView                 mWebView;

	private SharedPreferences       mPref;
	private WebViewClient           mWebViewClient;
	/**
	 * Base address of the support page. buildURL appends the query string to this field itself, so
	 * each call makes it longer; it is called once, from setupWebView.
	 */
	private String                  mUrl            = "https://www.nas-vendor.example/about/contact_support";
	/**
	 * Set by TaskGetIpInfo before the page loads; the empty default is what buildURL would encode
	 * if the task had not run.
	 */
	private String                  mContinent      = "";
	private String                  mCountry        = "";
	private String                  mPrimaryMail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pre-Lollipop devices get the older layout; both layouts must supply the webview,
		// progressbar and toolbar ids used below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setContentView(R.layout.activity_faq);
		} else {
			setContentView(R.layout.activity_faq_neo);
		}
		mPref = getSharedPreferences("feedback", MODE_PRIVATE);

		findViews();
		setToolBar();
		
		
		// The WebView is set up and loaded only from this task's onPostExecute, after country and
		// continent are known.
		new TaskGetIpInfo().execute();
	}
	
	private void findViews() {
		mWebView        = (WebView) findViewById(R.id.webview);
		mProgressBar    = (ProgressBar) findViewById(R.id.progressbar);
	}
	
	private void setToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.CONTACT_SUPPORT_TITLE);
		String package_name = getPackageName();
		// Only this package gets a white title, from its colour resource; other packages keep the
		// toolbar's default.
		if(package_name.equalsIgnoreCase("com.velveza.aimusics")){
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		}
		setSupportActionBar(toolbar);
		
		// The navigation icon finishes the activity directly; the home menu item in
		// onOptionsItemSelected reaches the same exit through onBackPressed.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupportActivity.this.finish();
				
			}
			
		});

		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

	}

	/**
	 * Maps the default locale to the lan code the support page takes, by prefix match on the
	 * lowercased locale string; for example es_MX becomes es and de_AT becomes ger. A locale that
	 * matches no rule, including a bare language with no region such as zh or fr, falls back to
	 * en.
	 */
	private String getLanguage() {
		String fclocale = java.util.Locale.getDefault().toString().toLowerCase();
		String locale = fclocale.toLowerCase();
		boolean is_chinese_zh_Hant = false;
		boolean is_chinese = locale.startsWith("zh_");
		if (is_chinese){
			if (locale.startsWith("zh_tw")){
				is_chinese_zh_Hant = true;
			}
			// Hong Kong and Macau map to Traditional Chinese only on API 24+
			if (locale.startsWith("zh_hk")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					is_chinese_zh_Hant = true;
				}
			}
			if (locale.startsWith("zh_mo")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					is_chinese_zh_Hant = true;
				}
			}
		}

		// Chinese locales resolve to zh_tw or zh_cn; others such as zh_sg, or zh_hk below API 24,
		// resolve to en.
		if (is_chinese){
			//Traditional Chinese
			if (is_chinese_zh_Hant == true){
				locale = "zh_tw";
			}
			//Simplified Chinese
			else if (locale.startsWith("zh_cn")) {
				locale = "zh_cn";
			}
			else {
				locale = "en";
			}
		}
		else {
			boolean is_english = locale.startsWith("en_");
			// Each non-English match returns at once; only Chinese and unmatched locales reach the
			// final return.
			if (!is_english) {
				if (locale.startsWith("cs_")){
					return "cs";
				}
				boolean is_language_spanish = locale.startsWith("es_");
				if (is_language_spanish) {
					locale = "es";
					return locale;
				}
				boolean is_language_germany = locale.startsWith("de_");
				if (is_language_germany) {
					locale = "ger";
					return locale;
				}
				boolean is_language_korea = locale.startsWith("ko_");
				if (is_language_korea) {
					locale = "kor";
					return locale;
				}
				boolean is_language_french = locale.startsWith("fr_");
				if (is_language_french) {
					locale = "fre";
					return locale;
				}
				boolean is_language_italian = locale.startsWith("it_");
				if (is_language_italian) {
					locale = "ita";
					return locale;
				}
				boolean is_language_turkey = locale.startsWith("tr_");
				if (is_language_turkey) {
					locale = "tr";
					return locale;
				}
				boolean is_language_japan = locale.startsWith("ja_");
				if (is_language_japan) {
					locale = "jpn";
					return locale;
				}
				boolean is_language_dutch = locale.startsWith("nl_");
				if (is_language_dutch) {
					locale = "dut";
					return locale;
				}
				boolean is_language_russia = locale.startsWith("ru_");
				if (is_language_russia) {
					locale = "rus";
					return locale;
				}
			}
			locale = "en";
		}
		return locale;
	}
	
	/**
	 * Called once the locale task completes: it enables JavaScript, installs the page and progress
	 * callbacks and starts loading the built URL.
	 */
	private void setupWebView() {
		mWebView.canGoBack();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The view is disabled while a page loads; it is enabled again only in
				// onPageFinished.
				mWebView.setEnabled(false);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebView.setEnabled(true);
			}

			@Override
			public void onReceivedError(WebView view,
										int errorCode,
										String description,
										String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			// Every link, whatever its host, is loaded in this same WebView; returning true tells
			// the WebView the load was handled here.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(newProgress);
				// The bar is shown on each progress update and hidden again at 0 or at 100 and
				// above, so it stays visible only while a load is under way.
				if (newProgress >= 100 || newProgress == 0) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return true;
			}
		});
		mWebView.loadUrl(buildURL());
	}
	
	/**
	 * A null model from LoginTool becomes an empty string, since URLEncoder.encode throws on null.
	 */
	private String getNasModel() {
		String model_name = "";
		if (LoginTool.config_model == null){
			return model_name;
		}
		else {
			model_name = LoginTool.config_model;
		}

		return model_name;
	}
	
	/**
	 * Applies the same null-to-empty rule as getNasModel, for the firmware version.
	 */
	private String getNasFirmwareVersion() {
		String firmware_ver = "";
		if (LoginTool.config_version == null){
			return firmware_ver;
		}
		else {
			firmware_ver = LoginTool.config_version;
		}
		return firmware_ver;
	}

	/**
	 * Each value is UTF-8 percent-encoded before it is joined, except lan, whose codes from
	 * getLanguage need no encoding. For com.velveza.aidownload the query includes
	 * nas_app=Download+Center and app_version from LoginTool.mNasAppVersion. For as.arc.aicontrol
	 * neither field is sent, because its service name is ADM.
	 */
	private String buildURL() {
		try {
			String query = "?lan=" + getLanguage();
			query = query + "&continent=" + URLEncoder.encode(mContinent, "UTF-8");
			query = query + "&country=" + URLEncoder.encode(mCountry, "UTF-8");
			query = query + "&model=" + URLEncoder.encode(getNasModel(), "UTF-8");
			query = query + "&firmware=" + URLEncoder.encode(getNasFirmwareVersion(), "UTF-8");
			// NAS app name and version are only sent for apps backed by a NAS service other than ADM
			if (!getAdmServiceName().equalsIgnoreCase("ADM")){
				query = query + "&nas_app=" + URLEncoder.encode(getAdmServiceName(), "UTF-8");
				query = query + "&app_version=" + URLEncoder.encode(getADMServiceVersion(), "UTF-8");
			}
			query = query + "&mobile_app_name=" + URLEncoder.encode(getAppName(), "UTF-8");
			query = query + "&mobile_app_version=" + URLEncoder.encode(getAppVersion(), "UTF-8");
			query = query + "&device=" + URLEncoder.encode(buildDeviceInfo(), "UTF-8");
			mUrl += query;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return mUrl;
	}
	
	/**
	 * Picks the version source by package: the ADM firmware version for the ADM-based apps, and
	 * LoginTool.mNasAppVersion for the NAS-service apps. A package with no branch here, such as
	 * as.arc.aivideos, yields an empty version even though buildURL still sends its service name.
	 */
	private String getADMServiceVersion() {
		String admversion = "";
		String package_name;
		package_name = getPackageName();
		//ADM / AiMaster
		if(package_name.equalsIgnoreCase("as.arc.aicontrol")) {
			admversion = LoginTool.config_version;
		}
		//Download Center
		if(package_name.equalsIgnoreCase("com.velveza.aidownload")) {
			admversion = LoginTool.mNasAppVersion;
		}
		//AiData
		if(package_name.equalsIgnoreCase("com.velveza.aidata.phone")) {
			admversion = LoginTool.config_version;
		}
		//Photo Gallery
		if(package_name.equalsIgnoreCase("aiphoto.init") || package_name.equalsIgnoreCase("com.velveza.aifoto")) {
			admversion = LoginTool.mNasAppVersion;
		}
		//Soundsgood
		if(package_name.equalsIgnoreCase("aimusics.main") || package_name.equalsIgnoreCase("com.velveza.aimusics")) {
			admversion = LoginTool.mNasAppVersion;
		}
		//Surveillance Center
		if(package_name.equalsIgnoreCase("com.velveza.aisecure")) {
			admversion = LoginTool.mNasAppVersion;
		}
		// null and "0" are reported as an empty version
		if (admversion == null){
			return admversion = "";
		}
		if (admversion.equalsIgnoreCase("0")){
			return admversion = "";
		}
		return admversion;
	}
	
	/**
	 * Unknown packages are reported as AiMaster, the same name as as.arc.aicontrol.
	 */
	private String getAppName() {
		String appname = "";
		String package_name;
		package_name = getPackageName();
		if(package_name.equalsIgnoreCase("as.arc.aicontrol")) {
			appname = "AiMaster";
		}
		else if(package_name.equalsIgnoreCase("com.velveza.aidownload")) {
			appname = "AiDownload";
		}
		else if(package_name.equalsIgnoreCase("com.velveza.aidata.phone")) {
			appname = "AiData";
		}
		else if(package_name.equalsIgnoreCase("aiphoto.init") || package_name.equalsIgnoreCase("com.velveza.aifoto")) {
			appname = "AiFoto";
		}
		else if(package_name.equalsIgnoreCase("aimusics.main") || package_name.equalsIgnoreCase("com.velveza.aimusics")) {
			appname = "AiMusic";
		}
		else if(package_name.equalsIgnoreCase("com.velveza.aisecure")) {
			appname = "AiSecure";
		}
		else if(package_name.equalsIgnoreCase("as.arc.aivideos")) {
			appname = "AiVideos";
		}
		else {
			appname = "AiMaster";
		}
		return appname;
	}
	
	/**
	 * The service name gates the nas_app fields in buildURL. aicontrol, aidata.phone and unknown
	 * packages all map to ADM and so send neither field.
	 */
	private String getAdmServiceName() {
		String adm_service_name = "ADM";
		String package_name;
		package_name = getPackageName();
		if(package_name.equalsIgnoreCase("as.arc.aicontrol")) {
			adm_service_name = "ADM";
		}
		else if(package_name.equalsIgnoreCase("com.velveza.aidownload")) {
			adm_service_name = "Download Center";
		}
		else if(package_name.equalsIgnoreCase("com.velveza.aidata.phone")) {
			adm_service_name = "ADM";
		}
		else if(package_name.equalsIgnoreCase("aiphoto.init") || package_name.equalsIgnoreCase("com.velveza.aifoto")) {
			adm_service_name = "Photo Gallery";
		}
		else if(package_name.equalsIgnoreCase("aimusics.main") || package_name.equalsIgnoreCase("com.velveza.aimusics")) {
			adm_service_name = "Soundsgood";
		}
		else if(package_name.equalsIgnoreCase("com.velveza.aisecure")) {
			adm_service_name = "Surveillance Center";
		}
		else if(package_name.equalsIgnoreCase("as.arc.aivideos")) {
			adm_service_name = "Looksgood";
		}
		else {
			adm_service_name = "ADM";
		}
		return adm_service_name;
	}
	

	/**
	 * Joins versionName and versionCode with an underscore, so 2.1.0 and 42 give 2.1.0_42; returns
	 * null if the package lookup fails.
	 */
	private String getAppVersion() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName + "_" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Gives, for example, "<model> with SDK 30", using Build.MODEL and the API level.
	 */
	private String buildDeviceInfo() {
		String systemInfo = Build.MODEL;
		systemInfo += " with SDK " + Build.VERSION.SDK_INT;
		return systemInfo;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Collects country and continent for the query. The String result is always null; the task
	 * only uses it to reach onPostExecute on the main thread.
	 */
	private class TaskGetIpInfo extends AbstractAsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params){
			String result = null;
			// From API 24 the first locale of the configuration's list is used; earlier versions
			// read the single locale field. The country is its English display name, such as
			// Germany for de_DE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				mCountry = getResources().getConfiguration().getLocales().get(0).getDisplayCountry(Locale.ENGLISH);

			}
			else {
				mCountry = getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
			}
			// The continent is the part of the time zone ID before the last '/'
			TimeZone tz = TimeZone.getDefault();
			String timezone = tz.getID();
			int pos = timezone.lastIndexOf("/");
			// America/Argentina/Buenos_Aires gives America/Argentina, and an ID with no slash,
			// such as UTC, gives an empty continent.
			mContinent = pos >= 0 ? timezone.substring(0, pos) : "";
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread after doInBackground has set both fields, so the URL built
			// here includes them.
			setupWebView();
		}
	}
}
