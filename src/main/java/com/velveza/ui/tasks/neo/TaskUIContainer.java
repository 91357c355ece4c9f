/*
 * Shows the download and upload task lists as swipeable tabs under a toolbar, and talks to the
 * task helpers only through broadcasts: it sends clear, back-navigation and title-refresh actions
 * and receives title_update to redraw the toolbar title. onCreate runs its steps in a set order:
 * it reads the isUpload extra, finds the views, attaches the toolbar and pager adapter, registers
 * the title receiver, and only then may move the pager to the upload tab. The menu handlers read
 * mViewPagePos, which onPageSelected writes, and showMenuClear, which setShowMenuClear writes. The
 * app's package name decides how many tabs exist and which fragment each tab shows.
 */
package com.velveza.ui.tasks.neo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.ui.hacks.VelvezaViewPager;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.SlidingTabLayout;

import java.io.File;

/**
 * Hosts the task tabs in a ViewPager. The tab in view decides whether clear, back and
 * title-refresh broadcasts go to the download helper (page 0) or the upload helper (any other
 * page); the uploader package's clear goes to the upload helper.
 */
public class TaskUIContainer extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Assigned in setToolBar, so getToolBar returns null until onCreate reaches that step.
     */
    Toolbar toolbar;
    private BroadcastReceiver mReceiver;
    private SlidingTabLayout mSlidingTabLayout;
    private VelvezaViewPager mViewPager;
    private MenuItem mMenuClearTask;
    /**
     * Static and public, so each onCreate overwrites it with the container of the newest instance.
     */
    public static RelativeLayout task_toolbar_container;
    /**
     * Read only by onPrepareOptionsMenu. Change it through setShowMenuClear so that the menu is
     * invalidated and redrawn.
     */
    private boolean showMenuClear = true;
    /**
     * Last position passed to onPageSelected. The toolbar menu handler reads this value instead of
     * asking the pager.
     */
    private int mViewPagePos = 0;
    /**
     * Comes from the isUpload intent extra. It stays false when the intent has no extras or lacks
     * the key, because getBoolean defaults to false.
     */
    private boolean isUpload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDeviceInch returns the screen diagonal in inches. With the threshold of 6, a 5.2-inch
        // phone is locked to portrait while a 7-inch tablet can still rotate.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            // Set this Activity to portrait orientation while phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_task_container);

        // Must run before setViewPagePos, which reads the isUpload flag set here.
        init();
        findView();

        setToolBar();

        // Needs mViewPager and mSlidingTabLayout from findView, so it must come after that call.
        setViewPager();

        // The receiver writes to toolbar and reads mViewPager, and both are assigned by the steps
        // above.
        setReceiver();

        // Runs last because setCurrentItem only has pages to move to once setViewPager has
        // attached the adapter.
        setViewPagePos();
    }

    private void setViewPagePos(){
        // Page 1 is the upload tab in the two-page layout. With isUpload false the pager stays on
        // page 0.
        if (isUpload){
            mViewPager.setCurrentItem(1);
        }
    }

    private void init() {
        if (getIntent().getExtras() != null) {
            isUpload = getIntent().getExtras().getBoolean("isUpload");
        }
    }

    private void findView() {
        task_toolbar_container = (RelativeLayout) findViewById(R.id.task_toolbar_container);
        mViewPager = (VelvezaViewPager) findViewById(R.id.task_viewpager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.task_sliding_tabs);
    }

    public Toolbar getToolBar() {
        return toolbar;
    }

    private void setToolBar() {
        toolbar = (Toolbar) findViewById(R.id.task_toolbar);

        toolbar.setTitle(getString(R.string.TASKS));
        // Case-insensitive package-name check. Only the matching app gets black title text and the
        // rounded background.
        if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.black));
            toolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
        }

        setSupportActionBar(toolbar);

        // Set after setSupportActionBar, so toolbar menu taps reach onMenuItemClick below, which
        // ignores which item was tapped.
        toolbar.setOnMenuItemClickListener(onMenuItemClick);

        // The up arrow runs the same onBackPressed logic as the back key, so outside the uploader
        // package it does not close the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setViewPager() {
        // Uses the framework FragmentManager, which matches the android.app.Fragment pages that
        // this legacy adapter creates.
        mViewPager.setAdapter(new TaskViewPagerAdapter(TaskUIContainer.this, getFragmentManager()));
        // Keeps one page on each side of the current one, so in the two-page layout both fragments
        // stay instantiated while the user swipes.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.addOnPageChangeListener(this);

        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setFillViewport(true);
    }

    /**
     * Page count, titles and fragments all depend on the package name. instantiateItem and
     * destroyItem keep registeredFragments in step with the pages that currently exist.
     */
    private class TaskViewPagerAdapter extends FragmentPagerAdapter {
        final int POS_DOWNLOAD = 0;
        final int POS_UPLOAD = 1;
        Context context;

        SparseArray<android.app.Fragment> registeredFragments = new SparseArray<android.app.Fragment>();

        public TaskViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }


        /**
         * In the uploader package every position yields an upload fragment. Otherwise position 0
         * is download, 1 is upload, and any other position returns null.
         */
        @Override
        public Fragment getItem(int pos) {
            if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                return new FragmentUploadTask(context);
            } else {
                switch (pos) {
                    case POS_DOWNLOAD:
                        return new FragmentDownloadTask(context);
                    case POS_UPLOAD:
                        return new FragmentUploadTask(context);
                }

                return null;
            }
        }

        @Override
        public int getCount() {
            // The first two package names get a single page at position 0, which getItem makes the
            // download tab. The uploader package gets one upload page, and every other package
            // gets both pages.
            if (getPackageName().equalsIgnoreCase("aimusics.main") || getPackageName().
                    equalsIgnoreCase("com.velveza.aimusics")) {
                return 1;
            } else if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment that the FragmentManager already holds, so the map is
            // refreshed every time a page is attached.
            android.app.Fragment fragment = (android.app.Fragment) super.instantiateItem(container,
                    position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before super detaches the page, so getRegisteredFragment returns null for a
            // destroyed position.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position that is not currently instantiated.
         */
        public android.app.Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                return getString(R.string.UPLOAD);
            } else {
                // Positions other than 0 and 1 fall back to the download title.
                switch (position) {
                    case POS_DOWNLOAD:
                        return getString(R.string.DOWNLOAD);
                    case POS_UPLOAD:
                        return getString(R.string.UPLOAD);
                    default:
                        return getString(R.string.DOWNLOAD);
                }
            }
        }
    }

    /**
     * A tap on any menu item broadcasts a clear_task action with the package name and is reported
     * as handled by returning true.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent;
            // mViewPagePos starts at 0, so before any page change the clear request goes to the
            // download helper, except in the uploader package, whose only page 0 is upload.
            if (mViewPagePos == 0 && !getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
                intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
            }
            else {
                intent = new Intent(TaskDefine.UPLOAD_HELPER);
            }
            intent.putExtra("package", getPackageName());
            intent.putExtra(TaskDefine.ACTION, "clear_task");
            sendBroadcast(intent);
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clear_task, menu);
        // Kept so that onPrepareOptionsMenu can toggle the item's visibility. That method runs
        // after this one, so the field is set by then.
        mMenuClearTask = menu.findItem(R.id.menu_clear_task);
        return true;
    }

    /**
     * Outside the uploader package this calls neither finish nor super.onBackPressed, so the
     * activity stays open. It re-shows the clear item and sends NAVIGATION_BACK to the helper for
     * the page on screen, reading the page from the pager rather than from mViewPagePos.
     */
    @Override
    public void onBackPressed() {
        if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
            finish();
        } else {
            setShowMenuClear(true);

            Intent intent;
            if (mViewPager.getCurrentItem() == 0) {
                intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
            }
            else {
                intent = new Intent(TaskDefine.UPLOAD_HELPER);
            }
            intent.putExtra("package", getPackageName());
            intent.putExtra(TaskDefine.ACTION, TaskDefine.NAVIGATION_BACK);
            sendBroadcast(intent);
        }
    }


    private void setReceiver() {
        // Listens for title_update for as long as the activity lives. onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("title_update");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strTitle = intent.getStringExtra("title");
                // Missing extras default to a download update with 0 of 0 complete.
                boolean isDownload = intent.getBooleanExtra("isDownload", true);
                int nTotal = intent.getIntExtra("total", 0);
                int nComp = intent.getIntExtra("complete", 0);
                // A broadcast without a title resets the toolbar to the TASKS string, whichever
                // tab is shown.
                if (strTitle == null) {
                    toolbar.setTitle(getString(R.string.TASKS));
                    return;
                }
                // An update is applied only while its own tab is shown. For example, title Files
                // with complete 3 and total 10 from the download side on page 0 gives Files
                // (3/10), because File.separator is a slash on Android.
                if (isDownload) {
                    if (mViewPager.getCurrentItem() == 0)
                        toolbar.setTitle(strTitle + " (" + nComp + File.separator + nTotal + ")");
                }
                else {
                    if (mViewPager.getCurrentItem() == 1)
                        toolbar.setTitle(strTitle + " (" + nComp + File.separator + nTotal + ")");
                }

            }
        };

        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as happens when onCreate stops before setReceiver. The catch lets
        // super.onDestroy still run.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Required by OnPageChangeListener. Scroll progress and scroll state are not used.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Records the page for the menu handler, then sends update_task_title with the package name to
     * the download helper for page 0 or to the upload helper for any other page.
     */
    @Override
    public void onPageSelected(int pos) {
        mViewPagePos = pos;

        if (pos == 0) {
            Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
            intent.putExtra(TaskDefine.ACTION, "update_task_title");
            intent.putExtra("package", getPackageName());
            sendBroadcast(intent);
        }
        else {
            Intent intent = new Intent(TaskDefine.UPLOAD_HELPER);
            intent.putExtra(TaskDefine.ACTION, "update_task_title");
            intent.putExtra("package", getPackageName());
            sendBroadcast(intent);
        }
    }


    /**
     * invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which applies the
     * new flag to the clear item.
     */
    public void setShowMenuClear(boolean showMenuClear) {
        this.showMenuClear = showMenuClear;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mMenuClearTask is assigned in onCreateOptionsMenu, which the system runs before the
        // first prepare.
        mMenuClearTask.setVisible(showMenuClear);

        return true;
    }
}
