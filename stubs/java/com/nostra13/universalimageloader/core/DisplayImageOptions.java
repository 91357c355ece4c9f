// Stand-in for com.nostra13.universalimageloader.core.DisplayImageOptions of Universal Image Loader
// (the fork the app calls, with setDisplaySize, is served by no registry): how one image is shown.
// Plain stand-in: the ImageLoader stand-in loads no images, so nothing reads the options.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public final class DisplayImageOptions {

    private DisplayImageOptions() {
    }

    public static class Builder {

        public Builder showImageOnLoading(int imageRes) {
            return this;
        }

        public Builder showImageForEmptyUri(int imageRes) {
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            return this;
        }

        public Builder considerExifParams(boolean considerExifParams) {
            return this;
        }

        public Builder displayer(BitmapDisplayer displayer) {
            return this;
        }

        public Builder setDisplaySize(int width, int height) {
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions();
        }
    }
}
