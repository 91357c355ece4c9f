package com.velveza.ui.hacks;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's ViewPager, declared in layouts by this name.
 */
public class VelvezaViewPager extends ViewPager {

    public VelvezaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
