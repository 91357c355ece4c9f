// Stand-in for com.nostra13.universalimageloader.core.display.BitmapDisplayer of Universal Image
// Loader (the fork the app calls is served by no registry): shows a loaded bitmap in a view.
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface BitmapDisplayer {
    void display(Bitmap bitmap, ImageView imageView);
}
