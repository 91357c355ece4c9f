// Stand-in for com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener of
// Universal Image Loader (the fork the app calls is served by no registry): the loading listener
// that subclasses override as they need; by itself it does nothing.
package com.nostra13.universalimageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

public class SimpleImageLoadingListener {
    /** An image has been loaded and shown in the view. */
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }
}
