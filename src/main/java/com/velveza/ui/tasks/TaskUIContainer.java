/*
 * Hosts the task screens in a tabbed ViewPager and relays toolbar actions to the page fragments as
 * broadcasts. onCreate lays out views, sets up the toolbar and pager, registers a "title_update"
 * receiver and picks the start page from saved preferences or the launching intent. Page changes,
 * the clear menu item and back presses each send an action to the helper for the visible page. The
 * fragment answers with "title_update" or by finishing the activity. The page count and page kinds
 * depend on the running package name.
 */
package com.velveza.ui.tasks;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velveza.library_velveza_ui.R;
import com.velveza.task.define.TaskDefine;
import com.velveza.ui.hacks.VelvezaViewPager;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.SlidingTabLayout;

import java.io.File;

/**
 * Hosts the download page (0) and the upload page (1). It talks to the page fragments only through
 * broadcasts, choosing DOWNLOAD_HELPER or UPLOAD_HELPER by page index (the uploader package's
 * clear always goes to UPLOAD_HELPER).
 */
public class TaskUIContainer extends AppCompatActivity implements ViewPager.OnPageChangeListener {
  private VelvezaViewPager mViewPager;
  private SlidingTabLayout mSlidingTabLayout;
  private SharedPreferences pref;
  private int finalCurrentItem;
  private MenuItem mMenuClearTask;
  private BroadcastReceiver mReceiver;
  /**
   * Static so page fragments can move the toolbar while their lists scroll; it is reassigned in
   * each onCreate.
   */
  public static RelativeLayout task_toolbar_container;
  Toolbar toolbar;

  private boolean showMenuClear = true;
  /**
   * Tracks the selected page for the clear action; it is updated only by onPageSelected and starts
   * at 0.
   */
  private int mViewPagePos = 0;
  private boolean isUpload = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //Small devices are locked to portrait mode
    if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_task_container);
    init();
    findView();
    setToolBar();
    setViewPager();
    setReceiver();
    // Runs after setViewPager because choosing the page needs the adapter in place.
    setViewPagePos();
  }

  private void setViewPagePos() {
    //final default page
    mViewPager.setCurrentItem(finalCurrentItem);
    //if clicked from upload task, then override
    if (isUpload)
      mViewPager.setCurrentItem(1);
  }

  private void init() {
    // isUpload is true only when the intent carries a true "isUpload" extra, and it then overrides
    // the saved page.
    if (getIntent().getExtras() != null)
      isUpload = getIntent().getExtras().getBoolean("isUpload");

    //Restore last selected page
    pref = getSharedPreferences("TaskPageInfo", MODE_PRIVATE);
    // The saved page is written only in onBackPressed, so it reflects the page visible at the last
    // back press.
    finalCurrentItem = pref.getInt("FinalCurrentItem", 0);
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
    //Customize for AIFoto banner
    if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
      toolbar.setTitleTextColor(getResources().getColor(R.color.black));
      toolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
    }
    setSupportActionBar(toolbar);
    toolbar.setOnMenuItemClickListener(onMenuItemClick);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void setViewPager() {
    mViewPager.setAdapter(new TaskViewPagerAdapter(this, getFragmentManager()));
    // With two pages and a limit of 1, both fragments stay created, so both keep receiving their
    // broadcasts while the other page is shown.
    mViewPager.setOffscreenPageLimit(1); //Keeping fragment alive
    mViewPager.addOnPageChangeListener(this);

    mSlidingTabLayout.setDistributeEvenly(true);
    mSlidingTabLayout.setViewPager(mViewPager);
    mSlidingTabLayout.setFillViewport(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_clear_task, menu);
    mMenuClearTask = menu.findItem(R.id.menu_clear_task);
    return true;
  }

  private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {

    @Override
    public boolean onMenuItemClick(MenuItem item) {
      Intent intent;
      // Clear applies to the page currently shown: 0 goes to downloads and any other page to
      // uploads. The uploader package's only page, 0, is the upload page.
      if (mViewPagePos == 0 && !getPackageName().equalsIgnoreCase("com.velveza.aifotouploader"))
        intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
      else
        intent = new Intent(TaskDefine.UPLOAD_HELPER);

      // Fragments check this extra against their own package before acting on a broadcast.
      intent.putExtra("package", getPackageName());
      intent.putExtra(TaskDefine.ACTION, "clear_task");
      sendBroadcast(intent);
      return true;
    }
  };

  @Override
  public void onBackPressed() {
    // The uploader package has no detail navigation to unwind, so back closes the screen directly.
    if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
      finish();
      return;
    }

    // The page is saved and the clear item restored before the back broadcast. The activity is not
    // closed here; the page's fragment leaves its detail view or finishes the activity itself.
    pref.edit().putInt("FinalCurrentItem", mViewPager.getCurrentItem()).apply();
    setShowMenuClear(true);
    Intent intent;
    if (mViewPager.getCurrentItem() == 0)
      intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
    else
      intent = new Intent(TaskDefine.UPLOAD_HELPER);

    intent.putExtra("package", getPackageName());
    intent.putExtra(TaskDefine.ACTION, TaskDefine.NAVIGATION_BACK);
    sendBroadcast(intent);
  }

  private void setReceiver() {
    IntentFilter intentFilter = new IntentFilter("title_update");
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        // Missing extras default to a download title with counts of 0, and a missing title resets
        // the toolbar to the default text.
        boolean isDownload = intent.getBooleanExtra("isDownload", true);
        int total = intent.getIntExtra("total", 0);
        int complete = intent.getIntExtra("complete", 0);
        if (title == null) {
          toolbar.setTitle(getString(R.string.TASKS));
          return;
        }

        if (isDownload) {
          if (mViewPager.getCurrentItem() == 0) {
            // Example: title "Album", complete 3, total 5 gives "Album (3/5)", since
            // File.separator is "/" on Android.
            toolbar.setTitle(title + " (" + complete + File.separator + total + ")");
          }
        } else {
          // A title for the page that is not visible is dropped, so a background page cannot
          // overwrite the toolbar.
          if (mViewPager.getCurrentItem() == 1) {
            toolbar.setTitle(title + " (" + complete + File.separator + total + ")");
          }
        }

      }
    };
    ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  protected void onDestroy() {
    try {
      unregisterReceiver(mReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    mViewPagePos = position;
    Intent intent;
    // Each newly selected page is asked to refresh the title, and its fragment answers with
    // "title_update" or updates its detail adapter.
    if (position == 0) {
      intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
      intent.putExtra(TaskDefine.ACTION, "update_task_title");
      intent.putExtra("package", getPackageName());
      sendBroadcast(intent);
    } else {
      intent = new Intent(TaskDefine.UPLOAD_HELPER);
      intent.putExtra(TaskDefine.ACTION, "update_task_title");
      intent.putExtra("package", getPackageName());
      sendBroadcast(intent);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  public void setShowMenuClear(boolean showMenuClear) {
    this.showMenuClear = showMenuClear;
    // Invalidating the menu makes the framework call onPrepareOptionsMenu again, which applies the
    // new flag.
    invalidateOptionsMenu();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Relies on onCreateOptionsMenu having stored the clear item before the menu is prepared.
    mMenuClearTask.setVisible(showMenuClear);

    return true;
  }

  private class TaskViewPagerAdapter extends FragmentPagerAdapter {
    final int POS_DOWNLOAD = 0, POS_UPLOAD = 1;
    Context context;
    SparseArray<Fragment> registeredFragments;

    public TaskViewPagerAdapter(Context context, FragmentManager fm) {
      super(fm);
      registeredFragments = new SparseArray<>();
      this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
      //breakdown this function for specific package.
      if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
        // The uploader package always shows an upload page, whatever the position.
        return new FragmentUploadTask();
      } else {
        switch (position) {
          case POS_DOWNLOAD:
            return new FragmentDownloadTask();
          case POS_UPLOAD:
            return new FragmentUploadTask();
        }
        // Only positions 0 and 1 produce fragments; getCount never asks for more than two pages.
        return null;
      }
    }

    @Override
    public int getCount() {
      // Two music package names and the uploader package get a single page; every other package
      // gets download and upload pages.
      if (getPackageName().equalsIgnoreCase("aimusics.main") || getPackageName().equalsIgnoreCase("com.velveza.aimusics"))
        return 1;
      else if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
        return 1;
      } else
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      // Records each live fragment by position, and destroyItem removes it, so
      // getRegisteredFragment returns null for pages not currently instantiated.
      registeredFragments.put(position, fragment);
      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      registeredFragments.remove(position);
      super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
      return registeredFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      if (getPackageName().equalsIgnoreCase("com.velveza.aifotouploader")) {
        return getString(R.string.UPLOAD);
      }

      switch (position) {
        case POS_DOWNLOAD:
          return getString(R.string.DOWNLOAD);
        case POS_UPLOAD:
          return getString(R.string.UPLOAD);
        default:
          // Unexpected positions fall back to the download title.
          return getString(R.string.DOWNLOAD);
      }
    }
  }
}
