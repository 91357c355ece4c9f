// Stand-in for the debug logger Debug.Message.DebugLog (outside code, not served by any registry).
package Debug.Message;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    /** Writes one debug line to the Android log. */
    public static void Write(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
