// Stand-in for com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer of Universal
// Image Loader (the fork the app calls is served by no registry): only its fade-in animation is
// called.
package com.nostra13.universalimageloader.core.display;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

public class FadeInBitmapDisplayer {

    /** Fades a view in from transparent over the given time. */
    public static void animate(View view, int durationMillis) {
        if (view != null) {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(durationMillis);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(fadeIn);
        }
    }
}
