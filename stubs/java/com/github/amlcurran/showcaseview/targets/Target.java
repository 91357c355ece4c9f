// Stand-in for com.github.amlcurran.showcaseview.targets.Target of the ShowcaseView library (the
// fork the app calls is served by no registry): the point a showcase circles.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {
    /** No target: nothing is circled. */
    Target NONE = new Target() {
        @Override
        public Point getPoint() {
            return null;
        }
    };

    /** The point on screen to circle, or null for none. */
    Point getPoint();
}
