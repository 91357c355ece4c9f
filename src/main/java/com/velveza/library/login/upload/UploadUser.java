/*
 * Holds a separate set of account and server details as static fields, with the same shape as the
 * login User holder but with its own storage, so setting values here leaves that class untouched.
 * All callers in the process share this one copy. A getter returns null until its setter has run,
 * and nothing clears the values afterwards.
 */
package com.velveza.library.login.upload;

public class UploadUser {
    public static String accountDisplay;
    public static String serverName;
    public static String port;
    public static String host;
    public static String account;
    public static String password;
    public static String sid;
    public static String isAdminGroup;
    public static String model;
    public static String hostId;

    public static String getAccountDisplay() {
        return accountDisplay;
    }

    public static void setAccountDisplay(String accountDisplay) {
        UploadUser.accountDisplay = accountDisplay;
    }

    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String serverName) {
        UploadUser.serverName = serverName;
    }

    public static String getPort() {
        return port;
    }

    public static void setPort(String port) {
        UploadUser.port = port;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        UploadUser.host = host;
    }

    public static String getAccount() {
        return account;
    }

    /**
     * Lowercases before storing, so "Admin" reads back as "admin"; a null name throws
     * NullPointerException and leaves the old value in place.
     */
    public static void setAccount(String accountName) {
        UploadUser.account = accountName.toLowerCase();
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        UploadUser.password = password;
    }

    public static String getSid() {
        return sid;
    }

    public static void setSid(String sid) {
        UploadUser.sid = sid;
    }

    public static String getIsAdminGroup() {
        return isAdminGroup;
    }

    public static void setIsAdminGroup(String isAdminGroup) {
        UploadUser.isAdminGroup = isAdminGroup;
    }

    public static String getModel() {
        return model;
    }

    public static void setModel(String model) {
        UploadUser.model = model;
    }

    public static String getHostId() {
        return hostId;
    }

    public static void setHostId(String hostId) {
        UploadUser.hostId = hostId;
    }
}
