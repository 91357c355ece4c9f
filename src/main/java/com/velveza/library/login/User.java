/*
 * Holds the details of one signed-in account and its server as static fields, so every caller in
 * the process reads and writes the same single copy through plain getters and setters. Nothing
 * resets these fields, so a value stays until a setter overwrites it, and a getter called before
 * its setter returns null.
 */
package com.velveza.library.login;

public class User {
    public static String accountDisplay;
    public static String serverName;
    public static String port;
    public static String host;
    public static String account;
    public static String password;
    public static String sid;
    /**
     * Kept as a String, not a boolean; nothing here reads or converts it.
     */
    public static String isAdminGroup;
    public static String model;
    public static String hostId;

    public static String getAccountDisplay() {
        return accountDisplay;
    }

    public static void setAccountDisplay(String accountDisplay) {
        User.accountDisplay = accountDisplay;
    }

    public static String getServerName() {
        return serverName;
    }

    public static void setServerName(String serverName) {
        User.serverName = serverName;
    }

    public static String getPort() {
        return port;
    }

    public static void setPort(String port) {
        User.port = port;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        User.host = host;
    }

    public static String getAccount() {
        return account;
    }

    /**
     * Stores the name lowercased, so "Admin" and "ADMIN" both read back as "admin" from
     * getAccount; a null argument throws NullPointerException before anything is stored.
     */
    public static void setAccount(String accountName) {
        User.account = accountName.toLowerCase();
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        User.password = password;
    }

    public static String getSid() {
        return sid;
    }

    public static void setSid(String sid) {
        User.sid = sid;
    }

    public static String getIsAdminGroup() {
        return isAdminGroup;
    }

    public static void setIsAdminGroup(String isAdminGroup) {
        User.isAdminGroup = isAdminGroup;
    }

    public static String getModel() {
        return model;
    }

    public static void setModel(String model) {
        User.model = model;
    }

    public static String getHostId() {
        return hostId;
    }

    public static void setHostId(String hostId) {
        User.hostId = hostId;
    }
}
