package com.velveza.library.login;

/**
 * Names shared through bundles and preferences. Only name() is read: it is stored as the
 * "login_type" preference and passed as the "loginType" extra.
 */
public class BundleKey {

    public enum loginType {
        CLOUD, HOST, AUTO, P2P
    }

    public enum actionType {
        AUTO
    }
}
