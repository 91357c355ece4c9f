// Stand-in part of libVLC for Android 2.x (org.videolan.libvlc, served by no registry in the form
// the app calls): the IVLCVout of a MediaPlayer. It binds the view and calls its callbacks; no
// picture is decoded, so the layout it reports is the window itself with square pixels.
package org.videolan.libvlc;

import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class VideoOutput implements IVLCVout {
    private final List<Callback> callbacks = new ArrayList<>();
    private View videoView;
    private boolean attached;
    private int windowWidth;
    private int windowHeight;

    @Override
    public void setVideoView(TextureView videoTextureView) {
        videoView = videoTextureView;
    }

    @Override
    public void attachViews() {
        if (attached || videoView == null) {
            return;
        }
        attached = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesCreated(this);
        }
    }

    @Override
    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        videoView = null;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSurfacesDestroyed(this);
        }
    }

    @Override
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    @Override
    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Called when playback starts: reports the window, or the view, as the video layout. */
    void onPlaying() {
        if (!attached) {
            return;
        }
        int width = windowWidth > 0 ? windowWidth : videoView.getWidth();
        int height = windowHeight > 0 ? windowHeight : videoView.getHeight();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onNewLayout(this, width, height, width, height, 1, 1);
        }
    }
}
