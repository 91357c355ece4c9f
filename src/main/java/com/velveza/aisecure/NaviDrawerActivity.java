/*
 * Hosts the main screen after a server login. A navigation drawer lists five pages, then a server
 * header and the saved servers. Choosing a page swaps the fragment in the container, and choosing
 * a server starts a login to it. onCreate builds the toolbar, drawer and lists, applies settings,
 * registers receivers and starts the keep-revive service, then opens the live view or event page.
 * The current fragment decides the toolbar title, the visible menu items and how menu actions,
 * rotation and activity results are handled. The back key, menu, a SidTimeout flag or a revive
 * failure lead to doLogout, which always returns to the server list and sends a logout request.
 */
package com.velveza.aisecure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velveza.aisecure.event.EventSearchActivity;
import com.velveza.aisecure.live_view.FragmentLiveViewSlidePager;
import com.velveza.aisecure.live_view.FragmentSlidePagerSingleChan;
import com.velveza.aisecure.navi_drawer.FragmentCamera;
import com.velveza.aisecure.navi_drawer.FragmentEvent;
import com.velveza.aisecure.navi_drawer.FragmentPlayback;
import com.velveza.aisecure.navi_drawer.FragmentSetting;
import com.velveza.aisecure.navi_drawer.NaviDrawerItem;
import com.velveza.aisecure.navi_drawer.NaviDrawerListAdapter;
import com.velveza.aisecure.navi_drawer.PlaybackSearchAdapter;
import com.velveza.aisecure.playback.PlayBackTimeLineActivity;
import com.velveza.aisecure.setting.UtilSettings;
import com.velveza.aisecure.stream.DecodeThread;
import com.velveza.aisecure.utils.common.GeneralObject;
import com.velveza.aisecure.utils.keeprevive.KeepReviveService;
import com.velveza.library.login.BundleKey;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library_fcm.UtilFcm;
import com.velveza.ui.TypeApp;
import com.velveza.ui.login.AccountChooser;
import com.velveza.ui.login.ServerList;
import com.velveza.ui.utilities.UITool;
import com.orbweb.liborbwebiot.OrbwebP2PManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs each receiver with a lifecycle step. The keep-revive receiver lives from onResume to
 * onPause, the connectivity receiver from onCreate to onDestroy, and the channel-switch receiver
 * from onCreate until finish.
 */
public class NaviDrawerActivity extends AppCompatActivity {

    /**
     * When false, the drawer shows only the server header and not the servers. ServerGroupHide
     * flips it and rebuilds the list.
     */
    private boolean isDrawerServerShown = true;
    private Toolbar mToolbar;
    private String mApplicationName;
    private CharSequence mDrawerTitle;
    /**
     * Number of page entries at the head of the drawer list. Positions below it are pages, a
     * position equal to it is the server header, and positions above it are servers.
     */
    private int mDrawerItemNumber;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private ListView mServerListInDrawer;
    private ArrayList<NaviDrawerItem> mListInDrawer;
    private ArrayList<Server> mServerList;
    private FragmentManager mFragmentManager;
    private SharedPreferences mPref;
    private Menu mMenu;
    private ProgressDialog mLoading;
    /**
     * Fragment now in the container. Menu handling, rotation, activity results and the revive
     * receiver read it or cast it by its simple class name, so selectItem sets it during onCreate
     * before any of them run.
     */
    private Fragment mFragmentOnActivity;
    private LoginTool mLoginTool;
    private Context context;
    /**
     * Session id captured at creation. It is sent with the logout request and with every playback
     * record query.
     */
    private String mSID;
    /**
     * Login type from preferences, default "0". It is compared with the P2P enum name to decide
     * whether P2P connections are released.
     */
    private String mLoginType;
    private BroadcastReceiver keepreviveReceiver;
    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();

    /**
     * Last known network state, starting true. It lets only a change from connected to lost, or
     * back, trigger any action.
     */
    private boolean NetworkConnected = true;
    /**
     * True while the single-channel live view is shown. It picks which of the two switch menu
     * items is visible.
     */
    public boolean isLiveviewSingleChan = false;
    /**
     * Static flag read by switchServer. When set, the server table is read again before a drawer
     * position is mapped to a server.
     */
    public static boolean isServerSettingChanged = false;
    /**
     * Static carrier for the playback record reply handed to the timeline screen. It is cleared
     * before each search and filled only when the target day is found.
     */
    public static String  largeDataForPlayback   = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi_drawer);

        // Order matters here. initVariables sets up the toolbar, preferences and list that the
        // header and drawer steps use. goEnterActivity comes last because selectItem needs the
        // drawer list, its page count and the drawer layout.
        initVariables();
        initDrawerHeader();
        findDrawerLayoutView();
        applyServerSettings();
        RegisterListeners();
        registerSwitchReceiver();
        startKeepReviveService();
        goEnterActivity();
    }

    private void goEnterActivity() {
        // Any stored TO_EVENT_PAGE key, whatever its value, opens the event page, which is index 1
        // in generateDrawerItems order. The key is removed so it acts only once; otherwise live
        // view at index 0 opens.
        if (mPref.contains(Define.TO_EVENT_PAGE)) {
            clearToEventFlag();
            selectItem(1);
        } else {
            selectItem(0);
        }
    }

    private void clearToEventFlag() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.remove(Define.TO_EVENT_PAGE);
        editor.apply();
    }

    private void initDrawerHeader() {
        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(User.getServerName());

        int statusBarHeight = 0;
        // The status bar height is looked up by resource name in the android package. If no such
        // resource exists the id is 0 and the height stays 0.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }

        // The header image area gets a 56dp band plus the status bar height in pixels, so it spans
        // both the toolbar and the status bar.
        int h = UITool.convertDpToPixel(56, this) + statusBarHeight;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
        findViewById(R.id.image_layout).setLayoutParams(lp);

        findViewById(R.id.header_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out goes through onBackPressed, so it shows the same confirmation dialog
                // before logging out.
                onBackPressed();
            }
        });
    }

    private void initVariables() {
        context = this;

        initActionBar();
        initProgressDialog();
        initPrefVariables();

        // Read before any page is chosen, so it holds the activity label. It is shown as the title
        // while the drawer is open.
        mApplicationName = getTitle().toString();
        mLoginTool       = new LoginTool(context);
        mFragmentManager = getSupportFragmentManager();
        // Saved servers in table order. generateServerItems and switchServer both index into this
        // list.
        mServerList      = mLoginTool.readTable();
        mListInDrawer    = new ArrayList<NaviDrawerItem>();
        initIndexOfCamera();
    }

    private void initPrefVariables() {
        mPref        = getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        mSID         = User.sid;
        // The current session id is also saved under "sid" in the same preferences file.
        context.getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE).edit().putString("sid", mSID).apply();

        mLoginType   = mPref.getString("login_type", "0");
    }

    private void initProgressDialog() {
        mLoading = new ProgressDialog(context);
        mLoading.setMessage(getString(R.string.LOADING));
        // Not cancelable, so the back key cannot close it. The playback search adds its own Cancel
        // button instead.
        mLoading.setCancelable(false);
    }

    private void initActionBar() {
        mToolbar = findViewById(R.id.toolbar);
        // mDrawerTitle is still null at this point. selectItem sets the real page title later in
        // onCreate.
        mToolbar.setTitle(mDrawerTitle);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void setActionBarTitle(boolean isDrawer) {
        if(mToolbar != null){
            // An open drawer shows the application name, and a closed drawer shows the current
            // page title.
            mToolbar.setTitle(isDrawer ? mApplicationName : mDrawerTitle);
        }
    }

    private void initDrawerToggle(Toolbar mToolbar) {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.hello_world, R.string.hello_world) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                setActionBarTitle(false);
                // invalidateOptionsMenu leads to onPrepareOptionsMenu, which hides or shows menu
                // items for the new drawer state.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setActionBarTitle(true);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp=getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        // A SidTimeout key, not written in this class, marks an expired session. It is removed
        // before doLogout so coming back to the screen logs out only once.
        if(sp.contains("SidTimeout")){
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("SidTimeout");
            editor.apply();
            doLogout();
        }

        // Paired with unregisterReceiver in onPause. A new receiver object is created on each
        // resume.
        registerKeepReviveReceiver();
    }

    private void findDrawerLayoutView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mServerListInDrawer = (ListView) findViewById(R.id.navi_drawer_list);

        // Needs mToolbar from initActionBar, so initVariables must run before this method.
        initDrawerToggle(mToolbar);

        // Set the drop shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        initDrawerItem();
    }

    private void initDrawerItem() {
        // Pages are added first, then the header and servers. The page count is fixed inside
        // generateDrawerItems before any server is appended.
        generateDrawerItems();
        generateServerItems();

        NaviDrawerListAdapter adapter = new NaviDrawerListAdapter(context, mListInDrawer, mDrawerItemNumber, isDrawerServerShown);
        mServerListInDrawer.setAdapter(adapter);
        mServerListInDrawer.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw list position is passed on unchanged. selectItem decides from it whether
                // the row is a page, the header or a server.
                selectItem(position);
            }
        });
    }

    private void addItemToList(int resId, int titleId) {
        NaviDrawerItem item = new NaviDrawerItem();
        item.setIconR(resId);
        item.setTitle(getString(titleId));
        mListInDrawer.add(item);
    }

    private void addServerToList(int resId, String title, String subTitle) {
        NaviDrawerItem item = new NaviDrawerItem();
        item.setIconR(resId);
        item.setTitle(title);
        item.setSubText(subTitle);
        mListInDrawer.add(item);
    }

    private void generateDrawerItems() {
        mListInDrawer.clear();
        addItemToList(R.drawable.sidebar_liveview,R.string.menu_live_view);
        addItemToList(R.drawable.sidebar_event,R.string.menu_event);
        addItemToList(R.drawable.sidebar_play_back,R.string.menu_playback);
        addItemToList(R.drawable.sidebar_camera,R.string.menu_camera);
        addItemToList(R.drawable.sidebar_setting,R.string.menu_setting);

        // The count is taken before generateServerItems appends the header and servers, so it
        // covers only the page items. selectItem and switchServer depend on that.
        mDrawerItemNumber = mListInDrawer.size();
    }

    private void generateServerItems() {
        // The header entry, with icon 0, sits at index mDrawerItemNumber, and selectItem ignores a
        // tap on it.
        addItemToList(0,R.string.menu_header_server_list);
        if(isDrawerServerShown){
            for(int i=0;i<mServerList.size();i++){
                // The first server gets a distinct icon, and each row's subtitle is the server
                // description.
                addServerToList(i==0?R.drawable.icon_server : R.drawable.icon_server_n, mServerList.get(i).getServerName(), mServerList.get(i).getDescri());
            }
        }
    }

    private void applyServerSettings() {
        // Keeps the screen on while this window is visible when the screen-lock setting is on;
        // otherwise the flag is cleared.
        if (UtilSettings.getInstance().getSettings(this).isScreenLocked()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        startRegistPushTask();
    }

    private void startRegistPushTask() {
        // Registers for push messages using the host id and account of the logged-in user.
        UtilFcm.getInstance(getPackageName()).doRegister(this, User.hostId, User.account);
    }

    // Reset the selected camera index and the current page
    private void initIndexOfCamera() {
        // Runs at startup and each time live view is chosen from the drawer, so both saved values
        // restart at 0.
        SharedPreferences sp = getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("idxCamera", 0);
        editor.putInt("currentPage", 0);
        editor.apply();
    }

    private boolean isHasPrivilegeToCamera() {
        try {
            SharedPreferences mSharedPreferences= getSharedPreferences("AI_MUSICS_PREF", Context.MODE_PRIVATE);
            // Privileges are stored as a JSON object. The default "0" is not a JSON object, so
            // with nothing saved the constructor throws and the method returns false without an
            // alert, as it also does when "cam" is missing.
            JSONObject userprivilege= new JSONObject(mSharedPreferences.getString("userprivilege", "0"));

            // The server version is checked first, then the cam flag must be 1. On success the
            // camera fragment is stored as a side effect, and selectItem then shows it.
            if(isNVRVersionValidForHttps(mSharedPreferences.getString("nvrversion", LoginTool.mNasAppVersion)) == true){
                if(userprivilege.getInt("cam")==1){
                    mFragmentOnActivity = new FragmentCamera();
                    return true;
                }
                showAlertError(getString(R.string.NO_CAMERA_PREMISSION));
            } else {
                showAlertError(getString(R.string.CAMERA_ONOFF_NVR_VERSION_ERROR));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the first four numbers in the string as a version with 2.6.0.9697: a higher number
     * passes at once, an equal one moves on to the next. "2.6.0.9697" and "2.7.0.100" pass and
     * "2.6.0.9696" fails. A string with fewer than four numbers, all equal so far, returns false.
     */
    private boolean isNVRVersionValidForHttps(String nvrVersion) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(nvrVersion);

        while (matcher.find()) {
            // A number too long for an int makes Integer.valueOf throw NumberFormatException,
            // which this method does not catch.
            if (Integer.valueOf(matcher.group()) > 2) return true;
            if (Integer.valueOf(matcher.group()) >= 2) {
                break;
            } else {
                return false;
            }
        }
        while (matcher.find()) {
            if (Integer.valueOf(matcher.group()) > 6) return true;
            if (Integer.valueOf(matcher.group()) >= 6) {
                break;
            } else {
                return false;
            }
        }
        while (matcher.find()) {
            if (Integer.valueOf(matcher.group()) > 0) return true;
            if (Integer.valueOf(matcher.group()) >= 0) {
                break;
            } else {
                return false;
            }
        }
        while (matcher.find()) {
            if (Integer.valueOf(matcher.group()) >= 9697) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void showAlertError(String msg){
        // A plain one-button notice. Closing it reapplies the status bar mode through
        // addAlertDismissCancellListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.CONFIRMATION);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        addAlertDismissCancellListener(dialog);
        dialog.show();
    }

    private void selectItem(int position) {
        // With the five pages built in generateDrawerItems, positions 0 to 4 are pages, position 5
        // is the header and does nothing, and position 6 is the first server.
        if (position < mDrawerItemNumber) {
            String title = mListInDrawer.get(position).getTitle();
            boolean error = false;

            // Pages are matched by their localized title rather than by position, so the order in
            // generateDrawerItems can change without touching this method.
            if(title.equalsIgnoreCase(getString(R.string.menu_live_view))) {
                mFragmentOnActivity = new FragmentLiveViewSlidePager();
                isLiveviewSingleChan   = false;
                // Choosing live view resets it to multi-channel and clears the saved camera index
                // and page.
                initIndexOfCamera();
            } else if(title.equalsIgnoreCase(getString(R.string.menu_event))) {
                mFragmentOnActivity = new FragmentEvent();
            } else if(title.equalsIgnoreCase(getString(R.string.menu_playback))) {
                mFragmentOnActivity = new FragmentPlayback();
            } else if(title.equalsIgnoreCase(getString(R.string.menu_setting))) {
                mFragmentOnActivity = new FragmentSetting();
            } else if(title.equalsIgnoreCase(getString(R.string.menu_camera))){
                // isHasPrivilegeToCamera sets mFragmentOnActivity only on success. On failure the
                // previous fragment stays, no transaction runs and the drawer just closes.
                if(!isHasPrivilegeToCamera()) {
                    mDrawerLayout.closeDrawers();
                    error = true;
                }
            }

            if(!error) {
                // Updates the title, highlights the row and closes the drawer before the fragment
                // is replaced.
                applyItemToDrawer(title, position);
                mFragmentManager.beginTransaction().replace(R.id.container, mFragmentOnActivity).commit();
            }

        } else if (position > mDrawerItemNumber) {
            switchServer(position);
        }
    }

    private void applyItemToDrawer(String title, int position) {
        mDrawerTitle = title;
        setActionBarTitle(false);
        mServerListInDrawer.setItemChecked(position, true);
        mDrawerLayout.closeDrawers();
    }

    /**
     * Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navi_drawer, menu);
        // Kept so showMenuIcons and switchLiveviewMenu can change item visibility outside the menu
        // callbacks.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        showMenuIcons();
        return super.onPrepareOptionsMenu(menu);
    }

    private void showMenuIcons() {
        // All items are hidden first. With the drawer closed, only those belonging to the current
        // page are shown again.
        boolean isMenuDrawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
        for(int i=0; i < mMenu.size(); i++) mMenu.getItem(i).setVisible(false);
        if(!isMenuDrawerOpen) showMenuAccordingToDrawerItem();
    }

    private void showMenuAccordingToDrawerItem() {
        // Relies on mDrawerTitle, which applyItemToDrawer sets. Live view shows only the switch to
        // the other mode, and the camera and setting pages show no items.
        if (mDrawerTitle.equals(getString(R.string.menu_live_view))) {
            mMenu.findItem(isLiveviewSingleChan?R.id.action_switch_2ch:R.id.action_switch_1ch).setVisible(true);
        } else if(mDrawerTitle.equals(getString(R.string.menu_event))) {
            mMenu.findItem(R.id.action_refresh).setVisible(true);
            mMenu.findItem(R.id.action_search).setVisible(true);
        } else if(mDrawerTitle.equals(getString(R.string.menu_playback))){
            mMenu.findItem(R.id.action_pb_search).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;

        // Each handled action returns true, and unknown ids fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_logout:
                doLogout();
                break;
            case R.id.action_refresh:
                refreshEventList();
                break;
            case R.id.action_switch_1ch:
                // The View parameter of these methods is not read, so null is passed.
                switchToSingleChannel(null);
                break;
            case R.id.action_switch_2ch:
                switchToMultiChannel(null);
                break;
            case R.id.action_search:
                startEventSearch();
                break;
            case R.id.action_pb_search:
                doPlaybackSearch();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);

        // The drawer closes on rotation while the multi-channel live view is shown. It also closes
        // while the single-channel live view is shown and the device is now portrait.
        String fragmentName = getCurrentFragmentName();

        if(fragmentName.equalsIgnoreCase("FragmentLiveViewSlidePager")||(fragmentName.equalsIgnoreCase("FragmentSlidePagerSingleChan")
                && GeneralObject.isOrientationProtrait(context))){
            mDrawerLayout.closeDrawers();
        }

        // Landscape locks the drawer shut. Portrait makes the toolbar visible again and unlocks
        // the drawer.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // recovering the toolbar
            mToolbar.setVisibility(View.VISIBLE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private String getCurrentFragmentName() {
        // Dereferences mFragmentOnActivity, so it relies on a page having been chosen first.
        return mFragmentOnActivity.getClass().getSimpleName();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the screen directly. It always asks first, and OK logs out.
        showBackPressAlert();
    }

    private void showBackPressAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.CONFIRMATION);
        builder.setMessage(R.string.CLOSE_SERVER);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doLogout();
            }
        });
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        addAlertDismissCancellListener(dialog);
        dialog.show();
    }

    private void setStatusbarVisibility() {
        // Portrait clears every system UI flag. Landscape uses sticky immersive fullscreen with
        // the navigation bar hidden.
        if(GeneralObject.isOrientationProtrait(context)) {
            getWindow().getDecorView().setSystemUiVisibility(0);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                            |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                            |View.SYSTEM_UI_FLAG_FULLSCREEN
                                                            |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void addAlertDismissCancellListener(AlertDialog dialog) {
        // Both cancel and dismiss reapply the status bar mode for the current orientation once the
        // dialog goes away.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setStatusbarVisibility();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setStatusbarVisibility();
            }
        });
    }

    private void doLogout() {
        // For P2P logins, the connections are released on a separate thread so the UI thread does
        // not wait for it.
        if (mLoginType.equals(BundleKey.loginType.P2P.name())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OrbwebP2PManager.getInstance().ReleaseAllP2PManager();
                }
            }).start();
        }
        // Opens the server list with extras saying this is not a launcher start, naming the app
        // type and giving this class's name.
        Intent intent = new Intent();
        intent.setClass(this, ServerList.class);
        intent.putExtra("from_launcher", false);
        intent.putExtra("type_app", TypeApp.APP_AISECURE);
        intent.putExtra("class", "com.velveza.aisecure.NaviDrawerActivity");
        startActivity(intent);
        // finish is overridden below. It cancels the playback task, stops the keep-revive service
        // and removes the channel-switch receiver.
        finish();
        SendLogoutAsyncTask sendLogoutAsyncTask = new SendLogoutAsyncTask();
        // The logout request is started after finish, on a new cached thread pool, and its reply
        // is only logged.
        sendLogoutAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), mSID);
    }

    private class SendLogoutAsyncTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... strSID) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("sid", strSID[0]);
            params.put("act", "logout");

            // Posts the sid and act=logout to the login CGI and returns the reply text.
            return mLoginTool.cgi_return_msg(context, "/portal/apis/login.cgi", params);
        }

        protected void onPostExecute(String result) {
            Log.d("Logout", "logout result:" + result);
        }
    }

    private void switchServer(int position) {
        if (NaviDrawerActivity.isServerSettingChanged) {
            // The cached table is replaced only while the static flag is set.
            mServerList = mLoginTool.readTable(); // re-read the server list
        }
        // A drawer position becomes a server index by subtracting the page count and the header.
        // With five pages, position 6 maps to server 0 and position 7 to server 1.
        Server server = mServerList.get(position - mDrawerItemNumber - 1);
        // A server with more than one saved account for its MAC address opens the account chooser.
        // Otherwise the login starts directly, with this activity as the target class.
        if (mLoginTool.readAccounts(server.getMacAddr()).size() > 1) {
            Intent intent = new Intent(this, AccountChooser.class);
            intent.putExtra(AccountChooser.SERVER_DESCRIPTION, server.getDescri());
            intent.putExtra(AccountChooser.SERVER_HOST_ID, server.getMacAddr());
            intent.putExtra(AccountChooser.SERVER_EDIT_MODE, false);
            intent.putExtra(AccountChooser.SERVER_NAME, server.getServerName());
            context.startActivity(intent);
        } else {
            mLoginTool.parallelLogin(this, server, NaviDrawerActivity.class, "nvr", "");
        }
    }

    public void ServerGroupHide(View view){
        // Rebuilding through initDrawerItem regenerates every item and sets a new adapter with the
        // flipped flag.
        isDrawerServerShown = !isDrawerServerShown;
        initDrawerItem();
    }

    private void swichLiveViewChannel(boolean bSingleChannel) {
        isLiveviewSingleChan = bSingleChannel;
        switchLiveviewMenu();
        // The menu items are switched first, then the matching live view fragment replaces the
        // current one.
        mFragmentOnActivity = isLiveviewSingleChan? new FragmentSlidePagerSingleChan():new FragmentLiveViewSlidePager();
        mFragmentManager.beginTransaction().replace(R.id.container, mFragmentOnActivity).commit();
    }

    private void switchLiveviewMenu() {
        if(isLiveviewSingleChan){
            mMenu.findItem(R.id.action_switch_1ch).setVisible(false);
            mMenu.findItem(R.id.action_switch_2ch).setVisible(true);
        } else {
            mMenu.findItem(R.id.action_switch_1ch).setVisible(true);
            mMenu.findItem(R.id.action_switch_2ch).setVisible(false);
        }
    }

    private BroadcastReceiver mSwitchChBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the single-channel state in the MESSAGE extra, default false.
            // Only the flag and menu change here; the fragment is not replaced.
            isLiveviewSingleChan = intent.getBooleanExtra(Define.MESSAGE, false);
            switchLiveviewMenu();
        }
    };

    private void refreshEventList() {
        // The cast assumes the event page is current, since the refresh item is only made visible
        // on that page. The new FragmentEvent keeps the tab that was selected.
        int tabIndex = ((FragmentEvent) mFragmentOnActivity).getTabIndex();
        mFragmentOnActivity = new FragmentEvent();
        ((FragmentEvent) mFragmentOnActivity).setTabIndex(tabIndex);
        mFragmentManager.beginTransaction().replace(R.id.container, mFragmentOnActivity).commit();
    }

    public void switchToSingleChannel(View view) {
        swichLiveViewChannel(true);
    }

    public void switchToMultiChannel(View view) {
        swichLiveViewChannel(false);
    }

    public void startEventSearch() {
        startActivity(new Intent(context, EventSearchActivity.class));
    }

    public void doPlaybackSearch() {
        // Shows the loading dialog with a Cancel button, then runs the date check on a new cached
        // thread pool.
        setProgressLoading("forplayback");
        startDateExamineAsyncTask = new startDateExamineAsyncTask();
        startDateExamineAsyncTask.executeOnExecutor(Executors.newCachedThreadPool()); // Execute for checking startTime
    }

    private void setProgressLoading(String purpose) {
        // Only the "forplayback" purpose adds the Cancel button. AlertDialog buttons also close
        // the dialog when pressed.
        if(purpose.endsWith("forplayback")){
            mLoading.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a running task is cancelled. A cancelled AsyncTask skips onPostExecute,
                    // so neither the alert nor the timeline follows.
                    if (startDateExamineAsyncTask != null && startDateExamineAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        startDateExamineAsyncTask.cancel(true);
                    }
                }
            });
        }

        mLoading.show();
    }

    private startDateExamineAsyncTask startDateExamineAsyncTask;

    /**
     * Checks that the chosen camera has recordings on the chosen day before opening the timeline.
     * The UI thread reads the inputs, the background thread queries and searches, and the UI
     * thread then shows an alert or the timeline and closes the loading dialog.
     */
    private class startDateExamineAsyncTask extends AsyncTask<Void, Void, String> {
        String cameraName;
        String startDate;
        FragmentPlayback mFragmentPlayback;
        PlaybackSearchAdapter adapter;
        /**
         * Formats for the adapter's date text, the request day and the timestamp inside each
         * record's FilePath.
         */
        final SimpleDateFormat FormatStartDate       = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        final SimpleDateFormat FormatInRequest       = new SimpleDateFormat("yyyyMMdd");
        final SimpleDateFormat FormatInResultObject  = new SimpleDateFormat("yyyyMMdd-HHmmss");

        protected void onPreExecute(){
            super.onPreExecute();
            // Reads the camera and date from the playback page's adapter on the UI thread, so this
            // cast requires that page to be current.
            mFragmentPlayback = ((FragmentPlayback) mFragmentOnActivity);
            adapter           = mFragmentPlayback.mAdapter;
            cameraName        = adapter.getCameraName();
            startDate         = adapter.getDate();
            largeDataForPlayback = "";
        }

        protected String doInBackground(Void... params) {
            try {
                Calendar startDateInCal = Calendar.getInstance();
                // An unparsable date is caught and leads to null, which shows the no-playback
                // alert.
                startDateInCal.setTime(FormatStartDate.parse(startDate));

                Map<String, String> requestparams = prepareDataForRequest(cameraName, startDateInCal); // Query data from the day before to the day after startDate.
                
                // Queried with HTTP GET. The whole reply string is returned only when the target
                // day is found in it.
                String result = mLoginTool.cgi_return_msg_UseHttpGet(context, "/apps/nvr/common/recordlist.cgi", requestparams);
                if (isListHasTargetDate(result, startDateInCal) == true) {
                    return result;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result == null){
                showAlertError(getString(R.string.NO_PLAYBACK_ON_THIS_DATE));
            } else {
                Intent intent = new Intent(context, PlayBackTimeLineActivity.class);
                Bundle args = new Bundle();
                args.putString("cameraName", cameraName);
                args.putString(Define.PB_START_DATE, startDate);
                // The Bundle carries only the camera name and start date; the reply itself is left
                // in the static largeDataForPlayback.
                largeDataForPlayback = result;
                intent.putExtras(args);
                startActivity(intent);
            }

            if (mLoading.isShowing()) mLoading.dismiss();
        }

        private Map<String, String> prepareDataForRequest(String cameraName, Calendar startDateInCal){
            Map<String, String> params = new HashMap<String, String>();
            params.put("sid", mSID);
            params.put("id", cameraName);
            params.put("aisecure","1");
            // The range runs from the day before to the day after. For start day D the calendar
            // moves to D-1, then D+1, then back to D. It ends where it began because the caller
            // reuses it for the search.
            startDateInCal.add(Calendar.DATE, -1);
            params.put("datefrom", FormatInRequest.format(startDateInCal.getTime()));
            startDateInCal.add(Calendar.DATE, 2);
            params.put("datethru", FormatInRequest.format(startDateInCal.getTime()));
            startDateInCal.add(Calendar.DATE, -1);
            return params;
        }

        private boolean isListHasTargetDate(String result, Calendar startDateInCal) {
            JSONObject responseObject;
            try {
                responseObject = new JSONObject(result);
                // A reply with a "success" key counts as having no list. Otherwise PlaybackList is
                // required, and a missing one ends in the caught JSONException.
                if(!responseObject.has("success")) {
                    JSONArray PlaybackList = responseObject.getJSONArray("PlaybackList"); // Use binary search to find targetDate
                    if(doBinarySearchOnList(PlaybackList, startDateInCal) == true)
                        return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        private boolean doBinarySearchOnList(JSONArray playbackList, Calendar startDateInCal) {
            int leftPtr  = 0;
            // An empty list gives rightPtr -1, so the loop never runs and the result is false. The
            // search assumes entries are in ascending time order.
            int rightPtr = playbackList.length()-1;
            int midPtr   = 0;

            while(leftPtr<=rightPtr){
                midPtr = (leftPtr+rightPtr)/2;
                try {
                    JSONObject playbackInfo = playbackList.getJSONObject(midPtr);
                    Calendar playbackDate = getDateFromObject(playbackInfo);
                    if (playbackDate == null) {
                        // an entry without a date cannot narrow the search
                        break;
                    }

                    // A match is by calendar day only, so any record on that day counts. With
                    // three records on D-1, D and D+1, mid is 1, its day equals D, and the result
                    // is true.
                    if(playbackDate!=null && FormatInRequest.format(startDateInCal.getTime()).equals(FormatInRequest.format(playbackDate.getTime()))){
                        return true;
                    }

                    // Otherwise full timestamps pick the half: a start after the record moves
                    // right, and a start before it moves left.
                    if(startDateInCal.after(playbackDate)) {
                        leftPtr  = midPtr+1;
                    }

                    if(startDateInCal.before(playbackDate)) {
                        rightPtr = midPtr-1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        private Calendar getDateFromObject(JSONObject jsonObject){
            String FilePath;
            Date playbackDate;
            Calendar playbackDateCal;
            try {
                FilePath = jsonObject.getString("FilePath");

                // Takes the first run of digits, one dash, digits in the path and reads it as
                // yyyyMMdd-HHmmss. No such run, or a failed parse, returns null.
                Pattern pattern = Pattern.compile("[0-9]+-{1}[0-9]+");
                Matcher matcher = pattern.matcher(FilePath);

                if (matcher.find()) {
                    try {
                        playbackDate = FormatInResultObject.parse(matcher.group(0));
                        playbackDateCal = Calendar.getInstance();
                        playbackDateCal.setTime(playbackDate);
                        return playbackDateCal;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }

    private void RegisterListeners() {
        // The listener is a static field of ConnectivityReceiver, so this activity replaces any
        // earlier one. It acts only for P2P logins and only when the state changes.
        ConnectivityReceiver.connectivityReceiverListener = new ConnectivityReceiver.ConnectivityReceiverListener() {
            @Override
            public void onNetworkConnectionChanged(boolean isConnected) {
                if(!mLoginType.equalsIgnoreCase(BundleKey.loginType.P2P.name())) {
                    return;
                }
                if (isConnected && !NetworkConnected) {
                    NetworkConnected = true;
                    System.out.println("p2p no net -> has net");
                } else if (!isConnected && NetworkConnected) {
                    if(mLoginType.equals(BundleKey.loginType.P2P.name())) {
                        // Losing the network releases all P2P connections; regaining it only
                        // updates the flag.
                        OrbwebP2PManager.getInstance().ReleaseAllP2PManager();
                    }
                    System.out.println("p2p has net -> no net");
                    NetworkConnected = false;
                }
            }
        };
        // Removed again in onDestroy.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void registerSwitchReceiver() {
        IntentFilter mReceiverFilter = new IntentFilter(Define.BROADCAST_SWITCH_LIVE_VIEW_TO_1CH);
        // Removed again in the overridden finish.
        registerReceiver(mSwitchChBroadcastReceiver, mReceiverFilter);
    }

    private void registerKeepReviveReceiver(){
        keepreviveReceiver = new mKeepReviveReceiver();
        IntentFilter filter = new IntentFilter("KeepRevive");
        registerReceiver(keepreviveReceiver, filter);
    }

    public interface IOnAudioPermission {
        void onPermissionChecked(boolean granted);
    }
    public static IOnAudioPermission IAudioPermissionListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 1 counts as success. Request 2 with the playback page current takes the
        // chosen camera name, and request 3 with the setting page current refreshes its list.
        boolean resultBool = (resultCode == 1);

        if(resultBool && requestCode == 2 && getCurrentFragmentName().equalsIgnoreCase("FragmentPlayback")){
            PlaybackSearchAdapter adapter = ((FragmentPlayback) mFragmentOnActivity).mAdapter;
            adapter.setCameraName(intent.getStringExtra("cameraName"));
            adapter.notifyDataSetChanged();
        } else if(resultBool && requestCode == 3 && getCurrentFragmentName().equalsIgnoreCase("FragmentSetting")){
            ((FragmentSetting) mFragmentOnActivity).mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(keepreviveReceiver);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public void finish(){
        super.finish();
        // Clears the static session-timeout flag that mKeepReviveReceiver sets.
        DecodeThread.bSIDTimeout = false;
        cancelRunningTask();
        stopKeepReviveService();
        unregisterReceiver(mSwitchChBroadcastReceiver);
    }

    private void cancelRunningTask(){
        // Pending or running tasks are cancelled, and finished ones are left as they are.
        if(startDateExamineAsyncTask != null && startDateExamineAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            startDateExamineAsyncTask.cancel(true);
        }
    }

    private void startKeepReviveService(){
        Intent intent = new Intent(context, KeepReviveService.class);
        startService(intent);
    }

    private void stopKeepReviveService(){
        Intent intent = new Intent(context, KeepReviveService.class);
        stopService(intent);
    }

    private void showReviveFailAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable and offering one button, so the only way out is OK, which logs out.
        builder.setCancelable(false);
        builder.setTitle(R.string.CONFIRMATION);
        builder.setMessage(R.string.SESSION_TIMEOUT);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doLogout();
            }
        });

        AlertDialog dialog = builder.create();
        addAlertDismissCancellListener(dialog);
        dialog.show();
    }

    private void stopOnScreenLiveView() {
        String fragmentName = getCurrentFragmentName();
        // Stops video and audio on whichever live view page is current. Other pages are left
        // alone.
        if(fragmentName.equalsIgnoreCase("FragmentSlidePagerSingleChan")){
            ((FragmentSlidePagerSingleChan)mFragmentOnActivity).stopVideoAndAudio();
        } else if(fragmentName.equalsIgnoreCase("FragmentLiveViewSlidePager")){
            ((FragmentLiveViewSlidePager)mFragmentOnActivity).stopVideoAndAudio();
        }
    }
    public class mKeepReviveReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            // Acts only on a ReviveFail extra. It shows the session alert, marks the session as
            // timed out for DecodeThread and stops the live view on screen.
            if(extra.containsKey("ReviveFail")){
                showReviveFailAlert();
                DecodeThread.bSIDTimeout = true;
                stopOnScreenLiveView();
            }
        }
    }
}
