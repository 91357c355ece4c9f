// Stand-in for org.videolan.libvlc.IVLCVout of libVLC for Android 2.x (served by no registry in
// the form the app calls): the video output of a MediaPlayer, bound to a view.
package org.videolan.libvlc;

import android.view.TextureView;

public interface IVLCVout {

    interface Callback {
        /** The video size, its visible part and its sample aspect ratio have changed. */
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);

        void onHardwareAccelerationError(IVLCVout vlcVout);
    }

    void setVideoView(TextureView videoTextureView);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
