/*
 * Pairs the privilege code constants with process-wide static state for the session and one
 * selected album, separate from UserPrivilege's fields. isUserAccount reads the stored session id,
 * so setUserSessionId must come first. setAlbum sets all six album fields together, and each album
 * getter returns the last stored value, or null before the first call.
 */
package com.velveza.library.login.upload;

public class UploadUserPrivilege {
    //Admin Account
    public static String ADMIN_ACCOUNT = "999";
    //Others
    public static String NO_PRIVILEGE="0";
    /**
     * The codes are Strings, so callers must test them with equals and not with ==.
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

    public static void setClientId(String id) {
        clientId = id;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static String getUserSessionId() {
        return user_session_id;
    }

    public static void setUserSessionId(String session_id) {
        user_session_id = session_id;
    }

    /**
     * Only a session id equal to "999", ignoring case, gives false; every other id gives true, and
     * a null id throws NullPointerException.
     */
    public static boolean isUserAccount() {
        if(!getUserSessionId().equalsIgnoreCase(ADMIN_ACCOUNT)) {
            return true;
        }else {
            return false;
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
     * Every field is replaced, so a null argument clears that field rather than keeping what was
     * there.
     */
    public static void setAlbum(String id, String name, String description, String display_mode, String photo_order, String privilege) {
        UploadUserPrivilege.id = id;
        UploadUserPrivilege.name = name;
        UploadUserPrivilege.description = description;
        UploadUserPrivilege.display_mode = display_mode;
        UploadUserPrivilege.photo_order = photo_order;
        UploadUserPrivilege.privilege = privilege;


    }

}
