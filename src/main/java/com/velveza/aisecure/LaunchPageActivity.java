/*
 * Decides where the app goes after launch. While the GDPR screen is pending it is shown first, and
 * launch continues only after that screen clears the flag. A push intent carrying HOSTID goes
 * straight to the server list, marked for the event page when the id matches a saved server.
 * Otherwise, after a two-second delay, the activity tries to log in with host credentials from the
 * launch extras. If any step throws, it falls back to the server list.
 */
package com.velveza.aisecure;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import as.arc.tools.des3.Des3;

import com.velveza.library.login.BundleKey;
import com.velveza.library.login.Define;
import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.ui.GdprActivity;
import com.velveza.ui.TypeApp;
import com.velveza.ui.login.ServerList;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class LaunchPageActivity extends AppCompatActivity {

    BundleObject mBundleObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_page);

        // 9633 is only the request code matched in onActivityResult. The GDPR flag defaults to
        // true, so a first launch always shows GDPR.
        if( shouldShowGdpr() ) {
            startActivityForResult(new Intent( this, GdprActivity.class ), 9633);
        }
        else {
            Bundle bundle = getIntent().getExtras();
            if( bundle != null ) {
                if (bundle.containsKey("HOSTID")) {
                    String hostid = bundle.getString("HOSTID");
                    String fcmAccount = bundle.getString("FCM_ACCOUNT");
                    ArrayList<Server> servers = new LoginTool(this).readTable();
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(this, ServerList.class);
                    loginIntent.putExtra("type_app", TypeApp.APP_AISECURE);
                    loginIntent.putExtra("class", NaviDrawerActivity.class.getName());
                    loginIntent.putExtra("from_launcher", true);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // By default the list opens as if from the launcher. For the first saved
                    // server whose MAC equals HOSTID ignoring case, the event-page preference is
                    // committed and the intent switches to a push login for that host.
                    if (servers.size() != 0) {
                        for (int i = 0; i < servers.size(); i++) {
                            if (hostid.equalsIgnoreCase(servers.get(i).getMacAddr())) {
                                SharedPreferences.Editor editor = getSharedPreferences("AI_MUSICS_PREF", MODE_PRIVATE).edit();
                                editor.putBoolean(Define.TO_EVENT_PAGE, true);
                                editor.commit();

                                loginIntent.putExtra("mac", hostid);
                                loginIntent.putExtra("gcm", true);
                                loginIntent.putExtra("fcm_account", fcmAccount);
                                loginIntent.putExtra("from_launcher", false);
                                break;
                            }
                        }
                    }
                    startActivity(loginIntent);
                    finish();
                    // Returning here skips BundleObject and the delayed auto sign-in for push
                    // launches.
                    return;
                }
                mBundleObject = new BundleObject(bundle);
                launchApp();
            }
            else {
                // With no extras, the first read in autoSignIn throws, and its catch sends the
                // user to the server list.
                launchApp();
            }
        }
    }

    public boolean shouldShowGdpr() {
        SharedPreferences sharedPreferences = getSharedPreferences("GDPR", MODE_PRIVATE);
        return sharedPreferences.getBoolean("ShouldShow", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Launch continues only if GDPR cleared its flag; otherwise the activity stays on the
        // launch layout.
        if (requestCode == 9633 && shouldShowGdpr() == false) {
            launchApp();
        }
    }

    private void launchApp() {
        int delayTime = 2000;

        goLoginPageAfterTime(mBundleObject, delayTime);
    }


    /**
     * desc : Try to sign in automatically after the given delay.
     */
    private void goLoginPageAfterTime( final BundleObject bundleObject, int time)
    {
        // The Handler binds to the looper of the thread running onCreate, so autoSignIn runs on
        // the UI thread after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                autoSignIn();
            }
        }, time);
    }


    private void autoSignIn() {
        try {
            Bundle bundle = getIntent().getExtras();
            String Apk_Host       = bundle.getString("Apk_Host");
            String Apk_Account    = bundle.getString("Apk_Account");
            String Apk_Password   = bundle.getString("Apk_Password");
            String Apk_Port       = bundle.getString("Apk_Port");
            String Apk_SSL        = bundle.getString("Apk_SSL");
            String Apk_CloudId    = bundle.getString("Apk_CloudId");
            String Apk_Is_CloudId = bundle.getString("Apk_Is_CloudId");

            // Host, account and password are required. Throwing here jumps to the catch, which
            // opens the server list.
            if( Apk_Host == null || Apk_Account == null || Apk_Password == null ) throw new Exception();

            // Account, password, port and SSL are always decoded, while the cloud id is decoded
            // only when non-empty. A decode error, or a null port, SSL or cloud id, also lands in
            // the catch.
            Des3.createSecretKey();
            Apk_Account    = Des3.decode(Apk_Account);
            Apk_Password   = Des3.decode(Apk_Password);
            Apk_Port = Des3.decode(Apk_Port);
            Apk_SSL = Des3.decode(Apk_SSL);
            if(!Apk_CloudId.equalsIgnoreCase(""))
                Apk_CloudId    = Des3.decode(Apk_CloudId);

            String[] ip_arr= new String[0];
            Server new_server = new Server();
            new_server.setAccount(Apk_Account);
            new_server.setPassword(Apk_Password);
            new_server.setName(Apk_Host);
            new_server.setDescri("");
            new_server.setServerName("");
            new_server.setCloudId(Apk_CloudId);

            // Strip the port from the host
            if (Apk_Host.contains(":"))
                Apk_Host = Apk_Host.substring(0, Apk_Host.indexOf(":"));

            if (checkCloudId(Apk_Host) || Apk_Is_CloudId.equalsIgnoreCase("true")) {
                new_server.setLoginType(BundleKey.loginType.CLOUD.name());
                new_server.setName(Apk_CloudId);
                new_server.setShow(Apk_CloudId);
            } else {
                new_server.setLoginType(BundleKey.loginType.HOST.name());
            }

            new_server.setShow(Apk_Host);
            new_server.setIpArray(ip_arr);
            new_server.setNotifySwitch(String.valueOf(0));
            new_server.setPort(Apk_Port);
            new_server.setForceSSL(Apk_SSL);

            LoginTool loginTool = new LoginTool(this);

            loginTool.parallelLogin(this, new_server, NaviDrawerActivity.class, "nvr", "0");
        } catch (Exception e) {
            Intent loginIntent = new Intent();
            loginIntent.setClass(this, ServerList.class);
            loginIntent.putExtra("from_launcher", true);
            loginIntent.putExtra( "type_app", TypeApp.APP_AISECURE );
            loginIntent.putExtra( "class", NaviDrawerActivity.class.getName() );
            startActivity(loginIntent);
            finish();
        }
    }

    public boolean checkCloudId(String cloudID) {
        if (cloudID.contains(":"))
            cloudID = cloudID.substring(0, cloudID.lastIndexOf(":"));

        // Accepts two or more word characters, with hyphens allowed only inside, after first
        // dropping any text from the last colon on. For example, "my-nvr" matches, "a" and "-box"
        // do not, and any dot fails.
        Pattern p = Pattern.compile("^[\\w]{1,}[\\w\\-]*[\\w]$", Pattern.CASE_INSENSITIVE);
        return p.matcher(cloudID).matches();
    }
}
