/*
 * Shows the saved list of servers this app can sign in to, and starts sign-in either automatically
 * or from a tap. onCreate reads the launch extras to pick the app type and the target screen,
 * upgrades the server table when needed, and then takes one of three paths: auto sign-in when
 * opened from the launcher, login for a server passed in the intent, or lookup of a server named
 * by a push message. The toolbar menu switches the list between normal and edit mode, and a
 * sliding drawer offers manual, host and scan-based ways to add a server. Deletion runs through
 * two broadcasts: a confirm step, then the delete itself, which unregisters push and removes the
 * row. The selected server is shared through ParamHolder.
 */
package com.velveza.ui.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.ServerListDB;
import com.velveza.library_velveza_ui.R;
import com.velveza.library_fcm.UtilFcm;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.autoscan.AutoScanMaterial;
import com.velveza.ui.feedback.SupportActivity;
import com.velveza.ui.info.InfoList;
import com.velveza.update.OldVersionUninstallerService;

import java.util.ArrayList;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

public class ServerList extends AppCompatActivity {
    // for multi product
    public static final int APP_AIMASTER = 0;
    /**
     * App type codes, matched against the "type_app" launch extra in setTypeApp and then used by
     * setProjectID, goAuto, checkAutoSigin and the delete handler.
     */
    public static final int APP_AIDOWNLOAD = 1;
    public static final int APP_AIDATA = 2;
    public static final int APP_AIMUSIC = 3;
    public static final int APP_AIFOTO = 4;
    public static final int APP_AIVIDEO = 5;
    public static final int APP_AISECURE = 6; //AiSecure

    /**
     * Both receivers are registered in setReceiver during onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver mReceiver, mAiFotoReceiver;
    AlertMessageController alertMessageConroller;

    protected LoginTool loginTool;
    protected ListView mListView;
    protected ArrayList<Server> list;
    protected Toolbar mToolbar;
    protected MenuItem menu_add, menu_edit, menu_done, menu_support;
    private int mTypeApp;
    /**
     * These fields are static, so they are shared by every instance; setProjectID writes them, and
     * app types without a case keep whatever an earlier run left.
     */
    private static String PROJECT_ID;
    public static int APPID;
    SlidingDrawer sdMenu;
    LinearLayout shadow;
    public static int DEVICE_TYPE = 2;
    /**
     * Resolved from the "class" extra in setTargetClass; it is handed to every login call and to
     * the list adapter, and stays null if the class cannot be found.
     */
    Class targetClass;
    Class mInitialTargetClass; // for ai control initial activity
    /**
     * Set by checkAutoSigin to the last saved server that matches the stored host id.
     */
    Server lastServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before checkDBVersion, because the upgrade reads rows through loginTool;
        // initParams must run before the launch branches below, which need mTypeApp and
        // targetClass.
        init();
        initParams();

        checkDBVersion();

        // Phones at or below the rotation size threshold are locked to portrait; larger devices
        // may rotate.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_server_list);
        setToolBar();
        findViews();
        setReceiver();

        // Every branch reads getExtras(), so the activity must be launched with extras present.
        // The branches are exclusive: launcher start, a finished initial setup that passes its
        // server, or a push message for one package.
        if (getIntent().getExtras().getBoolean("from_launcher")) {
            checkAutoSigin();
            if (mTypeApp == APP_AIDOWNLOAD)
                checkOldVersion();
        } else if (!(getIntent().getExtras().getString("initial_complete") == null)
                && getIntent().getExtras().getString("initial_complete").equalsIgnoreCase("true")) {
            Server server = (Server) getIntent().getExtras().getSerializable("server");
            ProgressDialog progressDialog = new ProgressDialog(this);
            loginTool.runLoginTask(this, Define.loginAct.GENERAL, progressDialog, server, true, targetClass, "", "0");
        } else if (getPackageName().equalsIgnoreCase("com.velveza.aisecure") && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("gcm")) {
            String hostId = getIntent().getExtras().getString("mac");

            // Without an account extra, a server matches on MAC alone; with one, both the MAC and
            // the account must match, so one host saved under several accounts resolves to the
            // right entry.
            String account = null;
            if (getIntent().getExtras().containsKey("fcm_account"))
                account = getIntent().getExtras().getString("fcm_account");

            Log.e("fcm", "fcm_into serverlist hostId : " + hostId);
            Log.e("fcm", "fcm_into serverlist account : " + account);

            ArrayList<Server> listServer = loginTool.readAllServerTable();
            // With no saved servers there is nothing to match, so onCreate ends here and the list
            // is left for onResume to fill.
            if (listServer == null || listServer.size() == 0) return;

            Server fcmServer = null;
            // The break keeps the first matching server; later entries with the same MAC are never
            // considered.
            for (int i = 0; i < listServer.size(); i++) {

                if (account == null) {
                    // normal case by device token
                    if (listServer.get(i).getMacAddr().equalsIgnoreCase(hostId)) {
                        fcmServer = listServer.get(i);
                        Log.e("FCM test", "Server : " + fcmServer.getMacAddr());
                        break;
                    }
                } else {
                    // new case by device token && account
                    if (listServer.get(i).getMacAddr().equalsIgnoreCase(hostId) && listServer.get(i).getAccount().equalsIgnoreCase(account)) {
                        fcmServer = listServer.get(i);
                        Log.e("FCM test", "Server : " + fcmServer.getMacAddr() + ", with account : " + fcmServer.getAccount());
                        break;
                    }
                }
            }

            if (fcmServer != null) {
                loginTool.parallelLogin(this, fcmServer, targetClass, "nvr", "");
            } else {
                Log.e("fcm", "server is null");
            }
        }

    }


    /**
     * "Add" toggles the drawer, "edit" and "done" swap the visible items and flip the adapter's
     * edit mode, and the rest open other screens; every branch returns true to consume the click.
     */
    protected Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_add) {
                // When the drawer is already open, goCancel closes it and hides the shadow;
                // otherwise the shadow is shown first so a tap outside the drawer can close it.
                if (sdMenu.isOpened()) {
                    goCancel(null);
                } else {
                    addPopupShadow();
                    sdMenu.open();
                }

            } else if (item.getItemId() == R.id.menu_done) {
                menu_edit.setVisible(true);
                menu_add.setVisible(true);
                menu_done.setVisible(false);
                menu_support.setVisible(true);
                refreshList(false);
            } else if (item.getItemId() == R.id.menu_edit) {
                menu_edit.setVisible(false);
                menu_add.setVisible(false);
                menu_done.setVisible(true);
                menu_support.setVisible(false);
                refreshList(true);
            } else if (item.getItemId() == R.id.menu_passcode) {
                Intent passwordActivity = new Intent();
                passwordActivity.setClass(ServerList.this, PasscodePreferencesActivity.class);

                startActivity(passwordActivity);

            } else if (item.getItemId() == R.id.menu_info) {
                Intent infoActivity = new Intent();
                infoActivity.setClass(ServerList.this, InfoList.class);
                startActivity(infoActivity);
            } else if (item.getItemId() == R.id.menu_support) {
                Intent intent_support = new Intent();
                intent_support.setClass(ServerList.this, SupportActivity.class);
                startActivity(intent_support);
            }
            return true;
        }
    };

    protected void setToolBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);
        setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);


        // Only these two packages get an up arrow, and it simply finishes this screen; all other
        // packages hide the home button.
        if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")||getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        }else{
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    /**
     * setTypeApp must come first because setProjectID switches on mTypeApp.
     */
    private void initParams() {
        setTypeApp();
        setProjectID();
        setTargetClass();
    }


    /**
     * The menu items are null until onCreateOptionsMenu has run. Otherwise each resume resets them
     * to normal mode and reloads the list, so changes made on other screens appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // initial
        if (menu_edit != null) {
            menu_edit.setVisible(true);
            menu_add.setVisible(true);
            menu_done.setVisible(false);
            menu_support.setVisible(true);
        }
        getServerList();
    }

    private void setTypeApp() {
        // Bundle.getInt returns 0 when the key is missing, which selects APP_AIMASTER.
        mTypeApp = getIntent().getExtras().getInt("type_app");
    }

    private void setProjectID() {
        switch (mTypeApp) {
            case APP_AIDOWNLOAD:
                PROJECT_ID = "YOUR_FCM_SENDER_ID";
                APPID = 3;
                break;
            case APP_AIMASTER:
                PROJECT_ID = "YOUR_FCM_SENDER_ID";
                APPID = 5;
                break;
            case APP_AIDATA:
                break;
            case APP_AISECURE:
                PROJECT_ID = "YOUR_FCM_SENDER_ID";
                APPID = 9;
                break;
            case APP_AIFOTO:
                break;
            case APP_AIVIDEO:
                break;
            case APP_AIMUSIC:
                break;
            default:
                break;
        }
    }

    /**
     * When Class.forName fails, the exception is only printed, targetClass stays null and
     * ParamHolder is not updated.
     */
    private void setTargetClass() {
        String className = getIntent().getExtras().getString("class");
        try {
            targetClass = Class.forName(className);
            ParamHolder.setTargetClass(targetClass);
            // Only for this package is the initial target class read; goAuto forwards it to the
            // scan screen.
            if (getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
                mInitialTargetClass = (Class) getIntent().getExtras().getSerializable("mInitialTargetClass");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void init() {
        loginTool = new LoginTool(this);
        // The server database is imported for this package before anything reads from it.
        loginTool.importServerDatabase(getApplicationInfo().packageName);
        alertMessageConroller = new AlertMessageController(this);
        list = new ArrayList<Server>();
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.lvFavorite);
        sdMenu = (SlidingDrawer) findViewById(R.id.drawer);
    }

    private void getServerList() {
        // Each call builds a new adapter, which replaces the old one, so callers that need edit
        // mode call refreshList afterwards.
        list = loginTool.readTable();
        setupListView(list);
    }

    private void setupListView(ArrayList<Server> list) {
        /*
         * Create the Adapter that serves view
         */
        ServerListAdapter adapter = new ServerListAdapter(this, list);
        adapter.setTargetClass(targetClass);


        mListView.setAdapter(adapter);

    }


    /**
     * The first receiver handles list broadcasts whose "action" extra names the step. A
     * confirm-delete request shows a dialog that is given ACTION_SERVER_LIST and ACTION_DELETE to
     * send back, and that delete broadcast performs the removal. ParamHolder.selServer must
     * already hold the chosen server for both steps.
     */
    private void setReceiver() {

        IntentFilter filter = new IntentFilter(DefineLogin.ACTION_SERVER_LIST);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");

                if (action.equalsIgnoreCase(DefineLogin.ACTION_CONFIRM_DELETE)) {
                    String message_title = getString(R.string.REMOVE_ALL_ACCOUNT_HINT) + ": ";

                    // The warning text is taken from the "msg" entry of the map that LoginTool
                    // builds for the selected server.
                    String message = String.valueOf(LoginTool.getDeleteServerAccountWarningMsg(ServerList.this,
                            ParamHolder.selServer,
                            false).get("msg"));

                    alertMessageConroller.showSimpleConfirmDialog(
                            message,
                            DefineLogin.ACTION_SERVER_LIST,
                            DefineLogin.ACTION_DELETE,
                            getString(R.string.YES), getString(R.string.NO));
                }
                if (action.equalsIgnoreCase(DefineLogin.ACTION_DELETE)) {
                    // For the photo package, deleting the server that is currently signed in,
                    // compared by MAC, also clears the shared photo server and LoginTool's
                    // signed-in server.
                    if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
                        if (ParamHolder.mAiFotoSelServer != null){
                            if (ParamHolder.selServer.getMacAddr().equalsIgnoreCase(ParamHolder.mAiFotoSelServer.getMacAddr())){
                                ParamHolder.setAiFotoServer(null);
                                LoginTool.mSignedInServer = null;
                            }
                        }
                    }
                    // AiSecure Delete Host!!
                    if(mTypeApp == APP_AISECURE) {
                        String mac = ParamHolder.selServer.getMacAddr();
                        String account = ParamHolder.selServer.getAccount();
                        // setPackage keeps this broadcast inside the app, telling other components
                        // which MAC and account were removed.
                        Intent intent_remove_server = new Intent("remove_server_event");
                        intent_remove_server.putExtra("mac", mac);
                        intent_remove_server.putExtra("account", account);
                        intent_remove_server.setPackage(context.getPackageName());
                        context.sendBroadcast(intent_remove_server);
                    }
                    if(mTypeApp == APP_AIMASTER || mTypeApp == APP_AIDOWNLOAD || mTypeApp == APP_AISECURE) {

                        // Push is unregistered once for each saved entry that shares the selected
                        // MAC, each with its own account. For example, one host saved under two
                        // accounts gives two doUnRegister calls. This has to happen before
                        // deleteServer, while the rows can still be read.
                        ArrayList<Server> serverArrayList = loginTool.readAllServerTable();

                        for (Server server : serverArrayList) {
                            if (server.getMacAddr().equalsIgnoreCase(ParamHolder.selServer.getMacAddr())) {
                                UtilFcm.getInstance(context.getPackageName()).doUnRegister(context, ParamHolder.selServer.getMacAddr(), server.getAccount());
                            }
                        }

                    } else if(mTypeApp == APP_AIMUSIC){
                        Intent intentNotification = new Intent("filter_notification");
                        intentNotification.putExtra("action", 8);
                        context.sendBroadcast(intentNotification);
                    }
                    // The row is removed by MAC, then the list is rebuilt and kept in edit mode so
                    // the user can go on deleting.
                    loginTool.deleteServer(ParamHolder.selServer.getMacAddr());
                    getServerList();

                    refreshList(true);
                }
                // A finished account deletion only needs a reload; the list stays in edit mode.
                if (action.equalsIgnoreCase(DefineLogin.ACTION_CONFIRM_DELETE_ACCOUNT)) {
                    getServerList();
                    refreshList(true);
                }
            }
        };
        // Not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filterAiFoto = new IntentFilter("aifoto_login");
        // The second receiver listens on "aifoto_login" and uses the action extra to choose the
        // result code. In both cases it stores the server in ParamHolder and finishes, so the
        // calling screen gets the result.
        mAiFotoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");

                if (action.equalsIgnoreCase("aifoto_login")) {

                    ParamHolder.setAiFotoServer((Server) intent.getSerializableExtra("server"));

                    ServerList.this.setResult(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, new Intent());
                    finish();
                }
                if (action.equalsIgnoreCase("aimusic_login")) {

                    ParamHolder.setAiFotoServer((Server) intent.getSerializableExtra("server"));

                    ServerList.this.setResult(DefineLogin.AIMUSIC_LOGIN_REQUEST_CODE, new Intent());
                    finish();
                }
            }
        };
        ContextCompat.registerReceiver(this, mAiFotoReceiver, filterAiFoto, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unregister has its own try block, so a failure on the first does not skip the
        // second.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mAiFotoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.sign_in_menu, menu);
        // These cached items are used by the toolbar listener, onResume and onActivityResult.
        menu_add = menu.findItem(R.id.menu_add);
        menu_edit = menu.findItem(R.id.menu_edit);
        menu_done = menu.findItem(R.id.menu_done);
        menu_support = menu.findItem(R.id.menu_support);

        return super.onCreateOptionsMenu(menu);
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.aboutus, null);

        builder.setView(v);
        TextView mVersion = (TextView) v.findViewById(R.id.textVersion);
        TextView mCopyRight = (TextView) v.findViewById(R.id.copy_right);

        String strVersion = null;
        int versionCode = 0;
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        String copyRight = "";
        // If the package lookup fails, versionCode stays 0 and strVersion stays null.
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            strVersion = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String buildVersion = String.valueOf(versionCode);
        // Integer division by 100000; for example, a versionCode of 2100000 gives "21".
        String compileYear = String.valueOf(versionCode / 100000);

        copyRight = "\u00A9 " + compileYear + " VELVEZA Inc.";
        // substring(4) keeps only the digits after the first four of the version code; for 123456
        // it shows "56".
        mVersion.setText(strVersion + "  (" + buildVersion.substring(4) + ")");
        mCopyRight.setText(copyRight);
        builder.setNegativeButton(R.string.OK, null);
        builder.show();

    }


    private void addPopupShadow() {
        // The shadow view is looked up only here, so goCancel depends on this having run when the
        // drawer was opened.
        shadow = (LinearLayout) findViewById(R.id.shadow);
        shadow.setVisibility(View.VISIBLE);
        shadow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goCancel(null);
            }
        });
    }

    /**
     * The adapter is cast to ServerListAdapter, so setupListView must already have set it.
     */
    private void refreshList(boolean editMode) {
        ((ServerListAdapter) mListView.getAdapter()).setEditMode(editMode);
        ((ServerListAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }


    /**
     * Opens the server form in cloud mode as a new entry. For the photo package it is started for
     * a result, so onActivityResult can finish this screen with the same code.
     */
    public void goCloud(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ServerInfo.class);
        intent.putExtra(DefineLogin.LOGIN_TYPE, DefineLogin.LOGIN_TYPE_CLOUD);
        intent.putExtra(DefineLogin.EDITMODE, false);
        goCancel(null);
        if (getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
            startActivityForResult(intent, DefineLogin.AIFOTO_LOGIN_REQUEST_CODE);
        else
            startActivity(intent);

    }

    /**
     * Same as goCloud, but the form opens in host mode.
     */
    public void goHost(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ServerInfo.class);
        intent.putExtra(DefineLogin.LOGIN_TYPE, DefineLogin.LOGIN_TYPE_HOST);
        intent.putExtra(DefineLogin.EDITMODE, false);

        goCancel(null);
        if (getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
            startActivityForResult(intent, DefineLogin.AIFOTO_LOGIN_REQUEST_CODE);
        else
            startActivity(intent);
    }

    public void goAuto(View v) {

        // Each app type maps to the service type the scan screen looks for; APP_AIDATA and unknown
        // types leave it empty.
        String Sid = "";

        switch (mTypeApp) {
            case APP_AIMASTER:
                Sid = "_VELVEZA_ADM._tcp.local.";
                break;
            case APP_AIDOWNLOAD:
                Sid = "_VELVEZA_DC._tcp.local.";
                break;
            case APP_AIDATA:
                break;
            case APP_AIFOTO:
                Sid = "_VELVEZA_PG._tcp.local.";
                break;
            case APP_AIMUSIC:
                Sid = "_VELVEZA_SOUNDSGOOD._tcp.local.";
                break;
            case APP_AIVIDEO:
                Sid = "_velveza-looksgood_http._tcp.local.";
                break;
            case APP_AISECURE:
                Sid = "_VELVEZA_NVR._tcp.local.";
                break;
            default:
                break;
        }

        Intent intent = new Intent();
        intent.setClass(this, AutoScanMaterial.class);
        intent.putExtra("mScanType", Sid);

        // The scan screen is told to open the server form for whatever it finds.
        intent.putExtra("mTargetClass", ServerInfo.class);

        if (getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
            intent.putExtra("mInitialTargetClass", mInitialTargetClass);
        }
        goCancel(null);
        startActivity(intent);
    }


    public void goCancel(View v) {
        shadow.setVisibility(View.GONE);
        sdMenu.close();
    }

    /**
     * An empty stored host id means no auto sign-in is set up. During onCreate, onResume has not
     * yet run, so the list is normally empty and gets read here.
     */
    private void checkAutoSigin() {
        SharedPreferences pref = getSharedPreferences("AUTO_SIGNIN_PREF", MODE_PRIVATE);
        String hostId = pref.getString("hostId", "");

        if (!hostId.equalsIgnoreCase("")) {
            if (list.size() == 0) {//list didn't get any element
                list = loginTool.readTable();
            }
            for (int i = 0; i < list.size(); i++) {
                // An entry qualifies only when its MAC matches and its notify switch is "1". There
                // is no break, so each matching entry starts a login and lastServer ends as the
                // last match.
                if (list.get(i).getMacAddr().equalsIgnoreCase(hostId) && list.get(i).getNotifySwitch().equalsIgnoreCase("1")) {
                    lastServer = list.get(i);
                    // The login starts only when no passcode lock is set or the lock has already
                    // been passed.
                    if (!AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked() || PasscodeUnlockActivity.verified) {
                        String client = "";
                        // APP_AIMASTER and APP_AIDATA leave the client string empty.
                        switch (mTypeApp) {
                            case APP_AIMUSIC:
                                client = "SoundsGood";
                                break;
                            case APP_AIFOTO:
                                client = "photo-gallery";
                                break;
                            case APP_AIVIDEO:
                                client = "looksgood";
                                break;
                            case APP_AIDOWNLOAD:
                                client = "download-center";
                                break;
                            case APP_AIMASTER:
                                break;
                            case APP_AIDATA:
                                break;
                            case APP_AISECURE:
                                client = "nvr";
                                break;
                        }
                        ParamHolder.setServer(list.get(i));
                        loginTool.parallelLogin(this, list.get(i), targetClass, client, "0");
                    }
                }
            }

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that come back without data are ignored entirely.
        if (data != null) {
            // After an edit, the menu returns to normal mode and the list is reloaded from the
            // database.
            if (requestCode == DefineLogin.RESULT_CODE_EDIT_SERVER) {
                menu_edit.setVisible(true);
                menu_add.setVisible(true);
                menu_done.setVisible(false);
                menu_support.setVisible(true);
                getServerList();

                refreshList(false);
            }
            if (requestCode == DefineLogin.AIFOTO_LOGIN_REQUEST_CODE) {
                setResult(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, new Intent());
                finish();
            }
            if (requestCode == DefineLogin.AIMUSIC_LOGIN_REQUEST_CODE) {
                setResult(DefineLogin.AIMUSIC_LOGIN_REQUEST_CODE, new Intent());
                finish();
            }
            if (requestCode == 2010) {
                Server server = (Server) data.getSerializableExtra("server");

                if (getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
                    loginTool.parallelLogin(this, server, targetClass, "SoundsGood", "0");
                }

                // For the photo package, the stored password is decoded before login.
                if (getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
                    server.setPassword(loginTool.DECODE_PW(server.getPassword()));
                    loginTool.parallelLogin(this, server, targetClass, "photo-gallery", "720");
                }
            }
        }
    }

    /**
     * Starts the uninstaller service with a package name; onCreate calls it only for the download
     * app type when launched from the launcher.
     */
    private void checkOldVersion() {
        //create new Intent object which calls the Service Object
        Intent intent = new Intent(this, OldVersionUninstallerService.class);

        //set the package name to the intent and run
        intent.putExtra("package_name", "as.arc.downloadcenter");

        startService(intent);
    }

    private void checkDBVersion() {
        // For schema versions 1 to 3, every row is read into memory first, then the table is
        // dropped and recreated, and the rows are written back in the background. Reading after
        // the drop would lose the saved servers.
        if (ServerListDB.getVersion() == 1 || ServerListDB.getVersion() == 2 || ServerListDB.getVersion() == 3) {
            ArrayList<Server> serverList = loginTool.readAllServerTable();

            SQLiteDatabase databaseDrop = new ServerListDB(this).getWritableDatabase();
            ServerListDB.dropAndRecreateServerTable(databaseDrop);

            UpdateDatabaseAsyncTask updateDatabase = new UpdateDatabaseAsyncTask(serverList);
            updateDatabase.execute();
        }
    }

    private void saveEditedServer(ArrayList<Server> serverList) {
        for (int i = 0; i < serverList.size(); i++) {
            Server server = null;
            // Null entries are skipped. Each saved row gets the current time as its timestamp, so
            // all restored rows carry roughly the upgrade time.
            if (serverList.get(i) != null) {
                server = serverList.get(i);

                loginTool.saveServerListDB(
                        server.getShow(),
                        server.getAccount(),
                        server.getPassword(),
                        server.getLoginType().toString(),
                        server.getShow(),
                        server.getServerName(),
                        server.getDescri(),
                        server.getWanIp(),
                        server.getNotifySwitch(),
                        server.getMacArray(),
                        server.getIpArray(),
                        server.macAddr,
                        server.getCloudId(),
                        server.getDDNS(),
                        String.valueOf(System.currentTimeMillis()),
                        server.getPort(),
                        server.getForceSSL()
                );
            }
        }
    }

    /**
     * Rewrites the servers read before the table drop, then reloads the list.
     */
    private class UpdateDatabaseAsyncTask extends AsyncTask<Void, Void, Void> {

        ArrayList<Server> list;

        public UpdateDatabaseAsyncTask(ArrayList<Server> list) {
            this.list = list;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This runs on a background thread, using the list captured in the constructor.
            saveEditedServer(list);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so it can rebuild the adapter and show the
            // restored rows.
            getServerList();
        }
    }

}
