// Stand-in for com.google.firebase.iid.FirebaseInstanceId (old Firebase, served by no registry in
// the form the app calls). Plain stand-in of the push service: the token is made once per install
// (a random UUID) and kept in SharedPreferences "com.google.firebase.iid" under "token";
// FirebaseInstanceIdService gives it the application context when it starts.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    static final String PREFS_NAME = "com.google.firebase.iid";
    static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private Context context;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Gives the store of the token; called by FirebaseInstanceIdService as it starts. */
    synchronized void attach(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The token of this install, made on first use. */
    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
