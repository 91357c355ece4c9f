package com.velveza.ui.hacks;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list layout the app's RecyclerViews use.
 */
public class VelvezaLinearLayoutManager extends LinearLayoutManager {

    public VelvezaLinearLayoutManager(Context context) {
        super(context);
    }
}
