/*
 * Signs in to a storage box and keeps the list of saved boxes. A sign-in sends one login form to
 * every base url of a Server at once, on separate threads, takes the first reply that is a real
 * answer, checks the requested NAS app's version, and then copies the reply into the static config
 * fields, User, WebServer and the preferences before saving the row. Rows are keyed by host id and
 * account, all database work runs under DB_LOCK, and every write or delete is exported again to
 * the sibling apps. Later session calls build on WebServer's url and cookie.
 */
package com.velveza.library.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.velveza.share.ServerLoginDataHelper;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import as.arc.tools.des3.Des3;

/**
 * Signs in to a box and keeps the session's state (User, WebServer and the statics below), and
 * keeps the saved boxes: one row per box and account in SERVER_LIST_TABLE of ServerListDB, with
 * the password stored Des3-encoded. CGI calls of the signed-in session go through
 * cgi_return_msg / cgi_return_msg_UseHttpGet with paths relative to WebServer.getIpUrl().
 */
public class LoginTool {

    private static final String TAG = "LoginTool";
    private static final String TABLE = "SERVER_LIST_TABLE";
    /** SharedPreferences (Define.PREF) key that points every cloud id at one address. */
    public static final String PREF_CLOUD_ADDRESS = "cloud_address";
    /**
     * errorJson writes this code and LoginResult.answered treats it as no answer, so the two stay
     * in step through this one constant.
     */
    private static final String NETWORK_ERROR_CODE = "8888";
    /**
     * One lock across all instances, since each call opens its own database handle and writeRow's
     * update-then-insert must not interleave.
     */
    private static final Object DB_LOCK = new Object();

    /** Session cookie per lower-cased base url ("scheme://host:port"). */
    public static Map<String, Cookie> mCookieMap = Collections.synchronizedMap(new HashMap<String, Cookie>());
    public static Map<String, Cookie> mUploadCookieMap = Collections.synchronizedMap(new HashMap<String, Cookie>());
    /**
     * Set true by applySession and false again by endSession when the current sid is logged out.
     */
    public static boolean mLoginSuccess = false;
    public static boolean revive_session = false;
    /** The boxes of the last readTable(). */
    public static ArrayList<Server> mServerList = new ArrayList<Server>();
    /**
     * The Server of the current session: set by applySession, cleared by endSession, compared in
     * getDeleteServerAccountWarningMsg.
     */
    public static Server mSignedInServer;
    /** Version of the NAS app named at the last sign-in ("" when none was named). */
    public static String mNasAppVersion = "";

    /**
     * Filled by applySession from the last successful sign-in; missing config values mostly become
     * "", while config_wow is always "true" or "false".
     */
    public static String config_account, config_hostid, config_isadministrators, config_isAdminGroup,
            config_osbit, config_chassis, config_haslcm, config_hasotbakup, config_model, config_serial,
            config_platform, config_lanport, config_sataport, config_satabay, config_isfromlocal,
            config_islocal, config_canhotplug, config_cansuspend, config_haslaststate,
            config_hasmyarchive, config_wow, config_version;

    /**
     * Used for the database and the content resolver; the sign-in methods take a Context of their
     * own.
     */
    private final Context mContext;

    public LoginTool(Context context) {
        mContext = context;
    }

    public void setReviveSession(boolean revive) {
        revive_session = revive;
    }

    // ------------------------------------------------------------------ passwords

    public String ENCODE_PW(String password) {
        // A null password stays null rather than being encoded.
        if (password == null) {
            return null;
        }
        try {
            // The key is prepared before every encode and decode.
            Des3.createSecretKey();
            return Des3.encode(password);
        } catch (Exception e) {
            Log.e(TAG, "ENCODE_PW: " + e.getMessage());
            // On failure the plain password is returned, so a row may hold it unencoded; DECODE_PW
            // gives such text back unchanged.
            return password;
        }
    }

    /** Decodes a stored password; text that is not Des3 text comes back unchanged. */
    public String DECODE_PW(String password) {
        if (password == null || password.length() == 0) {
            return password;
        }
        try {
            Des3.createSecretKey();
            // Decoded text is only accepted when it holds no replacement or control characters, so
            // a plain password that happens to decode into garbage is returned as it was.
            String plain = Des3.decode(password.trim());
            // E.g. a stored plain "secret" that throws, decodes to null, or decodes to text with a
            // control character is returned as "secret".
            if (plain != null && isPlainText(plain)) {
                return plain;
            }
        } catch (Exception e) {
            // not encoded
        }
        return password;
    }

    /**
     * Rejects U+FFFD, the mark of bytes that were not valid text, and ISO control characters; an
     * empty string counts as plain.
     */
    private static boolean isPlainText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\uFFFD' || Character.isISOControl(ch)) {
                return false;
            }
        }
        return true;
    }

    private String storedPassword(String password) {
        if (password == null || password.length() == 0) {
            return password;
        }
        // Decoding first gives the same result whether the caller passed a plain or an already
        // stored password, so a password is not encoded twice.
        return ENCODE_PW(DECODE_PW(password));
    }

    // ------------------------------------------------------------------ saved boxes

    /** One server per box (its most recently saved account), most recent first. */
    public ArrayList<Server> readTable() {
        ArrayList<Server> list = new ArrayList<Server>();
        Set<String> boxes = new HashSet<String>();
        for (Server server : query(null, null)) {
            // One entry per host id ignoring case, or per "#"+name when there is none. query gives
            // newest first, so the first row seen per key is kept, e.g. (aa:bb, alice, stamp 3)
            // and (AA:BB, bob, stamp 5) give one entry, bob's.
            String key = server.getMacAddr().length() > 0 ? server.getMacAddr().toLowerCase() : "#" + server.getName();
            if (boxes.add(key)) {
                list.add(server);
            }
        }
        // The static list is replaced on every read, not merged.
        mServerList = list;
        return list;
    }

    /** Every saved row, most recent first. */
    public ArrayList<Server> readAllServerTable() {
        return query(null, null);
    }

    /** Every account saved for the box macAddr (its host id). */
    public ArrayList<Server> readAccounts(String macAddr) {
        // NOCASE finds the host id in any case; null is searched as "", the value rowValues stores
        // for a missing host id.
        return query("_macAddr = ? COLLATE NOCASE", new String[]{macAddr == null ? "" : macAddr});
    }

    public void deleteServer(String macAddr) {
        delete("_macAddr = ? COLLATE NOCASE", new String[]{macAddr == null ? "" : macAddr});
    }

    public void deleteServer(String macAddr, String account) {
        // Only that account's row goes; the box stays listed while other accounts remain.
        delete("_macAddr = ? COLLATE NOCASE AND _account = ?",
                new String[]{macAddr == null ? "" : macAddr, account == null ? "" : account});
    }

    public void saveServerListDB(String name, String account, String password, String loginType, String show,
                                 String serverName, String descri, String wanIp, String notifySwitch,
                                 String[] macArray, String[] ipArray, String macAddr, String cloudId, String ddns,
                                 String lastModifyStamp, String port, String forceSSL) {
        // Without a config, update touches only the columns given, so an existing row keeps its
        // stored config columns.
        writeRow(rowValues(name, account, password, loginType, show, serverName, descri, wanIp, notifySwitch,
                macArray, ipArray, macAddr, cloudId, ddns, lastModifyStamp, port, forceSSL));
    }

    public void saveServerListDB(String name, String account, String password, String loginType, String show,
                                 String serverName, String descri, String wanIp, String notifySwitch,
                                 String[] macArray, String[] ipArray, String macAddr, String cloudId, String ddns,
                                 String lastModifyStamp, String port, String forceSSL,
                                 ItemNasConfig config, String passport) {
        ContentValues values = rowValues(name, account, password, loginType, show, serverName, descri, wanIp,
                notifySwitch, macArray, ipArray, macAddr, cloudId, ddns, lastModifyStamp, port, forceSSL);
        // A null config leaves the stored config columns alone; the passport is written either
        // way, even when null.
        if (config != null) {
            values.put("_isadministrators", config.getConfig_isadministrators());
            values.put("_isAdminGroup", config.getConfig_isAdminGroup());
            values.put("_osbit", config.getConfig_osbit());
            values.put("_canhotplug", config.getConfig_canhotplug());
            values.put("_cansuspend", config.getConfig_cansuspend());
            values.put("_haslaststate", config.getConfig_haslaststate());
            values.put("_haslcm", config.getConfig_haslcm());
            values.put("_hasmyarchive", config.getConfig_hasmyarchive());
            values.put("_hasotbakup", config.getConfig_hasotbakup());
            values.put("_model", config.getConfig_model());
            values.put("_serial", config.getConfig_serial());
            values.put("_version", config.getConfig_version());
            values.put("_platform", config.getConfig_platform());
            values.put("_lanport", config.getConfig_lanport());
            values.put("_sataport", config.getConfig_sataport());
            values.put("_satabay", config.getConfig_satabay());
            values.put("_isfromlocal", config.getConfig_isfromlocal());
            values.put("_islocal", config.getConfig_islocal());
            values.put("_chassis", config.getConfig_chassis());
            values.put("_enable_wow", config.getConfig_wow());
            values.put("_port_http", config.getConfig_port_http());
            values.put("_port_https", config.getConfig_port_https());
        }
        values.put("_passport", passport);
        writeRow(values);
    }

    /**
     * On a first start (no saved box yet), takes over the boxes that the installed sibling apps
     * of Define share through content://&lt;package&gt;.info.provider/login.
     */
    public void importServerDatabase(String packageName) {
        // Any saved row, however old, stops the import.
        if (query(null, null).size() > 0) {
            return;
        }
        String[] siblings = {Define.PACKAGE_NAME_AIDATA, Define.PACKAGE_NAME_AIVIDEO, Define.PACKAGE_NAME_AIMUSIC,
                Define.PACKAGE_NAME_AIMUSIC_NEO, Define.PACKAGE_NAME_AIFOTO_UPLOADER,
                Define.PACKAGE_NAME_PHOTOGALLERY_NEO, Define.PACKAGE_NAME_PHOTOGALLERY,
                Define.PACKAGE_NAME_AIDOWNLOAD_TAB, Define.PACKAGE_NAME_AIDOWNLOAD,
                Define.PACKAGE_NAME_AIDOWNLOAD_NEO, Define.PACKAGE_NAME_ADM, Define.PACKAGE_NAME_SURVEILLANCE};
        for (String sibling : siblings) {
            // The app's own package is skipped; names are compared ignoring case.
            if (sibling.equalsIgnoreCase(packageName)) {
                continue;
            }
            Cursor cursor = null;
            // A sibling that is not installed gives no cursor or throws; either way the loop goes
            // on with the next one, so one failing provider does not stop the import.
            try {
                cursor = mContext.getContentResolver().query(
                        Uri.parse("content://" + sibling + ".info.provider/login"), null, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    importRow(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, "importServerDatabase " + sibling + ": " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private void importRow(Cursor c) {
        // The provider uses its own column names: host becomes both the name and the display
        // value, and hostId becomes the box key.
        String host = text(c, "host");
        String cloudId = text(c, "cloudId");
        String https = text(c, "isUseHttps");
        // A non-empty cloudId makes the row a CLOUD login, otherwise HOSTIP.
        boolean cloud = cloudId != null && cloudId.length() > 0;
        // isUseHttps "1" or "true" (any case) becomes forceSSL "true", anything else "false";
        // every imported row gets the current time, and query breaks equal stamps by _ID.
        ContentValues values = rowValues(host, text(c, "account"), text(c, "password"),
                cloud ? Server.LOGINTYPE.CLOUD.name() : Server.LOGINTYPE.HOSTIP.name(), host,
                text(c, "serverName"), "", text(c, "wanIp"), "0", split(text(c, "macArray")),
                split(text(c, "ipArray")), text(c, "hostId"), cloudId, text(c, "ddns"),
                String.valueOf(System.currentTimeMillis()), text(c, "port"),
                String.valueOf("1".equals(https) || "true".equalsIgnoreCase(https)));
        // Columns that rowValues does not cover are added so the whole row goes in with one write.
        values.put("_port_http", text(c, "portHttp"));
        values.put("_port_https", text(c, "portHttps"));
        values.put("_serial", text(c, "serial"));
        values.put("_wow_username", text(c, "wowUserName"));
        values.put("_wow_pwd", text(c, "wowPwd"));
        values.put("_wow_devices", text(c, "wowDevices"));
        values.put("_enable_wow", text(c, "enableWow"));
        writeRow(values);
    }

    private ContentValues rowValues(String name, String account, String password, String loginType, String show,
                                    String serverName, String descri, String wanIp, String notifySwitch,
                                    String[] macArray, String[] ipArray, String macAddr, String cloudId,
                                    String ddns, String lastModifyStamp, String port, String forceSSL) {
        ContentValues values = new ContentValues();
        values.put("_name", name);
        // Account and host id are stored as "" instead of null because writeRow matches on them
        // with "= ?", which never matches a NULL column.
        values.put("_account", account == null ? "" : account);
        values.put("_password", storedPassword(password));
        values.put("_macAddr", macAddr == null ? "" : macAddr);
        // _mac keeps the value as given, null included.
        values.put("_mac", macAddr);
        values.put("_show", show);
        values.put("_serverName", serverName);
        values.put("_descri", descri);
        values.put("_wanIp", wanIp);
        values.put("_cloudId", cloudId);
        values.put("_ddns", ddns);
        values.put("_loginType", loginType);
        values.put("_notifySwitch", notifySwitch);
        // Arrays are stored as comma-joined text and read back with split.
        values.put("_macArray", join(macArray));
        values.put("_ipArray", join(ipArray));
        values.put("_lastModifyStamp", lastModifyStamp);
        values.put("_port", port);
        values.put("_forceSSL", forceSSL);
        return values;
    }

    /** Updates the row of the same box and account, or adds one. */
    private void writeRow(ContentValues values) {
        // Update and insert happen under one lock, so two writers in this process cannot both miss
        // the row and insert it twice.
        synchronized (DB_LOCK) {
            SQLiteDatabase db = new ServerListDB(mContext).getWritableDatabase();
            try {
                String[] key = {values.getAsString("_macAddr"), values.getAsString("_account")};
                // update returns the number of rows changed; 0 means this box and account have no
                // row yet. The match here is case-sensitive.
                if (db.update(TABLE, values, "_macAddr = ? AND _account = ?", key) == 0) {
                    db.insert(TABLE, null, values);
                }
            } finally {
                db.close();
            }
        }
        // The export runs after the lock is released; its done callback does nothing.
        share();
    }

    private void delete(String where, String[] args) {
        synchronized (DB_LOCK) {
            SQLiteDatabase db = new ServerListDB(mContext).getWritableDatabase();
            try {
                db.delete(TABLE, where, args);
            } finally {
                db.close();
            }
        }
        // Deletes are exported too, so the sibling apps see the removal.
        share();
    }

    /** Hands the saved boxes on to the sibling apps through this app's own provider. */
    private void share() {
        ServerLoginDataHelper.getInstance().exportLoginInfoToContentProvider(mContext,
                new ServerLoginDataHelper.ExportCallback() {
                    @Override
                    public void done() {
                    }
                });
    }

    private ArrayList<Server> query(String where, String[] args) {
        ArrayList<Server> list = new ArrayList<Server>();
        synchronized (DB_LOCK) {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = new ServerListDB(mContext).getReadableDatabase();
                // where is SQL text from this class only, the values go in args. Stamps are text,
                // so the CAST makes "10" sort above "9"; equal stamps fall back to the newest _ID.
                c = db.rawQuery("SELECT * FROM " + TABLE + (where == null ? "" : " WHERE " + where)
                        + " ORDER BY CAST(_lastModifyStamp AS INTEGER) DESC, _ID DESC", args);
                while (c.moveToNext()) {
                    list.add(readServer(c));
                }
            } catch (Exception e) {
                // Any failure, such as a missing table, gives whatever rows were read before it,
                // often none.
                Log.e(TAG, "query: " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return list;
    }

    private Server readServer(Cursor c) {
        Server s = new Server();
        s.setName(text(c, "_name"));
        // Account and host id read back as "" rather than null, as rowValues stores them.
        s.setAccount(nz(text(c, "_account")));
        // The password stays in its stored form; signIn decodes it.
        s.setPassword(text(c, "_password"));
        s.setMacAddr(nz(text(c, "_macAddr")));
        s.setMac(text(c, "_mac"));
        s.setShow(text(c, "_show"));
        s.setServerName(text(c, "_serverName"));
        s.setDescri(text(c, "_descri"));
        s.setWanIp(text(c, "_wanIp"));
        s.setCloudId(text(c, "_cloudId"));
        s.setDDNS(text(c, "_ddns"));
        // Set after the cloud id so that a row without a stored type can fall back on it.
        s.setLoginType(loginTypeOf(text(c, "_loginType"), s.getCloudId()));
        String notify = text(c, "_notifySwitch");
        // A row without a notify switch reads as "0".
        s.setNotifySwitch(notify == null ? "0" : notify);
        s.setMacArray(split(text(c, "_macArray")));
        s.setIpArray(split(text(c, "_ipArray")));
        s.setPort(text(c, "_port"));
        s.setForceSSL(text(c, "_forceSSL"));
        s.setIsadministrators(text(c, "_isadministrators"));
        s.setIsAdminGroup(text(c, "_isAdminGroup"));
        s.setOsbit(text(c, "_osbit"));
        s.setCanhotplug(text(c, "_canhotplug"));
        s.setCansuspend(text(c, "_cansuspend"));
        s.setHaslaststate(text(c, "_haslaststate"));
        s.setHaslcm(text(c, "_haslcm"));
        s.setHasmyarchive(text(c, "_hasmyarchive"));
        s.setHasotbakup(text(c, "_hasotbakup"));
        s.setModel(text(c, "_model"));
        s.setSerial(text(c, "_serial"));
        s.setVersion(text(c, "_version"));
        s.setPlatform(text(c, "_platform"));
        s.setLanport(text(c, "_lanport"));
        s.setSataport(text(c, "_sataport"));
        s.setSatabay(text(c, "_satabay"));
        s.setIsfromlocal(text(c, "_isfromlocal"));
        s.setIslocal(text(c, "_islocal"));
        s.setChassis(text(c, "_chassis"));
        s.setWowUsername(text(c, "_wow_username"));
        s.setWowPwd(text(c, "_wow_pwd"));
        s.setWowDeviceId(split(text(c, "_wow_devices")));
        s.setWowEnable(text(c, "_enable_wow"));
        s.setPortHttp(text(c, "_port_http"));
        s.setPortHttps(text(c, "_port_https"));
        s.setPassport(text(c, "_passport"));
        return s;
    }

    /** Server.LOGINTYPE of a stored name; without one, CLOUD when there is a cloud id. */
    private static Server.LOGINTYPE loginTypeOf(String name, String cloudId) {
        // equalsIgnoreCase(null) is false, so a null or unknown name falls through to the cloud-id
        // rule.
        for (Server.LOGINTYPE type : Server.LOGINTYPE.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return cloudId != null && cloudId.length() > 0 ? Server.LOGINTYPE.CLOUD : Server.LOGINTYPE.HOSTIP;
    }

    private static String text(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // A column the cursor lacks, such as a provider without "wowPwd", and an SQL NULL both
        // read as null.
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty, e.g. a port of " ".
        return s == null || s.trim().length() == 0;
    }

    private static String join(String[] array) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : array) {
            // null items are dropped and the others trimmed, e.g. {" a", null, "b"} gives "a,b"; a
            // null array gives "".
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item.trim());
        }
        return sb.toString();
    }

    private static String[] split(String joined) {
        // Blank text gives an empty array rather than {""}; "a, b" gives {"a", "b"}, while "a,,b"
        // keeps the empty middle item.
        if (isEmpty(joined)) {
            return new String[0];
        }
        String[] items = joined.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    // ------------------------------------------------------------------ sign-in

    /**
     * Signs in to a new entry and, when saveServer, saves it; then opens targetClass. The dialog
     * (may be null) shows while the box is asked.
     */
    public void runLoginTask(Context context, Define.loginAct act, ProgressDialog dialog, Server server,
                             boolean saveServer, Class targetClass, String app, String leastNasAppRev) {
        // Runs on the shared pool, so several sign-ins can be in flight together.
        new LoginTask(context, server, targetClass, app, leastNasAppRev, dialog, saveServer)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Signs in to server through every address it has (host, DDNS, LAN ips, WAN ip; the cloud
     * address for a cloud id) at once; the first box that answers wins. The password may be plain
     * or as stored. On success the box is saved and targetClass opened.
     */
    public void parallelLogin(Context context, Server server, Class targetClass, String app, String leastNasAppRev) {
        ProgressDialog dialog = null;
        // A dialog is only made for an Activity that is not finishing; otherwise the sign-in runs
        // without one.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = new ProgressDialog(context);
        }
        // Always saves the box on success, where runLoginTask leaves that to the caller.
        new LoginTask(context, server, targetClass, app, leastNasAppRev, dialog, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoginTask extends AbstractAsyncTask<Void, Void, LoginResult> {
        private final Context context;
        private final Server server;
        private final Class targetClass;
        private final String app;
        private final String leastRev;
        private final ProgressDialog dialog;
        private final boolean saveServer;

        LoginTask(Context context, Server server, Class targetClass, String app, String leastRev,
                  ProgressDialog dialog, boolean saveServer) {
            this.context = context;
            this.server = server;
            this.targetClass = targetClass;
            this.app = app;
            this.leastRev = leastRev;
            this.dialog = dialog;
            this.saveServer = saveServer;
        }

        @Override
        protected void onPreExecute() {
            if (dialog != null) {
                // Showing can fail once the window is gone; the sign-in goes on without the
                // dialog.
                try {
                    dialog.setMessage(context.getString(R.string.LOADING));
                    dialog.setCancelable(false);
                    dialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "dialog: " + e.getMessage());
                }
            }
        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            // Sign-in and session setup both run off the main thread, including the database write
            // and the preference commits.
            LoginResult result = signIn(context, server, app, leastRev, false);
            if (result.success) {
                // Only success touches the session state; a failed sign-in leaves any earlier
                // session as it was.
                applySession(context, server, result, saveServer);
            }
            return result;
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG, "dialog: " + e.getMessage());
                }
            }
            // On success with a null targetClass nothing is opened, but the session is already
            // set.
            if (!result.success) {
                showError(context, result.error);
            } else if (targetClass != null) {
                startTarget(context, targetClass);
            }
        }
    }

    /** Outcome of a sign-in: the answering base url and the box's answer. */
    protected static class LoginResult {
        /**
         * The base url that gave this reply; applySession makes it the url of the session.
         */
        public String base;
        public JSONObject json;
        /**
         * The cookie CgiCaller got with the reply; may be null.
         */
        public Cookie cookie;
        /**
         * Raw reply text, kept even when it is not JSON so errorText can show it.
         */
        public String body;
        public boolean success;
        /**
         * User-facing message when the sign-in fails; stays null on success.
         */
        public String error;
        public String appVersion = "";

        boolean answered() {
            // Any parsed reply that is not the network-error code counts, even success false, so a
            // wrong password from one box ends the wait.
            return json != null && !NETWORK_ERROR_CODE.equals(json.optString("error_code"));
        }

        boolean accepted() {
            // success must be a JSON true; a missing key counts as refused.
            return json != null && json.optBoolean("success", false);
        }
    }

    /**
     * Asks every address of server at once (off the main thread) and checks the NAS app named
     * by app at leastRev; a session that fails the check is ended again.
     */
    protected LoginResult signIn(Context context, Server server, String app, String leastRev, boolean uploading) {
        if (server == null) {
            LoginResult none = new LoginResult();
            none.error = context.getString(R.string.LOGIN_FAILED);
            return none;
        }
        // Decoding accepts both a plain and a stored password.
        String password = DECODE_PW(server.getPassword());
        // A null password is sent as "".
        Map<String, Object> form = new CgiMapBuilder().login(server.getAccount(), password == null ? "" : password, app);
        LoginResult result = firstAnswer(context, getBaseUrls(context, server), form, uploading);
        // Every reply not accepted, including no reply at all, gets its error text here and is
        // returned without touching the session.
        if (!result.accepted()) {
            result.error = errorText(context, result);
            return result;
        }
        // Without an app name no version check runs and appVersion stays "".
        if (!isEmpty(app)) {
            String version = appVersion(result.json, app);
            // null means the app is missing from userApps; "" means listed without a version,
            // which only passes when leastRev asks for nothing.
            if (version == null) {
                result.error = context.getString(R.string.NAS_APP_NOT_INSTALLED, app);
            } else if (!isVersionAtLeast(version, leastRev)) {
                result.error = context.getString(R.string.NAS_APP_TOO_OLD, app, leastRev);
            } else {
                result.appVersion = version;
            }
            if (result.error != null) {
                // The session the box just opened is ended again at the same base before
                // returning, so a failed app check leaves no session open.
                logoutAt(context, result.base, sidOf(result), uploading);
                return result;
            }
        }
        result.success = true;
        return result;
    }

    private LoginResult firstAnswer(final Context context, final List<String> bases, final Map<String, Object> form,
                                    final boolean uploading) {
        // No address to try: the result has no JSON and its body is the host-name message, which
        // errorText then shows.
        if (bases.isEmpty()) {
            LoginResult none = new LoginResult();
            none.body = context.getString(R.string.HOST_NAME_MAY_NOT_BE_NULL);
            return none;
        }
        // Each thread puts one result whether or not its call worked, so take() can be called once
        // per base without waiting forever.
        final LinkedBlockingQueue<LoginResult> answers = new LinkedBlockingQueue<LoginResult>();
        for (final String base : bases) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LoginResult r = new LoginResult();
                    r.base = base;
                    try {
                        CgiCaller caller = new CgiCaller(context, uploading);
                        // All threads read the same form map; nothing changes it after this point.
                        r.body = caller.cgi_return_msg(context, base + Define.LOGINCGI, form);
                        r.cookie = caller.getCookie();
                        // A body that is not JSON leaves json null; the catch only logs, and r is
                        // still queued with its body.
                        r.json = new JSONObject(r.body);
                    } catch (Exception e) {
                        Log.v(TAG, "sign-in via " + base + ": " + r.body);
                    }
                    answers.add(r);
                }
            }).start();
        }
        LoginResult winner = null;
        LoginResult primary = null;
        int taken = 0;
        try {
            while (taken < bases.size()) {
                LoginResult r = answers.take();
                taken++;
                // primary becomes the main address's reply if it arrives before the loop ends,
                // else the first reply taken, so a failure reports the main address's error where
                // possible.
                if (r.base.equals(bases.get(0)) || primary == null) {
                    primary = r;
                }
                // The first real answer ends the wait, even a refusal.
                if (r.answered()) {
                    winner = r;
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the result then comes from what was taken so far.
            Thread.currentThread().interrupt();
        }
        // Replies still to come are drained on a helper thread, and any that opened a session are
        // logged out, e.g. with 3 bases and the second winning, 1 is left.
        final int left = bases.size() - taken;
        if (left > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < left; i++) {
                            LoginResult late = answers.take();
                            if (late.accepted()) {
                                logoutAt(context, late.base, sidOf(late), uploading);
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }).start();
        }
        if (winner != null) {
            return winner;
        }
        // With no answer at all, the main address's failed result is returned so its body can
        // become the error text.
        return primary != null ? primary : new LoginResult();
    }

    /** Base urls ("scheme://host:port") to try for server, its main address first. */
    public List<String> getBaseUrls(Context context, Server server) {
        // forceSSL must be the text "true", in any case, for https.
        boolean ssl = "true".equalsIgnoreCase(server.getForceSSL());
        String scheme = ssl ? "https" : "http";
        String host = server.getName();
        String port = server.getPort();
        // A name with exactly one colon is host:port, e.g. "nas.local:8001" gives host nas.local
        // and, when no port is stored, port 8001; a name with more colons, such as IPv6, stays
        // whole.
        if (host != null && host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            if (isEmpty(port)) {
                port = host.substring(host.indexOf(':') + 1);
            }
            host = host.substring(0, host.indexOf(':'));
        }
        // Port order: the stored port, then the one in the name, then the stored http or https
        // port, then Define's default.
        if (isEmpty(port)) {
            if (ssl) {
                port = isEmpty(server.getPortHttps()) ? String.valueOf(Define.ADM_PORT_SSL) : server.getPortHttps();
            } else {
                port = isEmpty(server.getPortHttp()) ? String.valueOf(Define.ADM_PORT) : server.getPortHttp();
            }
        }
        // port is non-null here: every branch above leaves a value.
        port = port.trim();
        // A LinkedHashSet keeps the order and drops repeats, e.g. a DDNS name equal to the host.
        Set<String> bases = new LinkedHashSet<String>();
        // A cloud login tries the cloud address instead of the host; without a cloud id the name
        // is used as one.
        if (server.getLoginType() == Server.LOGINTYPE.CLOUD) {
            String cloudId = isEmpty(server.getCloudId()) ? host : server.getCloudId().trim();
            if (!isEmpty(cloudId)) {
                bases.add(cloudBase(context, cloudId));
            }
        } else if (!isEmpty(host)) {
            // Then, whatever the login type, DDNS, each LAN ip and the WAN ip follow, all with the
            // same scheme and port.
            bases.add(baseUrl(scheme, host, port));
        }
        if (!isEmpty(server.getDDNS())) {
            bases.add(baseUrl(scheme, server.getDDNS(), port));
        }
        if (server.getIpArray() != null) {
            for (String ip : server.getIpArray()) {
                if (!isEmpty(ip)) {
                    bases.add(baseUrl(scheme, ip, port));
                }
            }
        }
        if (!isEmpty(server.getWanIp())) {
            bases.add(baseUrl(scheme, server.getWanIp(), port));
        }
        return new ArrayList<String>(bases);
    }

    private static String baseUrl(String scheme, String host, String port) {
        host = host.trim();
        // A bare IPv6 address is bracketed, e.g. fe80::1 becomes [fe80::1], so the port's colon
        // stays separate.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return scheme + "://" + host + ":" + port;
    }

    /** The cloud address of cloudId, or "http://" + the cloud_address setting when that is set. */
    private static String cloudBase(Context context, String cloudId) {
        String address = context.getSharedPreferences(Define.PREF, Context.MODE_PRIVATE)
                .getString(PREF_CLOUD_ADDRESS, "");
        // A set address replaces every cloud id and is always plain http, with whatever port the
        // address carries.
        if (address.length() > 0) {
            return "http://" + address;
        }
        return "http://" + cloudId + "." + Define.CLOUD_WEBSITE + ":" + Define.CLOUD_PORT;
    }

    private static String appVersion(JSONObject json, String app) {
        // A reply without userApps counts as the app not being installed.
        JSONArray apps = json.optJSONArray("userApps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject item = apps.optJSONObject(i);
            // Names match ignoring case; the first match wins.
            if (item != null && app.equalsIgnoreCase(item.optString("name"))) {
                return item.optString("version", "");
            }
        }
        return null;
    }

    /**
     * Whether version is at least leastRev, comparing the numbers in them in turn; a leastRev of
     * one number ("720") is the least revision, compared with the last number of version
     * ("2.7.0.r9800"). "" and "0" ask for nothing.
     */
    private static boolean isVersionAtLeast(String version, String leastRev) {
        List<Long> least = numbers(leastRev);
        // With one number only the last number of version counts, e.g. "2.7.1" against "3"
        // compares 1 with 3 and fails.
        if (least.isEmpty() || least.size() == 1 && least.get(0) == 0) {
            return true;
        }
        List<Long> have = numbers(version);
        if (have.isEmpty()) {
            return false;
        }
        if (least.size() == 1) {
            return have.get(have.size() - 1) >= least.get(0);
        }
        // Several numbers compare in order, missing ones as 0: "2.7" against "2.7.0" is equal and
        // passes, "2.6.9" against "2.7" fails at the second number.
        for (int i = 0; i < Math.max(least.size(), have.size()); i++) {
            long h = i < have.size() ? have.get(i) : 0;
            long l = i < least.size() ? least.get(i) : 0;
            if (h != l) {
                return h > l;
            }
        }
        return true;
    }

    private static List<Long> numbers(String text) {
        List<Long> list = new ArrayList<Long>();
        if (text != null) {
            Matcher m = Pattern.compile("[0-9]+").matcher(text);
            while (m.find()) {
                // A run of digits above Long.MAX_VALUE makes parseLong throw
                // NumberFormatException, which is not caught here.
                list.add(Long.parseLong(m.group()));
            }
        }
        return list;
    }

    protected static String sidOf(LoginResult r) {
        // The sid comes from the JSON reply, and from the cookie's value only when the reply has
        // none.
        String sid = r.json == null ? "" : r.json.optString("sid", "");
        if (sid.length() == 0 && r.cookie != null) {
            sid = r.cookie.getValue();
        }
        return sid;
    }

    private String errorText(Context context, LoginResult r) {
        if (r.json == null) {
            // Without JSON the raw body is shown if there is one, such as an HTML error page, else
            // the network-error text.
            return isEmpty(r.body) ? context.getString(R.string.NETWORK_ERROR) : r.body;
        }
        String msg = r.json.optString("error_msg", "");
        if (msg.length() == 0) {
            return context.getString(R.string.LOGIN_FAILED);
        }
        // The library's network-error marker is replaced by the localised text.
        if (msg.equalsIgnoreCase(Define.NETWORK_ERROR)) {
            return context.getString(R.string.NETWORK_ERROR);
        }
        return msg;
    }

    /** Ends sid at base (off the main thread). */
    private void logoutAt(Context context, String base, String sid, boolean uploading) {
        // No base or no sid means there is nothing to end.
        if (base == null || isEmpty(sid)) {
            return;
        }
        new CgiCaller(context, uploading).cgi_return_msg(context, base + Define.LOGINCGI, new CgiMapBuilder().logout(sid));
    }

    /** Ends sid at base on a thread of its own. */
    protected void logoutInBackground(Context context, final String base, final String sid, final boolean uploading) {
        // The application context outlives the calling screen, which may be gone before the thread
        // runs.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                logoutAt(appContext, base, sid, uploading);
            }
        }).start();
    }

    /** Fills the session state and the preferences from a sign-in, and saves the box. */
    private void applySession(Context context, Server server, LoginResult r, boolean saveServer) {
        JSONObject json = r.json;
        // A reply without a config block reads as an empty one, so every lookup falls back to its
        // default.
        JSONObject config = json.optJSONObject("config");
        if (config == null) {
            config = new JSONObject();
        }
        // Host id: the top-level hostid, else config's, else the one already stored; nz keeps it
        // non-null for the row key and the preference compare below.
        String hostId = nz(json.optString("hostid", config.optString("hostid", server.getMacAddr())));
        String serverName = json.optString("hostname", "");
        String sid = sidOf(r);
        Uri base = Uri.parse(r.base);
        // The port of the base that answered; a cloud_address setting without a port gives "-1".
        String port = String.valueOf(base.getPort());

        config_account = config.optString("account", json.optString("account", server.getAccount()));
        config_hostid = config.optString("hostid", hostId);
        config_isadministrators = config.optString("isadministrators", "");
        // When config lacks isAdminGroup, the top-level boolean becomes "1" or "0".
        config_isAdminGroup = config.optString("isAdminGroup", json.optBoolean("isAdminGroup") ? "1" : "0");
        config_osbit = config.optString("osbit", "");
        config_chassis = config.optString("chassis", "");
        config_haslcm = config.optString("haslcm", "");
        config_hasotbakup = config.optString("hasotbakup", "");
        config_model = config.optString("model", json.optString("model", ""));
        config_serial = config.optString("serial", json.optString("serial", ""));
        config_platform = config.optString("platform", "");
        config_lanport = config.optString("lanport", "");
        config_sataport = config.optString("sataport", "");
        config_satabay = config.optString("satabay", "");
        config_isfromlocal = config.optString("isfromlocal", "");
        config_islocal = config.optString("islocal", "");
        config_canhotplug = config.optString("canhotplug", "");
        config_cansuspend = config.optString("cansuspend", "");
        config_haslaststate = config.optString("haslaststate", "");
        config_hasmyarchive = config.optString("hasmyarchive", "");
        String wow = config.optString("wow", "");
        // Only "1" or "true" becomes "true"; anything else, a missing value included, is "false".
        config_wow = String.valueOf("1".equals(wow) || "true".equalsIgnoreCase(wow));
        config_version = config.optString("version", json.optString("version", ""));

        // Identity goes to User, the connection to WebServer; cgi_return_msg and
        // cgi_return_msg_UseHttpGet read the url and cookie from WebServer afterwards.
        User.setSid(sid);
        User.setAccount(json.optString("account", server.getAccount()));
        User.setAccountDisplay(server.getAccount());
        User.setHost(base.getHost());
        User.setPort(port);
        User.setHostId(hostId);
        User.setServerName(serverName);
        User.setModel(config_model);
        User.setIsAdminGroup(config_isAdminGroup);

        WebServer.setRedirected(false);
        WebServer.setIpUrl(r.base);
        WebServer.setCookie(r.cookie);
        WebServer.setPhpSSID(sid);
        WebServer.setIpPort(port);
        WebServer.setServerName(serverName);
        WebServer.setVersion(config_version);
        WebServer.setWanIp(json.optString("wanIp", ""));
        WebServer.setDescription(server.getDescri());
        if (r.cookie != null) {
            mCookieMap.put(r.base.toLowerCase(), r.cookie);
        }
        mNasAppVersion = r.appVersion;
        mLoginSuccess = true;

        // The Server passed in is changed in place, so the caller's object now holds the reply's
        // values.
        server.setMacAddr(hostId);
        server.setMac(hostId);
        server.setServerName(serverName);
        server.setWanIp(json.optString("wanIp", server.getWanIp()));
        // The reply's mac and iplist replace the stored arrays; a missing list keeps the old one.
        server.setMacArray(strings(json.optJSONArray("mac"), server.getMacArray()));
        server.setIpArray(strings(json.optJSONArray("iplist"), server.getIpArray()));
        server.setIsadministrators(config_isadministrators);
        server.setIsAdminGroup(config_isAdminGroup);
        server.setOsbit(config_osbit);
        server.setChassis(config_chassis);
        server.setHaslcm(config_haslcm);
        server.setHasotbakup(config_hasotbakup);
        server.setModel(config_model);
        server.setSerial(config_serial);
        server.setPlatform(config_platform);
        server.setLanport(config_lanport);
        server.setSataport(config_sataport);
        server.setSatabay(config_satabay);
        server.setIsfromlocal(config_isfromlocal);
        server.setIslocal(config_islocal);
        server.setCanhotplug(config_canhotplug);
        server.setCansuspend(config_cansuspend);
        server.setHaslaststate(config_haslaststate);
        server.setHasmyarchive(config_hasmyarchive);
        server.setWowEnable(config_wow);
        server.setVersion(config_version);
        server.setPortHttp(config.optString("port_http", server.getPortHttp()));
        server.setPortHttps(config.optString("port_https", server.getPortHttps()));
        // Defaults so the row written below always has a login type and a notify switch.
        if (server.getLoginType() == null) {
            server.setLoginType(Server.LOGINTYPE.HOSTIP);
        }
        if (server.getNotifySwitch() == null) {
            server.setNotifySwitch("0");
        }
        mSignedInServer = server;

        // Server.LOGINTYPE maps onto BundleKey's names: CLOUD and AUTO keep theirs, anything else
        // becomes HOST.
        String loginType = server.getLoginType() == Server.LOGINTYPE.CLOUD ? BundleKey.loginType.CLOUD.name()
                : server.getLoginType() == Server.LOGINTYPE.AUTO ? BundleKey.loginType.AUTO.name()
                : BundleKey.loginType.HOST.name();
        // commit writes before it returns; this runs on the task's background thread.
        context.getSharedPreferences(Define.PREF, Context.MODE_PRIVATE).edit()
                .putString(Define.LOGIN_TYPE, loginType)
                .putString(Define.NVR_VERSION, mNasAppVersion)
                .putString(Define.PORT, port)
                .commit();
        SharedPreferences autoSignIn = context.getSharedPreferences(Define.AUTO_SIGNIN_PREF, Context.MODE_PRIVATE);
        // Notify switch "1" makes this box the one remembered under hostId; switching it off
        // forgets it only when it was this box.
        if ("1".equals(server.getNotifySwitch())) {
            autoSignIn.edit().putString("hostId", hostId).commit();
        } else if (hostId.equalsIgnoreCase(autoSignIn.getString("hostId", ""))) {
            autoSignIn.edit().remove("hostId").commit();
        }

        // The config values gathered above go into an ItemNasConfig so saveServerListDB writes
        // them with the row.
        if (saveServer) {
            ItemNasConfig item = new ItemNasConfig();
            item.setConfig_isadministrators(config_isadministrators);
            item.setConfig_isAdminGroup(config_isAdminGroup);
            item.setConfig_osbit(config_osbit);
            item.setConfig_chassis(config_chassis);
            item.setConfig_haslcm(config_haslcm);
            item.setConfig_hasotbakup(config_hasotbakup);
            item.setConfig_model(config_model);
            item.setConfig_serial(config_serial);
            item.setConfig_platform(config_platform);
            item.setConfig_lanport(config_lanport);
            item.setConfig_sataport(config_sataport);
            item.setConfig_satabay(config_satabay);
            item.setConfig_isfromlocal(config_isfromlocal);
            item.setConfig_islocal(config_islocal);
            item.setConfig_canhotplug(config_canhotplug);
            item.setConfig_cansuspend(config_cansuspend);
            item.setConfig_haslaststate(config_haslaststate);
            item.setConfig_hasmyarchive(config_hasmyarchive);
            item.setConfig_version(config_version);
            item.setConfig_wow(config_wow);
            item.setConfig_port_http(server.getPortHttp());
            item.setConfig_port_https(server.getPortHttps());
            // Stamped now, so this box moves to the top of readTable; the password goes in as the
            // Server holds it and storedPassword normalises it.
            saveServerListDB(server.getName(), server.getAccount(), server.getPassword(),
                    server.getLoginType().name(), server.getShow(), serverName, server.getDescri(),
                    server.getWanIp(), server.getNotifySwitch(), server.getMacArray(), server.getIpArray(),
                    hostId, server.getCloudId(), server.getDDNS(), String.valueOf(System.currentTimeMillis()),
                    server.getPort(), server.getForceSSL(), item, server.getPassport());
        }
    }

    /**
     * A missing array keeps the fallback; items that are not strings come back as their text.
     */
    private static String[] strings(JSONArray array, String[] fallback) {
        if (array == null) {
            return fallback;
        }
        String[] items = new String[array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = array.optString(i);
        }
        return items;
    }

    /** Opens the main screen as the root of a new task; a screen of the same class is closed. */
    private static void startTarget(Context context, Class targetClass) {
        Intent intent = new Intent(context, targetClass);
        // NEW_TASK lets a non-Activity context start it; CLEAR_TASK removes the screens already in
        // the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity && context.getClass() == targetClass) {
            ((Activity) context).finish();
        }
    }

    private static void showError(Context context, String message) {
        // A dialog needs a live Activity window; any other context, or a closing Activity, gets a
        // toast.
        if (context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.LOGIN_FAILED)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, null)
                    .show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    // ------------------------------------------------------------------ session calls

    /** Ends the session sid on the current box (in the background). */
    public void doLogout(Context context, String sid) {
        // The local session is cleared before the box is told, so the app treats it as ended even
        // if the call fails.
        endSession(sid);
        logoutInBackground(context, WebServer.getIpUrl(), sid, false);
    }

    /** Ends the session of cookie (null: the current one) on the current box (in the background). */
    public void doLogout(Context context, Cookie cookie) {
        // With a null cookie the current one is used; no cookie or no box means there is nothing
        // to end.
        final Cookie session = cookie != null ? cookie : WebServer.getCookie();
        final String base = WebServer.getIpUrl();
        if (session == null || base == null) {
            return;
        }
        endSession(session.getValue());
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new CgiCaller(appContext).cgi_return_msg_logout(appContext, base + Define.LOGINCGI,
                        new CgiMapBuilder().logout(session.getValue()), session);
            }
        }).start();
    }

    private static void endSession(String sid) {
        // Only the current sid clears the session; ending another sid leaves the signed-in state
        // as it is.
        if (sid != null && sid.equals(User.sid)) {
            User.setSid(null);
            mLoginSuccess = false;
            mSignedInServer = null;
        }
    }

    /**
     * POSTs the fields of map, in its order, to WebServer.getIpUrl() + cgiPath. Call it off the
     * main thread. Gives the body, or CgiCaller's error JSON or text; never null. A logout of the
     * current sid ends the session here too.
     */
    public String cgi_return_msg(Context context, String cgiPath, Map<String, String> map) {
        // A logout sent through here also ends the local session when it names the current sid.
        if (Define.LOGINCGI.equals(cgiPath) && Define.actType.logout.name().equals(map.get(Define.ACT))) {
            endSession(map.get(Define.SID));
        }
        // A LinkedHashMap copy keeps the caller's iteration order, which is insertion order for a
        // LinkedHashMap and unspecified for a HashMap.
        Map<String, Object> form = new LinkedHashMap<String, Object>(map);
        String result = new CgiCaller(context).cgi_return_msg(context, WebServer.getIpUrl() + cgiPath, form);
        // A null reply becomes the error JSON, so callers always get text.
        return result != null ? result : errorJson(context, null);
    }

    /**
     * GETs WebServer.getIpUrl() + cgiPath with map as the query, in its order, and the session
     * cookie. Call it off the main thread. Gives the body or an error JSON; never null.
     */
    public String cgi_return_msg_UseHttpGet(Context context, String cgiPath, Map<String, String> map) {
        HttpURLConnection con = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys and values are URL-encoded; a null value is sent as the text "null".
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            String strUrl = WebServer.getIpUrl() + cgiPath + (query.length() > 0 ? "?" + query : "");
            URL url = new URL(strUrl);
            // Both branches share the same setup below; the https cast only asserts the connection
            // type.
            if (strUrl.startsWith("https")) {
                con = (HttpsURLConnection) url.openConnection();
            } else {
                con = (HttpURLConnection) url.openConnection();
            }
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            // Ten-second connect and read limits; a timeout lands in the catch below and gives an
            // error JSON.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            Cookie cookie = WebServer.getCookie();
            // The session cookie is always sent under the name PHPSESSID, whatever name it came
            // with.
            if (cookie != null) {
                con.setRequestProperty("Cookie", "PHPSESSID=" + cookie.getValue());
            }
            // Any status other than 200 gives the network-error JSON without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return errorJson(context, Define.NETWORK_ERROR);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks.
                body.append(line);
            }
            reader.close();
            String response = body.toString();
            // A reply holding HTML is cut to the text after its last '>', e.g. "<div>x</div>{...}"
            // keeps "{...}".
            if (response.contains("</div>")) {
                response = response.substring(response.lastIndexOf(">") + 1);
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "cgi_return_msg_UseHttpGet " + cgiPath + ": " + e.getMessage());
            // The exception's message becomes error_msg; a missing message gives the network-error
            // text.
            return errorJson(context, e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /** The error JSON CgiCaller answers with: success false, error_msg, error_code 8888. */
    private static String errorJson(Context context, String msg) {
        // Blank text and the network-error marker both become the localised text, or the marker
        // itself when there is no context.
        if (isEmpty(msg) || msg.equalsIgnoreCase(Define.NETWORK_ERROR)) {
            msg = context != null ? context.getString(R.string.NETWORK_ERROR) : Define.NETWORK_ERROR;
        }
        try {
            // error_code is written as a number; answered reads it back with optString as "8888".
            return new JSONObject().put("success", false).put("error_msg", msg)
                    .put("error_code", Integer.parseInt(NETWORK_ERROR_CODE)).toString();
        } catch (JSONException e) {
            return msg;
        }
    }

    // ------------------------------------------------------------------ helpers for the screens

    /** The device's first account that is an e-mail address, or "" (also before an Activity has its context). */
    public static String getPrimaryMail(Context context) {
        try {
            // Any failure, for example no permission to list accounts, gives "".
            for (Account account : AccountManager.get(context).getAccounts()) {
                // Accounts are checked in the order AccountManager returns them; the first name
                // shaped like an e-mail wins.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "getPrimaryMail: " + e.getMessage());
        }
        return "";
    }

    /**
     * The confirmation text for deleting server's account (isAccount) or the whole box, under
     * "msg", and under "isCurrent" ("true"/"false") whether that is the signed-in one.
     */
    public static Map<String, String> getDeleteServerAccountWarningMsg(Context context, Server server, boolean isAccount) {
        Server current = mSignedInServer;
        // The same box means the same host id ignoring case; an account delete also needs the same
        // account. A null server is never current.
        boolean isCurrent = current != null && server != null
                && nz(current.getMacAddr()).equalsIgnoreCase(server.getMacAddr())
                && (!isAccount || nz(current.getAccount()).equalsIgnoreCase(server.getAccount()));
        StringBuilder msg = new StringBuilder();
        if (isCurrent) {
            // The signed-in warning comes first, then the delete hint, then the confirm question,
            // joined by spaces.
            msg.append(context.getString(R.string.LOGGED_IN_ACCOUNT_ALERT, current.getAccount())).append(' ');
        }
        if (isAccount) {
            msg.append(context.getString(R.string.REMOVE_ACCOUNT_HINT, server == null ? "" : server.getAccount()));
        } else {
            msg.append(context.getString(R.string.REMOVE_ALL_ACCOUNT_HINT));
        }
        msg.append(' ').append(context.getString(R.string.SURE_WISH_CONTINUE));
        Map<String, String> result = new HashMap<String, String>();
        result.put("msg", msg.toString());
        // isCurrent is stored as the text "true" or "false", since the map only holds strings.
        result.put("isCurrent", String.valueOf(isCurrent));
        return result;
    }
}
