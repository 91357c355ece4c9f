// Stand-in for com.nostra13.universalimageloader.core.ImageLoader of Universal Image Loader (the
// fork the app calls is served by no registry): only its pause and resume, which
// PauseOnScrollListener drives, are called.
package com.nostra13.universalimageloader.core;

public class ImageLoader {
    private static ImageLoader instance;

    private volatile boolean paused;

    protected ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** Holds back loading until resume(). */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
