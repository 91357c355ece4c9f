/*
 * Keeps the privilege codes as string constants, next to process-wide static state for the current
 * session and one selected album. isUserAccount checks the stored session id against the admin
 * code, so setUserSessionId must run before it. setAlbum replaces all six album fields in one
 * call, and the album getters return whatever the last call stored, or null before any call.
 */
package com.velveza.library.login;

public class UserPrivilege {
    //Admin Account
    public static String ADMIN_ACCOUNT = "999";
    //Others
    public static String NO_PRIVILEGE="0";
    /**
     * The codes are Strings, so callers must compare them by content with equals.
     */
    public static String READ_ONLY="1";
    public static String UPLOAD="2";
    public static String MANAGER="4";
    //Data
    public static String clientId;
    public static String userName;
    public static String user_session_id;

    public static String getClientId() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        UserPrivilege.clientId = clientId;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        UserPrivilege.userName = userName;
    }

    public static String getUserSessionId() {
        return user_session_id;
    }

    public static void setUserSessionId(String session_id) {
        user_session_id = session_id;
    }

    /**
     * Returns false only when the session id equals "999", ignoring case, and true for any other
     * id; an unset session id throws NullPointerException because equalsIgnoreCase is called on
     * it.
     */
    public static boolean isUserAccount() {
        if(getUserSessionId().equalsIgnoreCase(ADMIN_ACCOUNT)) {
            return false;
        }else {
            return true;
        }
    }

    public static String id;
    public static String name;
    public static String description;
    public static String display_mode;
    public static String photo_order;
    public static String privilege;

    public static String getAlbumName() {
        return name;
    }

    public static String getAlbumId() {
        return id;
    }

    public static String getAlbumDescription() {
        return description;
    }

    public static String getAlbumDisplayMode() {
        return display_mode;
    }

    public static String getAlbumOrder() {
        return photo_order;
    }

    public static String getAlbumPrivilege() {
        return privilege;
    }
    /**
     * Overwrites every album field, so passing null for one clears it instead of keeping the
     * previous value.
     */
    public static void setAlbum(String id, String name, String description, String display_mode, String photo_order, String privilege) {
        UserPrivilege.id = id;
        UserPrivilege.name = name;
        UserPrivilege.description = description;
        UserPrivilege.display_mode = display_mode;
        UserPrivilege.photo_order = photo_order;
        UserPrivilege.privilege = privilege;


    }

}
