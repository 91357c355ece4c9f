/*
 * Runs the screen where the user enters or edits a server's login details: host or cloud id,
 * account, password, description, port, and the SSL and notify toggles. onCreate looks up the
 * views, sets a port hint from the package name, then reads the launch extras to pick one of three
 * modes: prefilled from an auto-scan result, editing the shared ParamHolder.selServer, or a blank
 * new entry. Signing in builds or updates a Server, stores it in ParamHolder.selServer and hands
 * it to LoginTool. In edit mode, leaving the screen writes the edits back to selServer, to the
 * static LoginTool config fields and to the saved server list. A broadcast receiver, registered
 * from onCreate until onDestroy, lets another component close the screen with a result code.
 */
package com.velveza.ui.login;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.velveza.library.login.BundleKey;
import com.velveza.library.login.Define;
import com.velveza.library.login.ItemNasConfig;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.library_velveza_ui.R;
import com.velveza.ui.utilities.UITool;

import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;

public class ServerInfo extends AppCompatActivity {
    EditText etHost;
    EditText etAccount;
    EditText etPassword;
    EditText etDescri;
    EditText etPort;
    ToggleButton toggle_ssl;
    ToggleButton toggle_auto;
    LinearLayout llServerName;
    TextView textServerName;
    ActionBar actionBar;
    /**
     * Destination class passed to every login call; copied from ParamHolder.mTargetClass in init.
     */
    Class targetClass;
    LoginTool loginTool;
    AlertMessageController alertController;
    /**
     * Set from the EDITMODE extra, and forced false for auto-scan launches; it decides the sign-in
     * path, the visibility of the sign-in menu item and what back does.
     */
    boolean isEditMode = false;
    String loginType;
    ProgressDialog loading;
    /**
     * True only when launched with loginType AUTO; it makes the SSL toggle swap the port text
     * between the scanned HTTP and HTTPS ports.
     */
    boolean fromAutoScan = false;
    BroadcastReceiver mAiFotoReceiver;

    /**
     * Scan results kept as strings from the launch extras: the two "Yes"/other flags and the two
     * ports, plus mAdvisePort, the port the scan suggested.
     */
    String enableHttp;
    String enableHttps;
    String portHttp;
    String portHttps;
    String mAdvisePort;

    MenuItem mSignin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // Devices at or below the size threshold are locked to portrait; larger ones may rotate.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_server_info);
        // Resizing keeps the lower form fields reachable above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setToolBar();
        setReceiver();
        // Views must be looked up before checkDefaultPort and checkAutoScan, which write into
        // them; checkAutoScan also sets fromAutoScan, which the next check reads.
        findViews();
        checkDefaultPort();
        checkAutoScan();
        if (fromAutoScan) {
            setupAutoScanResults();
        }
    }

    private void init() {
        loginTool = new LoginTool(this);
        alertController = new AlertMessageController(this);
        targetClass = ParamHolder.mTargetClass;
    }

    private void setToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        setSupportActionBar(toolbar);
        // Menu clicks reach onMenuItemClick here, and onOptionsItemSelected also handles them
        // through the support action bar, so both handlers keep the same rules.
        toolbar.setOnMenuItemClickListener(onMenuItemClick);

        // The up arrow goes through onBackPressed, so edit mode saves instead of simply closing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void findViews() {
        llServerName = (LinearLayout) findViewById(R.id.llServerName);
        textServerName = (TextView) findViewById(R.id.textServerName);

        etHost = (EditText) findViewById(R.id.etHost);
        etAccount = (EditText) findViewById(R.id.etAccount);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etDescri = (EditText) findViewById(R.id.etDescri);
        etPort = (EditText) findViewById(R.id.etPort);
        toggle_ssl = (ToggleButton) findViewById(R.id.toggle_ssl);
        // The listener is attached before any setChecked call, here or in the mode setup, so a
        // state change also updates the port hint. etPort is already looked up, so the listener
        // can use it.
        toggle_ssl.setOnCheckedChangeListener(onCheckedChangeListener);
        toggle_ssl.setChecked(false);
        toggle_auto = (ToggleButton) findViewById(R.id.toggle_auto);

    }

    private void setReceiver() {
        // The filter matches a single broadcast action; the receiver then branches on a separate
        // "action" extra. Both branches store the sent Server through ParamHolder.setAiFotoServer
        // and finish with their own result code.
        IntentFilter filter = new IntentFilter("aifoto_login");
        mAiFotoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                if (action.equalsIgnoreCase("aifoto_login")) {
                    ParamHolder.setAiFotoServer((Server) intent.getSerializableExtra("server"));
                    ServerInfo.this.setResult(DefineLogin.AIFOTO_LOGIN_REQUEST_CODE, new Intent());
                    ServerInfo.this.finish();
                }
                if (action.equalsIgnoreCase("aimusic_login")) {
                    ParamHolder.setAiFotoServer((Server) intent.getSerializableExtra("server"));
                    ServerInfo.this.setResult(DefineLogin.AIMUSIC_LOGIN_REQUEST_CODE, new Intent());
                    ServerInfo.this.finish();
                }
            }
        };
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mAiFotoReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // caught and onDestroy still reaches super.
            unregisterReceiver(mAiFotoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void checkAutoScan() {
        // An AUTO loginType means a scan result: the host form is used, and edit mode stays off.
        // Any other launch takes the type and the edit flag from the extras.
        if (getIntent().getExtras().getString("loginType") != null && getIntent().getExtras().getString("loginType").equalsIgnoreCase(BundleKey.loginType.AUTO.name()) == true) {
            loginType = DefineLogin.LOGIN_TYPE_HOST;
            isEditMode = false;
            fromAutoScan = true;
        } else {
            loginType = getIntent().getExtras().getString(DefineLogin.LOGIN_TYPE);
            isEditMode = getIntent().getExtras().getBoolean(DefineLogin.EDITMODE);
            fromAutoScan = false;
            if (isEditMode) {
                // The stored password is encoded, so it is decoded before being shown in the
                // field.
                String strDecode = loginTool.DECODE_PW(ParamHolder.selServer.getPassword());
                etHost.setText(ParamHolder.selServer.getShow());
                etAccount.setText(ParamHolder.selServer.getAccount());
                etPassword.setText(strDecode);
                etDescri.setText(ParamHolder.selServer.getDescri());
                etPort.setText(ParamHolder.selServer.getPort());
                toggle_ssl.setChecked(Boolean.parseBoolean(ParamHolder.selServer.getForceSSL()));
                // The notify switch is stored as "1" or "0"; only "1" checks the toggle.
                toggle_auto.setChecked(ParamHolder.selServer.getNotifySwitch().equalsIgnoreCase("1"));
                // The host is fixed while editing, and the account can be changed only when the
                // stored account is empty. Focus goes to the first field that still needs input.
                etHost.setEnabled(false);
                etAccount.setEnabled(ParamHolder.selServer.getAccount().equalsIgnoreCase(""));
                if (etAccount.isEnabled()) etAccount.requestFocus();
                else etPassword.requestFocus();
            }
        }
        // Any type other than host falls back to the cloud id hint.
        if (!isEditMode) {
            if (loginType.equalsIgnoreCase(DefineLogin.LOGIN_TYPE_HOST)) {
                etHost.setHint(getString(R.string.HINT_HOST));
            } else {
                etHost.setHint(getString(R.string.HINT_CLOUDID));
            }
        }

    }

    private void setupAutoScanResults() {
        Bundle DeviceDetails = getIntent().getExtras();
        String ServerIP = DeviceDetails.getString("ip");
        String httpenabled = DeviceDetails.getString("httpenabled");
        String httpsenabled = DeviceDetails.getString("httpsenabled");
        String httpport = DeviceDetails.getString("httpport");
        String httpsport = DeviceDetails.getString("httpsport");

        this.enableHttp = httpenabled;
        this.enableHttps = httpsenabled;
        this.portHttp = httpport;
        this.portHttps = httpsport;
        this.mAdvisePort = DeviceDetails.getString("port");

        etHost.setText(ServerIP);
        etPort.setText(mAdvisePort);
        // SSL starts on whenever the advised port differs from the scanned HTTP port. For example,
        // advised "8001" with HTTP "8000" turns it on. Because fromAutoScan is already true, that
        // change makes the listener replace the port text with portHttps.
        if (mAdvisePort.equalsIgnoreCase(portHttp)) {
            toggle_ssl.setChecked(false);
        } else {
            toggle_ssl.setChecked(true);
        }
        // Unless both protocols are reported as "Yes", the toggle is locked at its current state
        // and drawn half transparent.
        if (!httpsenabled.equalsIgnoreCase("Yes") || !httpenabled.equalsIgnoreCase("Yes")) {
            toggle_ssl.setEnabled(false);
            toggle_ssl.setAlpha((float) 0.5);
        }

        toggle_auto.setChecked(false);

        etAccount.requestFocus();
    }

    // Photo apps default to the standard web ports, the others to the ADM ports
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final boolean iPhoto = getPackageName().equalsIgnoreCase("aiphoto.init") || getPackageName().equalsIgnoreCase("com.velveza.aifoto");
            // With an empty port field, only the hint follows the toggle. With text present, the
            // hint still changes, and in auto-scan mode the text is also replaced by the matching
            // scanned port.
            if (etPort.getText().toString().equalsIgnoreCase("")) {
                if (isChecked) {
                    etPort.setHint(iPhoto ? "443" : "8001");
                } else {
                    etPort.setHint(iPhoto ? "80" : "8000");
                }
            } else {
                if (isChecked) {
                    etPort.setHint(iPhoto ? "443" : "8001");
                    if (fromAutoScan) {
                        etPort.setText(portHttps);
                    }
                } else {
                    etPort.setHint(iPhoto ? "80" : "8000");
                    if (fromAutoScan) {
                        etPort.setText(portHttp);
                    }
                }
            }
        }
    };

    public void disableIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token of any view in the window serves here; it hides the keyboard for the whole
        // window.
        imm.hideSoftInputFromWindow(etPort.getWindowToken(), 0);
    }

    public void goSignIn(View view) {
        // Any earlier session is logged out before a new login. One package ends it through
        // User.sid; the others use the cookie stored under the lowercased IP URL.
        if (loginTool != null) {
            if (getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
                if (User.sid != null) loginTool.doLogout(this, User.sid);
            } else {
                if (LoginTool.mCookieMap != null && WebServer.getIpUrl() != null) {
                    Cookie cookie = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
                    loginTool.doLogout(this, cookie);
                }
            }
        }
        // The app name sent with the login comes from the package name; see getRelativeADMAppName.
        final String choice_app = getRelativeADMAppName();
        disableIME();


        // Edit mode only updates the account and password on the existing selServer, then starts
        // parallelLogin; the new-server path below is skipped.
        if (isEditMode) {
            if (etAccount.getText().toString().length() <= 0) {
                alertController.showInfo(getString(R.string.ACCOUNT_EMPTY));
            } else if (etPassword.getText().toString().length() <= 0) {
                alertController.showInfo(getString(R.string.PWD_EMPTY));
            } else {
                ParamHolder.selServer.setAccount(etAccount.getText().toString());
                ParamHolder.selServer.setPassword(etPassword.getText().toString());
                loginTool.parallelLogin(ServerInfo.this, ParamHolder.selServer, targetClass, choice_app, "720");
            }
            return;
        }

        if (etHost.getText().toString().length() > 0) {
            String ip = etHost.getText().toString().trim();
            if (etHost.getText().toString().contains(":") == true) {
                ip = etHost.getText().toString().substring(0, etHost.getText().toString().lastIndexOf(":"));
                String port = etHost.getText().toString().substring(etHost.getText().toString().lastIndexOf(":") + 1);
                etPort.setText(port);
            }
            if (etAccount.getText().toString().length() > 0) {
                String pwd = etPassword.getText().toString();
                // The password is encoded before the emptiness check, which reads the raw field
                // instead.
                pwd = loginTool.ENCODE_PW(pwd);
                if (etPassword.getText().toString().length() > 0) {
                    String forceSSL = toggle_ssl.isChecked() ? "true" : "false";

                    // A cloud id that fails checkCloudId stops here with no message and no login.
                    // The host branch and the fallback branch build the same HOSTIP server.
                    if (loginType.equalsIgnoreCase(DefineLogin.LOGIN_TYPE_CLOUD)) {
                        if (checkCloudId(etHost.getText().toString()) == false) {
                        } else {
                            String[] IpArray = new String[0];
                            Server server = new Server();
                            server.setAccount(etAccount.getText().toString().trim());
                            server.setPassword(pwd);
                            server.setName(ip);
                            server.setCloudId(ip);
                            server.setDescri(etDescri.getText().toString().trim());
                            // A blank port falls back to the hint, which checkDefaultPort or the
                            // SSL listener set.
                            server.setPort(etPort.getText().toString().trim().equalsIgnoreCase("") ? etPort.getHint().toString() : etPort.getText().toString());
                            server.setForceSSL(forceSSL);
                            server.setServerName("");
                            server.setLoginType(Server.LOGINTYPE.CLOUD);
                            server.setShow(etHost.getText().toString());
                            server.setIpArray(IpArray);
                            server.setNotifySwitch(toggle_auto.isChecked() ? "1" : "0");
                            // The server is published in ParamHolder before the login starts, so
                            // other screens can read it.
                            ParamHolder.selServer = server;
                            if (!(loginTool == null)) {
                                loginTool.runLoginTask(ServerInfo.this, Define.loginAct.GENERAL, loading, server, true, targetClass, choice_app, "0");
                            }
                        }

                    } else if (loginType.equalsIgnoreCase(DefineLogin.LOGIN_TYPE_HOST)) {
                        String[] IpArray = new String[0];
                        Server server = new Server();
                        server.setAccount(etAccount.getText().toString().trim());
                        server.setPassword(pwd);
                        server.setName(ip);
                        server.setDescri(etDescri.getText().toString().trim());
                        server.setPort(etPort.getText().toString().trim().equalsIgnoreCase("") ? etPort.getHint().toString() : etPort.getText().toString());
                        server.setForceSSL(forceSSL);
                        server.setServerName("");
                        server.setLoginType(Server.LOGINTYPE.HOSTIP);
                        server.setShow(etHost.getText().toString());
                        server.setIpArray(IpArray);
                        server.setNotifySwitch(toggle_auto.isChecked() ? "1" : "0");
                        ParamHolder.selServer = server;
                        if (!(loginTool == null)) {
                            loginTool.runLoginTask(ServerInfo.this, Define.loginAct.GENERAL, loading, server, true, targetClass, choice_app, "0");
                        }
                    } else {
                        String[] IpArray = new String[0];
                        Server server = new Server();
                        server.setAccount(etAccount.getText().toString().trim());
                        server.setPassword(pwd);
                        server.setName(ip);
                        server.setDescri(etDescri.getText().toString().trim());
                        server.setPort(etPort.getText().toString().trim().equalsIgnoreCase("") ? etPort.getHint().toString() : etPort.getText().toString());
                        server.setForceSSL(forceSSL);
                        server.setServerName("");
                        server.setLoginType(Server.LOGINTYPE.HOSTIP);
                        server.setShow(etHost.getText().toString());
                        server.setIpArray(IpArray);
                        server.setNotifySwitch(toggle_auto.isChecked() ? "1" : "0");
                        ParamHolder.selServer = server;
                        if (!(loginTool == null)) {
                            loginTool.runLoginTask(ServerInfo.this, Define.loginAct.GENERAL, loading, server, true, targetClass, choice_app, "0");
                        }
                    }
                } else {
                    alertController.showInfo(getString(R.string.PWD_EMPTY));
                }
            } else {
                alertController.showInfo(getString(R.string.ACCOUNT_EMPTY));
            }
        } else {
            // With an empty host field, the message depends on the login type; anything but cloud
            // gets the host/IP message.
            if (loginType.equalsIgnoreCase(DefineLogin.LOGIN_TYPE_CLOUD)) {
                alertController.showInfo(getString(R.string.CLOUDID_EMPTY));
            } else if (loginType.equalsIgnoreCase(DefineLogin.LOGIN_TYPE_HOST)) {
                alertController.showInfo(getString(R.string.HOSTIP_EMPTY));
            } else {
                alertController.showInfo(getString(R.string.HOSTIP_EMPTY));
            }
        }
    }

    /**
     * Only runs its body when selServer is set. It copies the form into selServer, clears the
     * passport, mirrors selServer's device metadata into the static LoginTool config fields and an
     * ItemNasConfig, and saves the row. It finishes in every case, but sets the edit result code
     * only after a save.
     */
    private void saveEditedServer() {
        if (ParamHolder.selServer != null) {
            ParamHolder.selServer.setAccount(etAccount.getText().toString());
            ParamHolder.selServer.setPassword(etPassword.getText().toString());
            ParamHolder.selServer.setDescri(etDescri.getText().toString());
            ParamHolder.selServer.setPort(etPort.getText().toString());
            ParamHolder.selServer.setForceSSL(toggle_ssl.isChecked() ? "true" : "false");
            ParamHolder.selServer.setNotifySwitch(toggle_auto.isChecked() ? "1" : "0");
            ParamHolder.selServer.setPassport("");
            LoginTool.config_account = ParamHolder.selServer.getAccount();
            LoginTool.config_hostid = ParamHolder.selServer.getMac();
            LoginTool.config_isadministrators = ParamHolder.selServer.getIsadministrators();
            LoginTool.config_isAdminGroup = ParamHolder.selServer.getIsAdminGroup();
            LoginTool.config_osbit = ParamHolder.selServer.getOsbit();
            LoginTool.config_chassis = ParamHolder.selServer.getChassis();
            LoginTool.config_haslcm = ParamHolder.selServer.getHaslcm();
            LoginTool.config_hasotbakup = ParamHolder.selServer.getHasotbakup();
            LoginTool.config_model = ParamHolder.selServer.getModel();
            LoginTool.config_serial = ParamHolder.selServer.getSerial();
            LoginTool.config_platform = ParamHolder.selServer.getPlatform();
            LoginTool.config_lanport = ParamHolder.selServer.getLanport();
            LoginTool.config_sataport = ParamHolder.selServer.getSataport();
            LoginTool.config_satabay = ParamHolder.selServer.getSatabay();
            LoginTool.config_isfromlocal = ParamHolder.selServer.getIsfromlocal();
            LoginTool.config_islocal = ParamHolder.selServer.getIslocal();
            LoginTool.config_canhotplug = ParamHolder.selServer.getCanhotplug();
            LoginTool.config_cansuspend = ParamHolder.selServer.getCansuspend();
            LoginTool.config_haslaststate = ParamHolder.selServer.getHaslaststate();
            LoginTool.config_hasmyarchive = ParamHolder.selServer.getHasmyarchive();
            LoginTool.config_wow = ParamHolder.selServer.getWowEnable();
            LoginTool.config_version = ParamHolder.selServer.getVersion();

            ItemNasConfig config = new ItemNasConfig();
            config.setConfig_account(LoginTool.config_account);
            config.setConfig_hostid(LoginTool.config_hostid);
            config.setConfig_isadministrators(LoginTool.config_isadministrators);
            config.setConfig_isAdminGroup(LoginTool.config_isAdminGroup);
            config.setConfig_osbit(LoginTool.config_osbit);
            config.setConfig_chassis(LoginTool.config_chassis);
            config.setConfig_haslcm(LoginTool.config_haslcm);
            config.setConfig_hasotbakup(LoginTool.config_hasotbakup);
            config.setConfig_model(LoginTool.config_model);
            config.setConfig_serial(LoginTool.config_serial);
            config.setConfig_platform(LoginTool.config_platform);
            config.setConfig_lanport(LoginTool.config_lanport);
            config.setConfig_sataport(LoginTool.config_sataport);
            config.setConfig_satabay(LoginTool.config_satabay);
            config.setConfig_isfromlocal(LoginTool.config_isfromlocal);
            config.setConfig_islocal(LoginTool.config_islocal);
            config.setConfig_canhotplug(LoginTool.config_canhotplug);
            config.setConfig_cansuspend(LoginTool.config_cansuspend);
            config.setConfig_haslaststate(LoginTool.config_haslaststate);
            config.setConfig_hasmyarchive(LoginTool.config_hasmyarchive);
            config.setConfig_version(LoginTool.config_version);
            config.setConfig_wow(LoginTool.config_wow);
            config.setConfig_port_http(ParamHolder.selServer.getPortHttp());
            config.setConfig_port_https(ParamHolder.selServer.getPortHttps());


            // The display text is passed both first and fifth, and the current time in
            // milliseconds, as a string, is the saved timestamp.
            loginTool.saveServerListDB(
                    ParamHolder.selServer.getShow(),
                    etAccount.getText().toString(),
                    etPassword.getText().toString(),
                    ParamHolder.selServer.getLoginType().toString(),
                    ParamHolder.selServer.getShow(),
                    ParamHolder.selServer.getServerName(),
                    etDescri.getText().toString(),
                    ParamHolder.selServer.getWanIp(),
                    ParamHolder.selServer.getNotifySwitch(),
                    ParamHolder.selServer.getMacArray(),
                    ParamHolder.selServer.getIpArray(),
                    ParamHolder.selServer.macAddr,
                    ParamHolder.selServer.getCloudId(),
                    ParamHolder.selServer.getDDNS(),
                    String.valueOf(System.currentTimeMillis()),
                    ParamHolder.selServer.getPort(),
                    ParamHolder.selServer.getForceSSL(),
                    config,
                    ParamHolder.selServer.getPassport());
            setResult(DefineLogin.RESULT_CODE_EDIT_SERVER, new Intent());
        }

        finish();
    }

    /**
     * Strips any trailing ":port", then requires at least two characters made of letters, digits,
     * underscores or hyphens, with no hyphen at either end. "my-nas:8001" passes as "my-nas"; "a",
     * "-nas" and "nas.local" fail.
     */
    public boolean checkCloudId(String cloudid) {
        if (cloudid.contains(":")) {
            cloudid = cloudid.subSequence(0, cloudid.lastIndexOf(":")).toString();
        }
        Pattern pattern = Pattern.compile("^[\\w]{1,}[\\w\\-]*[\\w]$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(cloudid).matches();
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // Edit mode saves on the home action only when the server already has an account;
                // otherwise the screen just closes.
                if (isEditMode && !ParamHolder.selServer.getAccount().equalsIgnoreCase("")) saveEditedServer();
                else finish();
            } else if (item.getItemId() == R.id.menu_signin) goSignIn(null);

            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_signin, menu);
        mSignin = menu.findItem(R.id.menu_signin);

        // Sign-in is offered for new entries, and for edited servers whose stored account is
        // empty, which are the ones where the account field is editable.
        if (isEditMode) {
            mSignin.setVisible(false);
            if (ParamHolder.selServer.getAccount().equalsIgnoreCase("")) {
                mSignin.setVisible(true);
            }
        } else {
            mSignin.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isEditMode && !ParamHolder.selServer.getAccount().equalsIgnoreCase("")) saveEditedServer();
            else finish();
        } else if (item.getItemId() == R.id.menu_signin) goSignIn(null);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back saves in edit mode unless the launch carried the NEW_ACCOUNT extra; the home action
        // instead checks whether the stored account is empty.
        if (isEditMode && !getIntent().getExtras().containsKey(DefineLogin.NEW_ACCOUNT)) saveEditedServer();
        else finish();
    }

    /**
     * Sets the port hint by package name; packages not listed keep the hint from the layout.
     */
    private void checkDefaultPort() {
        String packageName = getPackageName();
        if (packageName.equalsIgnoreCase("as.arc.aicontrol")) {
            etPort.setHint("8000");
        } else if (packageName.equalsIgnoreCase("aiphoto.init") || packageName.equalsIgnoreCase("com.velveza.aifoto")) {
            etPort.setHint("80");
        } else if (packageName.equalsIgnoreCase("aimusics.main") || packageName.equalsIgnoreCase("com.velveza.aimusics")) {
            etPort.setHint("8000");
        } else if (packageName.equalsIgnoreCase("com.velveza.aidownload") ||
                packageName.equalsIgnoreCase("as.arc.downloadcenter") ||
                packageName.equalsIgnoreCase("as.arc.downloadcenter.tab")) {
            etPort.setHint("8000");
        }
    }

    /**
     * Maps the package name to the app name sent with the login; packages that are not listed, and
     * the first two checks, give an empty string.
     */
    private String getRelativeADMAppName() {
        String appname = "";
        if (getPackageName().equalsIgnoreCase("as.arc.aicontrol")) {
            appname = "";
        } else if (getPackageName().equalsIgnoreCase("com.velveza.aidata.phone")) {
            appname = "";
        } else if (getPackageName().equalsIgnoreCase("as.arc.downloadcenter") || getPackageName().equalsIgnoreCase("as.arc.downloadcenter.tab") || getPackageName().equalsIgnoreCase("com.velveza.aidownload")) {
            appname = "download-center";
        } else if (getPackageName().equalsIgnoreCase("aimusics.main") || getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
            appname = "SoundsGood";
        } else if (getPackageName().equalsIgnoreCase("aiphoto.init") || getPackageName().equalsIgnoreCase("com.velveza.aifoto")) {
            appname = "photo-gallery";
        } else if (getPackageName().equalsIgnoreCase("com.velveza.aisecure")) {
            appname = "nvr";
        } else if (getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
            appname = "looksgood";
        }
        return appname;
    }
}
