// Stand-in for com.nostra13.universalimageloader.core.display.BitmapDisplayer of Universal Image
// Loader (the fork the app calls is served by no registry): how a loaded bitmap is shown. Plain
// stand-in: the ImageLoader stand-in loads no images, so nothing is shown through it.
package com.nostra13.universalimageloader.core.display;

public interface BitmapDisplayer {
}
