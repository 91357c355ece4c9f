// Stand-in for org.videolan.libvlc.LibVLC of libVLC for Android 2.x (the 2.x API the app calls is
// served by no registry, and the native player cannot run here). Plain stand-in: it keeps the
// options it is given; there is no native instance to create.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    private final ArrayList<String> options = new ArrayList<>();

    public LibVLC(ArrayList<String> options) {
        if (options != null) {
            this.options.addAll(options);
        }
    }

    public LibVLC(Context context, ArrayList<String> options) {
        this(options);
    }

    public void release() {
        options.clear();
    }
}
