/*
 * Signs in a second, upload-only session on a worker thread, copies the reply into the static
 * fields of UploadUser and UploadWebServer and into the shared cookie map, then reports success or
 * failure on the main thread. Set the listener before calling parallelLogin, because the call
 * captures it at that moment. doLogout clears those fields first, then logs out in the background
 * with the old sid.
 */
package com.velveza.library.login.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;

/**
 * The upload session: a second sign-in, apart from the one of the screens, whose state goes to
 * UploadUser, UploadWebServer and LoginTool.mUploadCookieMap. The listener hears on the main
 * thread whether it worked.
 */
public class UploadLoginTool extends LoginTool {

    public interface OnUploadLoginDoneListener {
        void isLoginDone();

        void isFailed();
    }

    private OnUploadLoginDoneListener mListener;

    public UploadLoginTool(Context context) {
        super(context);
    }

    public void setOnUploadLoginDoneListener(OnUploadLoginDoneListener listener) {
        mListener = listener;
    }

    /** The saved row of account on the box mac, or null. */
    public Server getUploadServer(String mac, String account) {
        for (Server server : readAccounts(mac)) {
            // Accounts match without regard to case, and the first matching row is returned.
            if (server.getAccount().equalsIgnoreCase(account)) {
                return server;
            }
        }
        return null;
    }

    /** Signs in the upload session in the background; no screen is opened after it. */
    @Override
    public void parallelLogin(final Context context, final Server server, final Class targetClass, final String app,
                              final String leastNasAppRev) {
        // The listener is read now, so setting another one later does not affect this login.
        final OnUploadLoginDoneListener listener = mListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginResult result = signIn(context, server, app, leastNasAppRev, true);
                if (result.success) {
                    applyUploadSession(server, result);
                }
                final boolean done = result.success;
                // Posting to the main looper makes both callbacks run on the UI thread, never on
                // the worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            listener.isLoginDone();
                        } else {
                            listener.isFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private static void applyUploadSession(Server server, LoginResult r) {
        String sid = sidOf(r);
        Uri base = Uri.parse(r.base);
        UploadUser.setSid(sid);
        // When the reply lacks a key, optString falls back to the saved server's account, mac or
        // an empty string.
        UploadUser.setAccount(r.json.optString("account", server.getAccount()));
        UploadUser.setAccountDisplay(server.getAccount());
        UploadUser.setHostId(r.json.optString("hostid", server.getMacAddr()));
        UploadUser.setHost(base.getHost());
        UploadUser.setPort(String.valueOf(base.getPort()));
        UploadUser.setServerName(r.json.optString("hostname", ""));
        UploadUser.setModel(r.json.optString("model", ""));
        UploadWebServer.setRedirected(false);
        UploadWebServer.setIpUrl(r.base);
        UploadWebServer.setCookie(r.cookie);
        UploadWebServer.setPhpSSID(sid);
        UploadWebServer.setIpPort(String.valueOf(base.getPort()));
        UploadWebServer.setServerName(r.json.optString("hostname", ""));
        UploadWebServer.setVersion(r.json.optString("version", ""));
        if (r.cookie != null) {
            // The key is the lower-cased base URL, so a lookup must lower-case too.
            mUploadCookieMap.put(r.base.toLowerCase(), r.cookie);
        }
    }

    /** Ends the upload session, if any (in the background). */
    public void doLogout(Context context) {
        // The sid is read before it is cleared, so the logout request can still send it; the IP
        // URL is left as it is.
        String sid = UploadUser.getSid();
        UploadUser.setSid(null);
        UploadUser.setHostId(null);
        UploadUser.account = null;
        UploadWebServer.setCookie(null);
        logoutInBackground(context, UploadWebServer.getIpUrl(), sid, true);
    }
}
