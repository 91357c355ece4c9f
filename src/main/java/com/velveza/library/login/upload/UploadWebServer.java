/*
 * Holds upload-side server connection state as static fields, parallel to WebServer but with its
 * own values. Here getIpUrl always returns the plain URL and ignores the redirect flag; only
 * getRedirectedUrl looks at the redirected URL, and it falls back to getIpUrl.
 * setRedirected(false) drops any stored redirected URL.
 */
package com.velveza.library.login.upload;

import org.apache.http.cookie.Cookie;

public class UploadWebServer {
    public static Cookie cookie;
    public static Cookie upload_cookie;
    public static String php_ssid;
    private static String ipUrl;
    private static String ipUploadUrl;
    public static String redirectedUrl;
    public static boolean isRedirected;
    public static String serverName ;
    public static String ipPort;
    public static String description;
    public static String version;
    public static String wanIp;

    /**
     * With no redirected URL stored this returns the plain URL, so callers get a base address
     * whether or not a redirect is in effect.
     */
    public static String getRedirectedUrl() {
        if(redirectedUrl == null){
            return getIpUrl();
        }
        return redirectedUrl;
    }

    public static void setRedirectedUrl(String str) {
        redirectedUrl = str;
    }

    public static boolean isRedirected() {
        return isRedirected;
    }

    /**
     * Passing true keeps whatever redirected URL is already stored.
     */
    public static void setRedirected(boolean bool) {
        isRedirected = bool;
        if(!bool){
            setRedirectedUrl(null);
        }
    }

    public static void setPhpSSID(String str) {
        php_ssid = str;
    }

    public static String getPhpSSID() {
        return php_ssid;
    }

    public static Cookie getCookie() {
        return cookie;
    }

    /**
     * "3.1.2" becomes "312". A result shorter than three characters throws
     * StringIndexOutOfBoundsException, and a null version throws NullPointerException.
     */
    public static String getVersion() {
        String tmp = version.replace(".","");
        return tmp.substring(0,3);
    }

    public static void setVersion(String str) {
        version = str;
    }

    public static void setCookie(Cookie cookie) {
        UploadWebServer.cookie = cookie;
    }
    public static void setUploadCookie(Cookie cookie) {
        UploadWebServer.upload_cookie = cookie;
    }


    public static String getUploadIpUrl() {
        return ipUploadUrl;
    }

    /**
     * Unlike getIpUrl in WebServer, this does not check isRedirected.
     */
    public static String getIpUrl() {
        return ipUrl;
    }

    public static void setUploadIpUrl(String str) {
        ipUploadUrl = str;
    }

    public static void setIpUrl(String str) {
        ipUrl = str;
    }

    public static String getIpPort() {
        return ipPort;
    }

    public static void setIpPort(String str) {
        ipPort = str;
    }

    public static String getWanIp() {
        return wanIp;
    }

    public static void setWanIp(String str) {
        wanIp = str;
    }

    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String str) {
        serverName = str;
    }

    public static String getDescription() {
        return description;
    }

    public static void setDescription(String str) {
        description = str;
    }
}
