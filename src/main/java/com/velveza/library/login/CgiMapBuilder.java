package com.velveza.library.login;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the form fields of the sign-in CGI (Define.LOGINCGI), in the order they are sent.
 */
public class CgiMapBuilder {

    /** act=login with the account, the plain password and, when named, the NAS app asked for. */
    public Map<String, Object> login(String account, String password, String app) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(Define.ACT, Define.actType.login.name());
        map.put(Define.ACCOUNT, account);
        map.put(Define.PASSWORD, password);
        if (app != null && app.length() > 0) {
            map.put(Define.APP, app);
        }
        return map;
    }

    /** act=logout for the session sid. */
    public Map<String, Object> logout(String sid) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(Define.ACT, Define.actType.logout.name());
        map.put(Define.SID, sid);
        return map;
    }
}
