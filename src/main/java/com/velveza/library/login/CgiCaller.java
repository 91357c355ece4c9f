/*
 * Sends form requests to a photo-gallery server's HTTP API and hands back the response body as a
 * string, or an error string when the call fails. A login call goes from photo_gallery_login
 * through cgi_return_msg, which sends admin-cgi and logout URLs to postDataForDDNSConnection and
 * every other URL to sendPostDataToInternet. That method probes the server, posts with an Apache
 * HttpClient, and stores the first returned cookie in LoginTool's cookie maps, in WebServer or
 * UploadWebServer, and in this instance. Later requests look that cookie up by the URL part before
 * "/photo-gallery" and send its value as PHPSESSID. The isUploading flag picks the upload-side map
 * and server class in each of these steps, and every request method except the deprecated one
 * starts a ten-second InterruptThread watchdog.
 */
package com.velveza.library.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velveza.library.login.upload.UploadWebServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class CgiCaller {
    String TAG = CgiCaller.class.getName();
    /**
     * When true, most methods log URLs, cookies, status codes and results. It starts false.
     */
    boolean mDebugMode = false;

    /**
     * Path segment used to build the login path, and later to strip that path off a URL when
     * building cookie-map keys.
     */
    String Photo_gallery = "photo-gallery";
    /**
     * Holds the last path built by photo_gallery_login. The field is shared and is overwritten on
     * each login call.
     */
    String API;

    CgiMapBuilder cgiMapBuilder;
    /**
     * First cookie from the most recent sendPostDataToInternet response that carried any cookies.
     * It is read back through getCookie.
     */
    Cookie mSavedCookie;
    Context context;
    /**
     * Chooses, for the whole life of the instance, between LoginTool.mUploadCookieMap with
     * UploadWebServer and LoginTool.mCookieMap with WebServer.
     */
    private boolean isUploading = false;

    /**
     * Leaves isUploading false, so cookies go to the regular map and to WebServer.
     */
    public CgiCaller(Context c) {
        this.context = c;
        cgiMapBuilder = new CgiMapBuilder();
    }

    public CgiCaller(Context c, boolean isUploading) {
        this.context = c;
        cgiMapBuilder = new CgiMapBuilder();
        this.isUploading = isUploading;
    }

    public String photo_gallery_login(String host_name, Map<String, Object> map) {
        API = "/" + Photo_gallery + "/api/user/login";
        String url = host_name + API;
        return cgi_return_msg(context, url, map);
    }

    /**
     * Returns "mobile" when mobile data is connected or connecting, otherwise "wifi" when Wi-Fi
     * is, otherwise null. When both are up, mobile wins.
     */
    public String checkNetworkType() {

        String has_network_type = null;// no network or network disable

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // mobile data network
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo gives null on devices without that network type. A null state fails both
        // comparisons, so that type counts as disabled.
        NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
        if (mobile == NetworkInfo.State.CONNECTED
                || mobile == NetworkInfo.State.CONNECTING) {
            Log.e(TAG, "Mobile network enabled");
            has_network_type = "mobile";
        } else {
            Log.e(TAG, "Mobile network disabled");
        }
        // wifi, only reported when mobile data is not in use

        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
        if (wifi == NetworkInfo.State.CONNECTED
                || wifi == NetworkInfo.State.CONNECTING) {
            Log.e(TAG, "Wifi network enabled");
            // Only fills the result if mobile did not already set it.
            if (has_network_type == null) has_network_type = "wifi";
        } else {
            Log.e(TAG, "Wifi network disabled");
        }
        // if no network connection is using ,return null
        return has_network_type;
    }

    /**
     * Returns exactly ConnectionDetector's isConnectingToInternet answer for the application
     * context.
     */
    private boolean haveInternet() {
        ConnectionDetector cd = new ConnectionDetector(
                context.getApplicationContext());
        // Check if Internet present
        if (!cd.isConnectingToInternet()) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when there is no connected active network, when the URL is malformed, or on
     * any IOException. That includes a refused connection and a disconnect forced by the watchdog.
     * Any HTTP status the server sends, 4xx and 5xx included, counts as reachable.
     */
    public static boolean isServerReachable(Context context, String url) {
        ConnectivityManager m_cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = m_cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {

            HttpURLConnection con;
            try {

                Log.v("isServerReachable", "Test connection reachable to : " + url);
                URL host = new URL(url);

                con = (HttpURLConnection) host.openConnection();
                con.setUseCaches(false);
                if (url.startsWith("https")) {
                    con = (HttpsURLConnection) host.openConnection();
                } else {
                    con = (HttpURLConnection) host.openConnection();
                }

                // The watchdog sleeps ten seconds and then disconnects, which makes a
                // still-blocked connect or getResponseCode throw IOException, so the method
                // returns false. It is not cancelled when the call finishes early, so it also
                // disconnects a connection that already answered.
                new Thread(new InterruptThread(Thread.currentThread(), con)).start();

                con.connect(); // try to connect

                // Integer division keeps only the status class. For example, 404 gives 4 and 302
                // gives 3.
                int res = con.getResponseCode() / 100;
                if (res < 4) { // assume everything below 400 is good
                    Log.v("isServerReachable", "getResponseCode is" + con.getResponseCode() + " with " + url);
                } else {
                    Log.v("isServerReachable", "getResponseCode is" + con.getResponseCode() + " with " + url);
                }
                return true;
            } catch (MalformedURLException e) {
                Log.v("isServerReachable", "MalformedURLException " + url);
                e.printStackTrace();
            } catch (
                    IOException e) {
                Log.v("isServerReachable", "IOException " + url);
                e.printStackTrace();
            }
        } else {
            if (netInfo == null) {

                Log.v("isServerReachable", "netInfo is null with " + url);
            } else {
                if (!netInfo.isConnected())
                    Log.v("isServerReachable", "netInfo is not connected with " + url);
            }
        }
        return false;
    }

    /**
     * A ten-second watchdog with two modes chosen by constructor: disconnect a URLConnection, or
     * abort an HttpPost and shut down its client's connection manager.
     */
    public static class InterruptThread implements Runnable {

        URLConnection con = null;
        HttpPost mHttpPost = null;
        DefaultHttpClient mHttpClient = null;
        Thread parent;

        public InterruptThread(Thread threadToInterrupt, URLConnection connection) {
            parent = threadToInterrupt;
            con = connection;
        }

        public InterruptThread(Thread threadToInterrupt, HttpPost mHttpPost, DefaultHttpClient mHttpClient) {
            parent = threadToInterrupt;
            this.mHttpPost = mHttpPost;
            this.mHttpClient = mHttpClient;
        }

        /**
         * The URLConnection mode is checked first. An interrupted sleep is swallowed and the
         * disconnect or abort happens at once. The cast requires an HttpURLConnection, and every
         * caller here passes one.
         */
        public void run() {

            if (con != null) {
                try {
                    Thread.sleep(10000);

                } catch (InterruptedException x) {

                }
                ((HttpURLConnection) con).disconnect();
                Log.v("InterruptThread", "con disconnect : " + con.getURL());
            } else if (mHttpPost != null) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {

                }
                // Aborting unblocks a running execute. Shutting down the manager ends the client
                // for good, which is why sendPostDataToInternet builds a fresh client on each
                // call.
                mHttpPost.abort();
                mHttpClient.getConnectionManager().shutdown();
                Log.v("InterruptThread", "mHttpClient shutdown");
            }
        }
    }

    /**
     * Errors come back as JSON strings from replaceErrorMsg, and a successful call returns the 200
     * body. Side effects on LoginTool's maps, on WebServer or UploadWebServer, and on mSavedCookie
     * happen before the status code is checked, so a cookie from a non-200 reply is still stored.
     */
    public String sendPostDataToInternet(Context c, String strUrl, Map<String, Object> map) throws Exception {
        if (mDebugMode) Log.i(TAG, "sendPostDataToInternet");

        // The probe makes its own request to strUrl before the post, so the server receives two
        // requests per call.
        if (!isServerReachable(c, strUrl)) {
            if (mDebugMode) Log.i(TAG, "Server is not Reachable via " + strUrl);
            return replaceErrorMsg("network-error");
        }
        if (mDebugMode) Log.i(TAG, "Server is Reachable via " + strUrl);

        try {
            if (!haveInternet()) {
                return replaceErrorMsg("network-error");
            }

            // Connect and read timeouts are both ten seconds, which matches the watchdog's delay.
            BasicHttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", new PlainSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

            DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
            BasicHttpContext localcontext = new BasicHttpContext();
            // A new cookie store for each call means the cookies read after execute come only from
            // this exchange.
            CookieStore cookieStore = new BasicCookieStore();
            localcontext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpPost httpPost = new HttpPost(strUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // A null map value throws NullPointerException here. The generic catch turns it into
            // replaceErrorMsg(e.getMessage()), and a null message becomes the CONNECTION_TIMEOUT
            // text.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                // Values are percent-encoded here with spaces as %20, and UrlEncodedFormEntity
                // encodes the pairs again. So "a b" becomes "a%20b" and then "a%2520b" on the
                // wire, and the server has to decode twice.
                String encodeValue = URLEncoder.encode(value, "UTF-8").replace("+", "%20");

                nameValuePairs.add(new BasicNameValuePair(key, encodeValue));
            }

            StringBuilder sb = new StringBuilder();
            Iterator<NameValuePair> iterator = nameValuePairs.iterator();
            while (iterator.hasNext()) {
                sb.append(iterator.next().toString());
                if (iterator.hasNext()) sb.append("&");
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            // Started just before execute, so a post that has not finished within about ten
            // seconds is aborted and ends in the exception handlers.
            new Thread(new InterruptThread(Thread.currentThread(), httpPost, httpClient)).start();


            HttpResponse httpResponse = httpClient.execute(httpPost, localcontext);

            List<Cookie> cookieLists = cookieStore.getCookies();
            if (cookieLists != null) {
                if (mDebugMode) {

                    System.out.println("=========================");
                    for (int i = 0; i < cookieLists.size(); i++) {
                        Log.d(TAG, "Cookie " + i + " : " + cookieLists.get(i));
                        Log.d(TAG, "httpRequest.getURI() : " + httpPost.getURI());
                        Log.d(TAG, "httpResponse statusCode: " + httpResponse.getStatusLine().getStatusCode());
                    }

                    System.out.println("=========================");
                }
                // Only the first cookie is used. While LoginTool.mLoginSuccess is false, it goes
                // to the server class: revive_session picks setUploadCookie, otherwise setCookie
                // is used.
                if (cookieLists.size() > 0) {
                    if (isUploading) {
                        if (!LoginTool.mLoginSuccess) {
                            if (LoginTool.revive_session) {
                                UploadWebServer.setUploadCookie(cookieLists.get(0));
                            } else UploadWebServer.setCookie(cookieLists.get(0));
                        }
                    } else {
                        if (!LoginTool.mLoginSuccess) {
                            if (LoginTool.revive_session) {
                                WebServer.setUploadCookie(cookieLists.get(0));
                            } else WebServer.setCookie(cookieLists.get(0));
                        }
                    }
                    setCookie(cookieLists.get(0));

                    if (isUploading) {
                        if (LoginTool.mUploadCookieMap != null) {
                            if (LoginTool.revive_session) {
                                LoginTool.mUploadCookieMap.put("upload_"
                                        + strUrl.replace("/" + Photo_gallery + "/api/user/login", "").toLowerCase(), cookieLists.get(0));
                            } else LoginTool.mUploadCookieMap.put(strUrl.replace("/" + Photo_gallery + "/api/user/login", "").toLowerCase(), cookieLists.get(0));
                        }
                    } else {
                        if (LoginTool.mCookieMap != null) {
                            if (LoginTool.revive_session) {
                                LoginTool.mCookieMap.put("upload_"
                                        + strUrl.replace("/" + Photo_gallery + "/api/user/login", "").toLowerCase(), cookieLists.get(0));
                            } else LoginTool.mCookieMap.put(strUrl.replace("/" + Photo_gallery + "/api/user/login", "").toLowerCase(), cookieLists.get(0));
                        }
                    }
                }
            } else Log.d(TAG, httpPost.getURI() + " cookie is null");


            // On 200, a body containing "</div>" keeps only the text after its last '>'. For
            // example, "<div>x</div>{...}" becomes "{...}". Any other status gives the generic
            // network-error JSON.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                // fetch error message
                if (response.contains("</div>")) {
                    response = response.substring(response.lastIndexOf(">") + 1);
                }
                return response;
            } else return replaceErrorMsg("network-error");

        } catch (ClientProtocolException e) {
            if (mDebugMode) Log.d(TAG, "Exception:" + e.getMessage());

            e.printStackTrace();
            // The JSON carries the exception class name as its message, because
            // ClientProtocolException is not one of the texts replaceErrorMsg recognises.
            return replaceErrorMsg("ClientProtocolException");

        } catch (Exception e) {
            if (mDebugMode) Log.d(TAG, "Exception:" + e.getMessage());
            e.printStackTrace();
            return replaceErrorMsg(e.getMessage());
        }
    }

    public void setCookie(Cookie cookie) {
        this.mSavedCookie = cookie;
    }

    public Cookie getCookie() {
        return mSavedCookie;
    }

    /**
     * Every result is a JSON object with success false and error_code 8888. A null or empty msg
     * maps to the CONNECTION_TIMEOUT text. Texts containing the host-name or no-route phrases map
     * to their localised strings. "network-error" and the localised NETWORK_ERROR text keep the
     * default literal. Any other text is inserted as is, with double quotes changed to single
     * quotes so the JSON string literal stays closed.
     */
    private String replaceErrorMsg(String msg) {
        if (mDebugMode) Log.i(TAG, "replaceErrorMsg:" + msg);

        String formatErrorMsg = "{ \"success\": false, \"error_msg\": \"network-error\", \"error_code\": 8888 }";

        if (msg == null || (msg != null && msg.length() == 0)) {
            formatErrorMsg = "{ \"success\": false, \"error_msg\": \"" + context.getString(R.string.CONNECTION_TIMEOUT) + "\", \"error_code\": 8888 }";
        } else {
            if (msg.contains("Host name may not be null")) {
                formatErrorMsg = "{ \"success\": false, \"error_msg\": \"" + context.getString(R.string.HOST_NAME_MAY_NOT_BE_NULL) + "\", \"error_code\": 8888 }";
            } else if (msg.contains("No route to host")) {
                formatErrorMsg = "{ \"success\": false, \"error_msg\": \"" + context.getString(R.string.NO_ROUTE_TO_HOST) + "\", \"error_code\": 8888 }";
            } else {
                if (!msg.equalsIgnoreCase(context.getString(R.string.NETWORK_ERROR)) && !msg.equalsIgnoreCase("network-error")) {
                    formatErrorMsg = "{ \"success\": false, \"error_msg\": \"" + msg.replace('"', '\'') + "\", \"error_code\": 8888 }";
                }
            }
        }

        if (mDebugMode) Log.i(TAG, "return result:" + formatErrorMsg);
        return formatErrorMsg;
    }

    /**
     * Returns the localised NETWORK_ERROR text, not JSON, when the request yields null or
     * "network-error". An exception returns its message, which can be null. Any other body is
     * returned unchanged.
     */
    public String cgi_return_msg_logout(Context c, String strUrl, Map<String, Object> map, Cookie cookie) {
        String result = null;

        try {

            result = postDataLogoutConnection(c, strUrl, map, cookie);

            if (mDebugMode) Log.v(TAG, "cgi_return_msg_logout return : " + result + " from " + strUrl);

            if (result == null) {
                result = context.getResources().getString(R.string.NETWORK_ERROR);
                return result;
            } else if (result.equalsIgnoreCase("network-error")) {
                result = context.getResources().getString(R.string.NETWORK_ERROR);
                return result;
            }
        } catch (Exception e) {
            if (mDebugMode) Log.e(TAG, "doInBackground Exception:" + e.getMessage());

            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Admin-cgi and logout URLs go through postDataForDDNSConnection, which answers
     * "network-error" when the status is not 200. That word is replaced by the localised
     * NETWORK_ERROR text. sendPostDataToInternet's errors are already JSON and pass through
     * unchanged.
     */
    public String cgi_return_msg(Context c, String strUrl, Map<String, Object> map) {
        String result = null;

        try {
            if (strUrl.contains("/photo-gallery/api/adm/cgi")
                    || strUrl.contains("/photo-gallery/api/user/logout")) {
                result = postDataForDDNSConnection(c, strUrl, map);
            } else result = sendPostDataToInternet(c, strUrl, map);
            if (mDebugMode) Log.v(TAG, "cgi_return_msg return : " + result + " from " + strUrl);

            if (result == null) {
                result = context.getResources().getString(R.string.NETWORK_ERROR);
                return result;
            } else if (result.equalsIgnoreCase("network-error")) {
                result = context.getResources().getString(R.string.NETWORK_ERROR);
                return result;
            }
        } catch (Exception e) {
            if (mDebugMode) Log.e(TAG, "doInBackground Exception:" + e.getMessage());

            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the two entries a ddns.cgi call needs. For act_type "get", "post" becomes
     * {"act":"get","sid":"<User.sid>"}, with both values inserted unescaped.
     */
    public Map<String, String> cgi_acttype_map_photo_gallery(String act_type) {

        String post = "{\"act\":\"" + act_type + "\",\"sid\":\"" + User.sid + "\"}";

        Map<String, String> acttypeMap = new HashMap<String, String>();
        acttypeMap.put("uri", "/portal/apis/settings/ddns.cgi");
        acttypeMap.put("post", post);
        return acttypeMap;
    }

    /**
     * Uses the given cookie if there is one. Otherwise it looks the cookie up by the lowercased
     * URL part before "/photo-gallery" and also pushes it to the server class, even when the
     * lookup finds nothing. That branch needs strUrl to contain "/photo-gallery", or substring
     * throws, and needs the chosen LoginTool map to be non-null.
     */
    public String postDataLogoutConnection(Context c, String strUrl, Map<String, Object> map, Cookie cookie) throws Exception {
        if (mDebugMode) Log.i(TAG, "postDataForDDNSConnection");


        URL req = new URL(strUrl);
        HttpURLConnection con = (HttpURLConnection) req.openConnection();
        con.setUseCaches(false);
        if (strUrl.startsWith("https")) {
            con = (HttpsURLConnection) req.openConnection();
        } else {
            con = (HttpURLConnection) req.openConnection();
        }

        if (cookie == null) {
            if (isUploading) {
                cookie = LoginTool.mUploadCookieMap.get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());
                UploadWebServer.setCookie(cookie);
            } else {
                cookie = LoginTool.mCookieMap.get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());
                WebServer.setCookie(cookie);
            }
        }

        if (mDebugMode) {
            if (cookie != null) {
                Log.v(TAG, "(postDDNSC)URL : " + strUrl);
                Log.v(TAG, "(postDDNSC)Cookie session : " + cookie.getValue());
                Log.v(TAG, "(postDDNSC)Cookie domain : " + cookie.getDomain());
            } else Log.v(TAG, "(postDDNSC)Cookie for " + strUrl + " is NULL !!!");
        }


        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // Only the cookie's value is sent, always under the name PHPSESSID, whatever name the
        // stored cookie had.
        if (cookie != null) con.setRequestProperty("Cookie", "PHPSESSID=" + cookie.getValue());

        // Values are pre-encoded here and encoded again by getQuery, giving the same double
        // encoding as the HttpClient path ("a b" becomes "a%2520b").
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            String encodeValue = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            nameValuePairs.add(new BasicNameValuePair(key, encodeValue));
        }

        // Opening the output stream and writing the body already sends the request. The watchdog
        // starts only afterwards, and the later connect() call is ignored because the connection
        // is already open.
        OutputStream os = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(nameValuePairs));
        writer.flush();
        writer.close();
        os.close();
        new Thread(new InterruptThread(Thread.currentThread(), con)).start();

        con.connect();

        // getInputStream throws for 4xx and 5xx replies, so those reach the caller as exceptions.
        // The "network-error" branch only covers other non-200 codes, such as 204.
        InputStream is = con.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder sb = new StringBuilder();
        // readLine drops line breaks, so a multi-line body comes back joined without separators.
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }

        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return sb.toString();
        } else
            return "network-error";

    }

    /**
     * Same flow as postDataLogoutConnection, except that the cookie is always taken from the
     * LoginTool map and pushed to WebServer or UploadWebServer. A null result is pushed as well.
     */
    public String postDataForDDNSConnection(Context c, String strUrl, Map<String, Object> map) throws Exception {
        if (mDebugMode) Log.i(TAG, "postDataForDDNSConnection");


        URL req = new URL(strUrl);
        HttpURLConnection con = (HttpURLConnection) req.openConnection();
        con.setUseCaches(false);
        if (strUrl.startsWith("https")) {
            con = (HttpsURLConnection) req.openConnection();
        } else {
            con = (HttpURLConnection) req.openConnection();
        }

        Cookie cookie;
        if (isUploading) {
            cookie = LoginTool.mUploadCookieMap.get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());
            UploadWebServer.setCookie(cookie);
        } else {
            cookie = LoginTool.mCookieMap.get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());
            WebServer.setCookie(cookie);
        }

        if (mDebugMode) {
            if (cookie != null) {
                Log.v(TAG, "(postDDNSC)URL : " + strUrl);
                Log.v(TAG, "(postDDNSC)Cookie session : " + cookie.getValue());
                Log.v(TAG, "(postDDNSC)Cookie domain : " + cookie.getDomain());
            } else Log.v(TAG, "(postDDNSC)Cookie for " + strUrl + " is NULL !!!");
        }


        con.setRequestMethod("POST");
        con.setDoOutput(true);
        if (cookie != null) con.setRequestProperty("Cookie", "PHPSESSID=" + cookie.getValue());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            String encodeValue = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            nameValuePairs.add(new BasicNameValuePair(key, encodeValue));
        }

        OutputStream os = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(nameValuePairs));
        writer.flush();
        writer.close();
        os.close();
        new Thread(new InterruptThread(Thread.currentThread(), con)).start();

        con.connect();

        InputStream is = con.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }

        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return sb.toString();
        } else
            return "network-error";

    }

    /**
     * Sends the parameters in the query string instead of a body. The cookie value is appended
     * unencoded as PHPSESSID, and the parameter is left out when there is no cookie. For example,
     * {a: "x y"} with value "abc" gives "?a=x%2520y&PHPSESSID=abc". Unlike the POST variants, it
     * does not push the cookie to the server classes.
     */
    public String postDataForDDNSConnectionGET(Context c, String strUrl, Map<String, Object> map) throws Exception {
        if (mDebugMode) Log.i(TAG, "postDataForDDNSConnection");

        Cookie cookie;
        if (isUploading) {
            cookie = LoginTool.mUploadCookieMap
                    .get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());
        } else
            cookie = LoginTool.mCookieMap.get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            String encodeValue = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            nameValuePairs.add(new BasicNameValuePair(key, encodeValue));
        }
        String query = getQuery(nameValuePairs) + (cookie == null ? "" : "&PHPSESSID=" + cookie.getValue());
        strUrl = strUrl + "?" + query;


        URL req = new URL(strUrl);
        HttpURLConnection con = (HttpURLConnection) req.openConnection();
        con.setUseCaches(false);
        if (strUrl.startsWith("https")) {
            con = (HttpsURLConnection) req.openConnection();
        } else {
            con = (HttpURLConnection) req.openConnection();
        }

        con.setRequestMethod("GET");
        con.setDoOutput(true);
        con.setDoInput(true);


        new Thread(new InterruptThread(Thread.currentThread(), con)).start();
        con.connect();


        InputStream is = con.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder resultXml = new StringBuilder();
        while ((line = rd.readLine()) != null) {
            resultXml.append(line);
        }

        // As with the POST methods, 4xx and 5xx replies throw from getInputStream before this
        // check is reached.
        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return resultXml.toString();
        } else
            return "network-error";

    }

    /**
     * Joins pairs as name=value with '&', encoding both parts in UTF-8 with spaces as '+'. An
     * empty list gives "".
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * An HttpClient post that runs no reachability probe and starts no watchdog. It seeds the
     * cookie store with the mapped cookie, or with the server class's static cookie when there is
     * none. It returns the bare "network-error" or the exception message instead of JSON.
     */
    @Deprecated
    public String postDataForDDNS(Context c, String strUrl, Map<String, Object> map) throws Exception {
        if (mDebugMode) Log.i(TAG, "postDataForDDNS");

        try {
            if (!haveInternet()) {
                return "network-error";
            }

            BasicHttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", new PlainSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

            DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);

            Cookie cookie;
            // Like the other lookups, this needs "/photo-gallery" in strUrl. Otherwise substring
            // throws, and the catch returns that exception's message.
            if (isUploading)
                cookie = LoginTool.mUploadCookieMap.get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());
            else cookie = LoginTool.mCookieMap.get(strUrl.substring(0, strUrl.indexOf("/photo-gallery")).toLowerCase());

            if (mDebugMode) {
                if (cookie != null) {
                    Log.v(TAG, "(postDDNS)URL : " + strUrl);
                    Log.v(TAG, "(postDDNS)Cookie session : " + cookie.getValue());
                    Log.v(TAG, "(postDDNS)Cookie domain : " + cookie.getDomain());
                } else Log.v(TAG, "(postDDNS)Cookie for " + strUrl + " is NULL !!!");
            }
            BasicHttpContext localcontext = new BasicHttpContext();
            CookieStore cookieStore = new BasicCookieStore();
            if (isUploading)
                cookieStore.addCookie(cookie == null ? UploadWebServer.cookie : cookie);

            else cookieStore.addCookie(cookie == null ? WebServer.cookie : cookie);
            localcontext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpPost httpPost = new HttpPost(strUrl);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                String encodeValue = URLEncoder.encode(value, "UTF-8").replace("+", "%20");

                nameValuePairs.add(new BasicNameValuePair(key, encodeValue));
            }

            StringBuilder sb = new StringBuilder();
            Iterator<NameValuePair> iterator = nameValuePairs.iterator();
            while (iterator.hasNext()) {
                sb.append(iterator.next().toString());
                if (iterator.hasNext()) sb.append("&");
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = httpClient.execute(httpPost, localcontext);
            if (mDebugMode) {
                Log.d(TAG, "httpResponse statusCode: " + httpResponse.getStatusLine().getStatusCode());
            }

            if (mDebugMode) {
                Header[] hs = httpResponse.getAllHeaders();
                for (int i = 0; i < hs.length; i++) {
                    Log.v(TAG, "name(postDDNS) : " + hs[i].getName());
                    Log.v(TAG, "value(postDDNS) : " + hs[i].getValue());
                }
            }


            // The same "</div>" trimming as sendPostDataToInternet. A non-200 status returns the
            // bare word instead of JSON.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String response = EntityUtils.toString(httpResponse.getEntity());
                // fetch error message
                if (response.contains("</div>")) {
                    response = response.substring(response.lastIndexOf(">") + 1);
                }
                return response;
            } else return "network-error";

        } catch (Exception e) {
            if (mDebugMode) Log.d(TAG, "Exception:" + e.getMessage());
            e.printStackTrace();
            return e.getMessage();
        }
    }
}
