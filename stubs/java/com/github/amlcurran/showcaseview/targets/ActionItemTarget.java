// Stand-in for com.github.amlcurran.showcaseview.targets.ActionItemTarget of the ShowcaseView
// library (the fork the app calls is served by no registry): the centre of an action bar item,
// found by its id in the activity.
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ActionItemTarget implements Target {
    private final Activity activity;
    private final int itemId;

    public ActionItemTarget(Activity activity, int itemId) {
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public Point getPoint() {
        View item = activity.findViewById(itemId);
        return item == null ? null : new ViewTarget(item).getPoint();
    }
}
