/*
 * Holds the web server connection state as static fields: cookies, a PHP session id, base and
 * upload URLs, a redirect flag with its URL, and descriptive values. getIpUrl gives the base URL,
 * and while the redirect flag is set it defers to getRedirectedUrl, which returns the redirected
 * URL or else the plain URL. Clearing the flag through setRedirected(false) also drops the
 * redirected URL, so a later redirect must set both again.
 */
package com.velveza.library.login;

import org.apache.http.cookie.Cookie;

public class WebServer {
    public static Cookie cookie;
    public static Cookie upload_cookie;
    public static String php_ssid;
    private static String ipUrl;
    private static String ipUploadUrl;
    public static String redirectedUrl;
    /**
     * The field is public, so writing it directly skips the URL clearing that setRedirected does.
     */
    public static boolean isRedirected;
    public static String serverName ;
    public static String ipPort;
    public static String description;
    public static String version;
    public static String wanIp;

    public static String getRedirectedUrl() {
        if (redirectedUrl == null) {
            // fall back to the plain url; getIpUrl() would call back here while redirected
            return ipUrl;
        }
        return redirectedUrl;
    }

    public static void setRedirectedUrl(String url) {
        redirectedUrl = url;
    }

    public static boolean isRedirected() {
        return isRedirected;
    }

    /**
     * Setting true leaves any stored redirected URL as it is, so setRedirectedUrl may be called
     * before or after this.
     */
    public static void setRedirected(boolean is_Redirected) {
        isRedirected = is_Redirected;
        if (!is_Redirected) {
            setRedirectedUrl(null);
        }
    }

    public static void setPhpSSID(String ssid) {
        php_ssid = ssid;
    }

    public static String getPhpSSID() {
        return php_ssid;
    }

    public static Cookie getCookie() {
        return cookie;
    }

    public static String getVersion() {
        // Removes every dot and keeps the first three characters, so "2.10.5" becomes "2105" and
        // then "210". Fewer than three characters after the dots are removed throws
        // StringIndexOutOfBoundsException, and an unset version throws NullPointerException.
        String tmp = version.replace(".", "");
        return tmp.substring(0, 3);
    }

    public static void setVersion(String webServerVersion) {
        version = webServerVersion;
    }

    public static void setCookie(Cookie webCookie) {
        cookie = webCookie;
    }

    public static void setUploadCookie(Cookie webCookie) {
        upload_cookie = webCookie;
    }

    public static String getUploadIpUrl() {
        return ipUploadUrl;
    }

    public static String getIpUrl() {
        if (isRedirected()) {
            return getRedirectedUrl();
        }
        return ipUrl;
    }

    public static void setUploadIpUrl(String urlUpload) {
        ipUploadUrl = urlUpload;
    }

    public static void setIpUrl(String url) {
        ipUrl = url;
    }

    public static String getIpPort() {
        return ipPort;
    }

    public static void setIpPort(String port) {
        ipPort = port;
    }

    public static String getWanIp() {
        return wanIp;
    }

    public static void setWanIp(String wan_ip) {
        wanIp = wan_ip;
    }

    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String server_name) {
        serverName = server_name;
    }

    public static String getDescription() {
        return description;
    }

    public static void setDescription(String descrip) {
        description = descrip;
    }
}
