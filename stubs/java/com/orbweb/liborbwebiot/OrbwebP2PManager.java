// Stand-in for com.orbweb.liborbwebiot.OrbwebP2PManager, the P2P relay SDK (not served by any
// registry). Plain stand-in: it keeps no real connections (nothing in the app opens a tunnel), so
// releasing them has nothing to close.
package com.orbweb.liborbwebiot;

import android.util.Log;

public class OrbwebP2PManager {
    private static final String TAG = "OrbwebP2PManager";
    private static OrbwebP2PManager instance;

    private OrbwebP2PManager() {
    }

    public static synchronized OrbwebP2PManager getInstance() {
        if (instance == null) {
            instance = new OrbwebP2PManager();
        }
        return instance;
    }

    /** Closes every P2P tunnel; this stand-in holds none. */
    public void ReleaseAllP2PManager() {
        Log.d(TAG, "release all P2P tunnels");
    }
}
