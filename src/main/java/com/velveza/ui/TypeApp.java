package com.velveza.ui;

/**
 * App types passed to ServerList as the int extra "type_app"; the values are ServerList's APP_*.
 */
public final class TypeApp {
    public static final int APP_AISECURE = 6;

    private TypeApp() {
    }
}
