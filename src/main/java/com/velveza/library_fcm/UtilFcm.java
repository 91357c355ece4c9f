package com.velveza.library_fcm;

import android.content.Context;
import android.util.Log;

import com.velveza.aisecure.setting.HelperSettingsDB;
import com.velveza.library.login.CgiCaller;
import com.velveza.library.login.JSONDefine;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps this device's push token and registers it with the boxes (push_register.cgi), per box
 * (host id) and account. The push switch of each box and account is the Settings page's
 * push_video, kept in Settings.db (HelperSettingsDB); a pair without a row there has push on.
 * Calls to the box run one after another on a background thread.
 */
public class UtilFcm {
    private static final String TAG = "UtilFcm";
    private static final String CGI_PUSH_REGISTER = "/apps/nvr/common/push_register.cgi";
    private static final String KEY_TOKEN = "token";

    private static volatile UtilFcm instance;
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final String mPackageName;

    private UtilFcm(String packageName) {
        mPackageName = packageName;
    }

    public static UtilFcm getInstance(String packageName) {
        synchronized (UtilFcm.class) {
            if (instance == null || !instance.mPackageName.equals(packageName)) {
                instance = new UtilFcm(packageName);
            }
        }
        return instance;
    }

    /**
     * Stores the device token; the next registrations send it.
     */
    public void initDeviceToken(Context c, String token) {
        c.getSharedPreferences(mPackageName + ".fcm", Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token).apply();
    }

    /**
     * Registers the token with one box and account, with that pair's push switch.
     */
    public void doRegister(final Context c, final String hostId, final String account) {
        final Context context = c.getApplicationContext();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                post(request(context, "register", hostId, account, isPushOn(context, hostId, account)));
            }
        });
    }

    /**
     * Registers the token with every box and account of the list (maps with "mac" and "account").
     */
    public void doRegister(final Context c, final ArrayList<HashMap<String, String>> dataList) {
        final Context context = c.getApplicationContext();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (HashMap<String, String> info : dataList) {
                    String mac = info.get("mac");
                    String account = info.get("account");
                    post(request(context, "register", mac, account, isPushOn(context, mac, account)));
                }
            }
        });
    }

    /**
     * Unregisters the token from one box and account. The saved server is looked up now, so the
     * caller may delete it right after.
     */
    public void doUnRegister(Context c, String mac, String account) {
        final Runnable request = request(c.getApplicationContext(), "unregister", mac, account, false);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                post(request);
            }
        });
    }

    /**
     * Tells the box the new push switch of the pair; the Settings page saves the switch itself.
     */
    public void togglePushNotification(final Context c, final String hostId, final String account, final boolean enable) {
        final Context context = c.getApplicationContext();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                post(request(context, "register", hostId, account, enable));
            }
        });
    }

    /**
     * Answers from the stored switch of the saved box and account that the message names (matched
     * without regard to case), without the network. A null account (a message that names none)
     * passes when any saved account of the box has push on.
     */
    public boolean shouldSendNotification(Context c, String hostId, String account) {
        for (Server server : new LoginTool(c).readAllServerTable()) {
            if (server.getMacAddr().equalsIgnoreCase(hostId)
                    && (account == null || server.getAccount().equalsIgnoreCase(account))
                    && isPushOn(c, server.getMacAddr(), server.getAccount())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pair's push_video switch as the Settings page saved it; no row means the default, on.
     */
    private boolean isPushOn(Context c, String hostId, String account) {
        return HelperSettingsDB.getInstance(c).syncGetSettings(hostId, account).isPushNotification();
    }

    /**
     * Builds the call of act to the box: through the live session when the pair is the one signed
     * in, otherwise to the saved server's address with its stored account and password. Null when
     * there is no token or no such server.
     */
    private Runnable request(final Context c, final String act, final String hostId, String account, boolean push) {
        String regId = c.getSharedPreferences(mPackageName + ".fcm", Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, null);
        if (regId == null || hostId == null || account == null) {
            return null;
        }
        final Map<String, Object> valueMap = new LinkedHashMap<>();
        valueMap.put("act", act);
        valueMap.put(JSONDefine.GCM_REGID, regId);
        valueMap.put(JSONDefine.GCM_HOSTID, hostId);
        valueMap.put(JSONDefine.ACCOUNT, account);
        valueMap.put(JSONDefine.PUSH_NOTIFICATION, push ? "1" : "0");

        LoginTool loginTool = new LoginTool(c);
        String baseUrl = null;
        if (User.sid != null && hostId.equalsIgnoreCase(User.hostId) && account.equalsIgnoreCase(User.account)) {
            valueMap.put(JSONDefine.SID, User.sid);
            baseUrl = WebServer.getIpUrl();
        } else {
            for (Server server : loginTool.readAllServerTable()) {
                if (server.getMacAddr().equalsIgnoreCase(hostId) && server.getAccount().equalsIgnoreCase(account)) {
                    valueMap.put(JSONDefine.PASSWORD, loginTool.DECODE_PW(server.getPassword()));
                    List<String> bases = loginTool.getBaseUrls(c, server);
                    baseUrl = bases.isEmpty() ? null : bases.get(0);
                    break;
                }
            }
        }
        if (baseUrl == null) {
            Log.d(TAG, act + " skipped, no saved server for " + hostId);
            return null;
        }
        final String url = baseUrl + CGI_PUSH_REGISTER;
        return new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, act + " " + hostId + " : " + new CgiCaller(c).cgi_return_msg(c, url, valueMap));
            }
        };
    }

    /**
     * Sends a request that request() built; runs on the background thread.
     */
    private static void post(Runnable request) {
        if (request != null) {
            request.run();
        }
    }
}
