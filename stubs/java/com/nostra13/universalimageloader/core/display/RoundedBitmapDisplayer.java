// Stand-in for com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer of Universal
// Image Loader (the fork the app calls is served by no registry): shows a bitmap with rounded
// corners. Plain stand-in: the ImageLoader stand-in loads no images, so nothing is shown through it.
package com.nostra13.universalimageloader.core.display;

public class RoundedBitmapDisplayer implements BitmapDisplayer {

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
    }
}
