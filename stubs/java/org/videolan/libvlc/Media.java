// Stand-in for org.videolan.libvlc.Media of libVLC for Android 2.x (served by no registry in the
// form the app calls): the location of one media to play. Without a demuxer there is nothing to
// read ahead; the player learns the length when it opens the stream.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    Uri getUri() {
        return uri;
    }

    /** Nothing is read ahead of the player. */
    public void parse() {
    }

    /** Holds no native resources; the player keeps its own reference. */
    public void release() {
    }
}
