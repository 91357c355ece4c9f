// Stand-in for com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer of Universal
// Image Loader (the fork the app calls is served by no registry): shows a bitmap with rounded
// corners.
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class RoundedBitmapDisplayer implements BitmapDisplayer {
    private final int cornerRadiusPixels;

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        this.cornerRadiusPixels = cornerRadiusPixels;
    }

    @Override
    public void display(Bitmap bitmap, ImageView imageView) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
        drawable.setCornerRadius(cornerRadiusPixels);
        imageView.setImageDrawable(drawable);
    }
}
