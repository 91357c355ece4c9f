// Stand-in for org.videolan.libvlc.LibVLC of libVLC for Android 2.x (the 2.x API the app calls is
// served by no registry, and the native player cannot run here). Plain stand-in: there is no
// native instance to create or release.
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    public LibVLC(ArrayList<String> options) {
    }

    public void release() {
    }
}
