// Stand-in for com.google.firebase.iid.FirebaseInstanceId (old Firebase, served by no registry in
// the form the app calls). Plain stand-in of the push service: the token is made once per install
// (a random UUID) and kept in SharedPreferences "com.google.firebase.iid" under "token"; the
// stand-in Firebase services (iid and messaging) give it the application context when they start.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    static final String PREFS_NAME = "com.google.firebase.iid";
    static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private Context context;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Gives the store of the token; called by the services as they start. */
    public synchronized void attach(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The token of this install, made on first use (kept in memory only while no context is known). */
    public synchronized String getToken() {
        if (context == null) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return token;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_TOKEN, null);
        if (stored == null) {
            stored = token != null ? token : UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, stored).apply();
        }
        token = stored;
        return stored;
    }
}
