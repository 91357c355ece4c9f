// Stand-in for com.nostra13.universalimageloader.core.ImageLoader of Universal Image Loader (the
// fork the app calls is served by no registry): only its pause and resume, which
// PauseOnScrollListener drives, are called. Plain stand-in: it loads no images, so there is no
// loading to hold back.
package com.nostra13.universalimageloader.core;

public class ImageLoader {

    public void pause() {
    }

    public void resume() {
    }
}
