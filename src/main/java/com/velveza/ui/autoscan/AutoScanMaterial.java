/*
 * Finds servers on the local Wi-Fi with multicast DNS through JmDNS, lists them, and on a tap
 * resolves the chosen one and opens the target activity with its address, port and TXT properties
 * in the extras. startScan() shows a progress dialog and posts scan, which starts setUp() on a
 * worker thread and schedules notifyUser() 3 s later; that first notifyUser() calls
 * checkInitial(), which runs setUp() a second time and schedules a second notifyUser(), and only
 * that second call builds the list. Listener callbacks arrive on JmDNS threads, and serviceAdded
 * hands each name to the UI thread to go into scanList. Behaviour branches on the package name:
 * as.arc.aicontrol splits servers into initialized and not yet initialized, and as.arc.aivideos
 * routes a tap through a second, ADM service type before launching. clearJmdnsRun closes the JmDNS
 * instances and releases the multicast lock when the scan is cancelled, a server is opened or the
 * activity is destroyed.
 */
package com.velveza.ui.autoscan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velveza.autoscan.BonjourItem;
import com.velveza.autoscan.BonjourItemAdapter;
import com.velveza.library.login.BundleKey;
import com.velveza.library_velveza_ui.R;
import com.hb.views.PinnedSectionListView;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class AutoScanMaterial extends AppCompatActivity {
    private ProgressDialog loading;
    private PinnedSectionListView itemListView;

    /**
     * popwindow
     */
    private PopupWindow scan_size_window;

    /**
     * llShowInfo and tvServerCount form the found-servers hint that showPopupHint() shows for 2 s.
     */
    private LinearLayout llShowInfo;
    private TextView tvServerCount;

    /**
     * extras
     **/
    private String mScanType;
    /**
     * Activity class launched for a resolved server; it arrives in the extras as a Serializable
     * Class and is read by init().
     */
    private Class mTargetClass;
    /**
     * Launched instead of mTargetClass when the tapped as.arc.aicontrol server came from the INIT
     * type; it is read from the extras only for that package, so it stays null elsewhere.
     */
    private Class mInitialTargetClass;

    /**
     * log tag.
     **/
    private static final String TAG = "AutoScan";

    /**
     * From bonjour server type
     **/
    private final String SERVICE_TYPE_ADM = "_VELVEZA_ADM._tcp.local.";

    /**
     * Held while JmDNS listens, since the Wi-Fi stack filters out multicast packets unless an app
     * holds a multicast lock; acquired in setUp() and released in setUp() or clearJmdnsRun.
     */
    WifiManager.MulticastLock lock;
    /**
     * Created with the activity on the main thread, so every runnable posted to it, notifyUser()
     * included, runs on the UI thread; onDestroy() and the cancel button empty it to stop pending
     * steps.
     */
    Handler handler = new Handler();
    /**
     * jmdns listens for mScanType, plus the ADM type for as.arc.aivideos; jmdns_initial is created
     * only for as.arc.aicontrol and listens for the INIT type.
     */
    private JmDNS jmdns = null;
    private JmDNS jmdns_initial = null;

    /**
     * save adm event list
     */
    private Set<ServiceEvent> mAdmEventList = new HashSet<ServiceEvent>();
    BonjourItemAdapter adapter;

    /**
     * Set when a row is tapped; until then the resolutions the scan itself triggers are ignored.
     * Only mAdmServiceListener clears it again.
     */
    private boolean goResolvedService = false;
    /**
     * False until the first notifyUser() call; that call runs checkInitial() instead of showing
     * the list, and checkInitial() sets this so the next call shows it.
     */
    private boolean check_uninitial = false;
    /**
     * Picks which JmDNS setUp() creates for as.arc.aicontrol: false means jmdns_initial on the
     * INIT type, true means jmdns on mScanType.
     */
    private boolean checkInitialed = false;
    /**
     * Set on each tap in the as.arc.aicontrol list: true when the row came from the INIT type, so
     * service_listener opens mInitialTargetClass.
     */
    private boolean goInitial = false;
    boolean showList = true;
    /**
     * Rows collected by serviceAdded on the UI thread, deduplicated by name ignoring case; for
     * packages other than as.arc.aicontrol its first row is a section header.
     */
    ArrayList<BonjourItem> scanList = new ArrayList<>();
    /**
     * Name of the tapped row; serviceResolved matches incoming names with contains(), so a
     * resolved name only has to include it.
     */
    private String service_name;

    /**
     * The home item closes the activity through goBack(); any other id is consumed with no action,
     * since true is returned either way.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case android.R.id.home:
                    goBack(null);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_refresh, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        // Only as.arc.aivideos gets the refresh icon tinted white; other packages keep the icon's
        // own colour.
        if (getPackageName()
                .equalsIgnoreCase("as.arc.aivideos")) {
            menuItem.getIcon().setTint(Color.WHITE);
        }
        menuItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        goRefresh(null);
                        // Returning false leaves the click unconsumed, so normal menu dispatch
                        // still sees it after the restart is started.
                        return false;
                    }
                });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autoscan);
        // init() must read the extras before startScan() relies on mScanType, and findViews() must
        // run before notifyUser() touches itemListView and the hint views.
        init();
        findViews();
        setToolBar();
        /** start scan server **/
        startScan();
    }

    private void setToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(onMenuItemClick);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Shows the up arrow; its clicks reach the navigation listener set above, which finishes
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void init() {
        scanList = new ArrayList<>();
        // getExtras() must be non-null: the launching intent has to carry mScanType and
        // mTargetClass. mScanType is the mDNS service type string handed to JmDNS.
        mScanType = this.getIntent().getExtras().getString("mScanType");
        mTargetClass = (Class) this.getIntent().getExtras().getSerializable("mTargetClass");
        // mInitialTargetClass is read only for as.arc.aicontrol, and goRefresh() passes it on only
        // for that package.
        if (getPackageName()
                .equalsIgnoreCase("as.arc.aicontrol")) {
            mInitialTargetClass =
                    (Class) this.getIntent().getExtras()
                            .getSerializable("mInitialTargetClass");
        }

    }

    private void findViews() {
        tvServerCount = findViewById(R.id.tvServerCount);
        llShowInfo = findViewById(R.id.llShowInfo);
        itemListView = (PinnedSectionListView) findViewById(R.id.itemListView);

        LayoutInflater scan_inflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View scan_size_view =
                scan_inflater.inflate(R.layout.activity_autoscan_popwindow, null);
        scan_size_window = new PopupWindow(this);
        scan_size_window.setFocusable(true);
        scan_size_window.setOutsideTouchable(true);
        scan_size_window.setContentView(scan_size_view);
    }

    /**
     * Restarts the scan from scratch by launching a fresh copy of this activity with the same
     * extras and finishing this one; its onDestroy() then closes the old JmDNS instances.
     */
    public void goRefresh(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AutoScanMaterial.class);

        /* remove animation */
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        /** extras **/
        intent.putExtra("mScanType", mScanType);
        intent.putExtra("mTargetClass", mTargetClass);
        if (getPackageName()
                .equalsIgnoreCase("as.arc.aicontrol")) {
            intent.putExtra("mInitialTargetClass", mInitialTargetClass);
        }

        startActivity(intent);
        this.finish();
        // Called right after finish() with do_nothing animations so, together with
        // FLAG_ACTIVITY_NO_ANIMATION, the swap shows no transition.
        overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops pending notifyUser() calls so they cannot touch the list or dialog after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        new Thread(clearJmdnsRun).start();
        super.onDestroy();
    }

    /**
     * Asks dns to resolve the tapped service_name as type within 10 s. JmDNS tells a listener of a
     * resolution only once, and the scan has already had it, so the listener is added anew first.
     */
    private void resolveService(JmDNS dns, String type) {
        dns.removeServiceListener(type, service_listener);
        dns.addServiceListener(type, service_listener);
        dns.requestServiceInfo(type, service_name, 10000);
    }

    private void startScan() {
        loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.LOADING));
        // Not cancelable by the back key, so the negative button is the only way to stop the scan
        // from this dialog.
        loading.setCancelable(false);
        loading.setButton(
                ProgressDialog.BUTTON_NEGATIVE,
                getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // The cancel button stops the whole scan: pending notifyUser() calls are
                        // removed so no list appears, and the JmDNS instances are closed.
                        if (loading.isShowing()) {
                            loading.dismiss();
                            handler.removeCallbacksAndMessages(null);
                            new Thread(clearJmdnsRun).start();
                        }
                    }
                });
        loading.show();
        // Posted rather than called, so scan runs on a later pass of the main loop, after
        // onCreate() has returned.
        handler.post(scan);
    }

    Runnable scan = new Runnable() {
        @Override
        public void run() {
            // The first notifyUser() fires 3000 ms after scan runs; checkInitial() schedules
            // another 3000 ms later, so the list appears about 6 s after the start.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            notifyUser();
                        }
                    },
                    3000);
            new Thread(setUp).start();
        }
    };

    Runnable setUp =
            new Runnable() {
                @Override
                public void run() {
                    setUp();
                }
            };

    private void setUp() {
        // Runs on a worker thread because JmDNS.create() does network I/O, which Android does not
        // allow on the main thread. The first pass for as.arc.aicontrol registers only the
        // "_VELVEZA_INIT" type; checkInitial() sets checkInitialed and runs this again for
        // mScanType.
        WifiManager wifi =
                (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // With reference counting, every acquire needs its own release: the hold of an earlier
        // setUp() is released before a new lock replaces it, and clearJmdnsRun releases the last.
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        lock = wifi.createMulticastLock("mylockthereturn");
        lock.setReferenceCounted(true);
        lock.acquire();
        InetAddress address = null;
        try {
            /** current wifi IP address. */
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            int intaddr = wifiinfo.getIpAddress();
            byte[] byteaddr =
                    new byte[]{
                            (byte) (intaddr & 0xFF),
                            (byte) (intaddr >> 8 & 0xFF),
                            (byte) (intaddr >> 16 & 0xFF),
                            (byte) (intaddr >> 24 & 0xFF)};
            // JmDNS.create() below binds to this address, so discovery runs on the Wi-Fi
            // interface.
            address = InetAddress.getByAddress(byteaddr);

            Log.i("ADDRESS", "addr:" + address);

            /** start jmmds.create(address) **/
            if (jmdns != null) {
                jmdns.close();
            }

            if (getPackageName()
                    .equalsIgnoreCase("as.arc.aicontrol")) {
                // Both instances report to service_listener, so its serviceAdded sees INIT and
                // normal servers alike and tells them apart by the event type.
                if (checkInitialed) {
                    jmdns = JmDNS.create(address);
                    jmdns.addServiceListener(mScanType, service_listener);
                } else {
                    jmdns_initial = JmDNS.create(address);
                    jmdns_initial.addServiceListener("_VELVEZA_INIT._tcp.local.", service_listener);
                }
            } else if (getPackageName()
                    .equalsIgnoreCase("as.arc.aivideos")) {
                // as.arc.aivideos also watches the ADM type through mAdmServiceListener, which
                // only records events until a row is tapped.
                jmdns = JmDNS.create(address);
                jmdns.addServiceListener(mScanType, service_listener);
                jmdns.addServiceListener(SERVICE_TYPE_ADM, mAdmServiceListener);
            } else {
                jmdns = JmDNS.create(address);
                jmdns.addServiceListener(mScanType, service_listener);
            }

        } catch (Exception e) {
            e.printStackTrace();
            loading.dismiss();
        }
    }

    ServiceListener mAdmServiceListener =
            new ServiceListener() {
                @Override
                public void serviceRemoved(ServiceEvent event) {
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                    // Reached only after service_listener asked for the ADM record of the tapped
                    // server. service_name is the tapped mScanType name, and dropping its first
                    // character gives the text the ADM name must contain.
                    if (goResolvedService) {
                        if (event.getName().contains(service_name.substring(1))) {
                            // Cleared at once so a repeated resolution of the same service cannot
                            // launch the target twice.
                            goResolvedService = false;

                            Intent intent = new Intent(AutoScanMaterial.this, mTargetClass);
                            Bundle bundle = new Bundle();

                            /** Bundle extras for login information. **/
                            bundle.putString("loginType", BundleKey.loginType.AUTO.name());
                            // The first host address reported for the service becomes the ip
                            // extra; the port and the TXT properties below are copied as strings.
                            bundle.putString("ip", event.getInfo().getHostAddresses()[0]);
                            bundle.putString("port", String.valueOf(event.getInfo().getPort()));
                            bundle.putString("name", event.getInfo().getName());
                            bundle.putString("showName", event.getInfo().getName());
                            bundle.putString("actionType", BundleKey.actionType.AUTO.name());

                            bundle.putString("httpsenabled", event.getInfo().getPropertyString("httpsenabled"));
                            bundle.putString("httpenabled", event.getInfo().getPropertyString("httpenabled"));
                            bundle.putString("httpport", event.getInfo().getPropertyString("httpport"));
                            bundle.putString("httpsport", event.getInfo().getPropertyString("httpsport"));

                            bundle.putString("version", event.getInfo().getPropertyString("version"));
                            bundle.putString("serialnumber", event.getInfo().getPropertyString("serialnumber"));
                            bundle.putString("model", event.getInfo().getPropertyString("model"));

                            bundle.putInt("login_type", 2);
                            intent.putExtras(bundle);

                            loading.dismiss();
                            // Teardown starts before the target does, and finish() then runs
                            // onDestroy(), which starts clearJmdnsRun again; that second run finds
                            // the fields already null and only checks the lock.
                            new Thread(clearJmdnsRun).start();
                            startActivity(intent);
                            jmdns.removeServiceListener(SERVICE_TYPE_ADM, this);
                            finish();
                        }
                    }
                }

                @Override
                public void serviceAdded(ServiceEvent event) {
                    // Every ADM service seen is kept so service_listener can later match a tapped
                    // server to its ADM counterpart.
                    mAdmEventList.add(event);
                }
            };

    /**
     * service_listener
     **/
    ServiceListener service_listener = new ServiceListener() {
        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            // Runs on a JmDNS thread; only a resolution that follows a tap gets past
            // goResolvedService.
            if (goResolvedService) {
                if (event.getName().contains(service_name)) {
                    Intent intent = null;
                    if (getPackageName()
                            .equalsIgnoreCase("as.arc.aicontrol")) {
                        // goInitial, set by the tap, chooses between the initialization target and
                        // the normal one; fwupdate=false is added only for the former.
                        if (goInitial) {
                            intent = new Intent(AutoScanMaterial.this, mInitialTargetClass);
                            intent.putExtra("fwupdate", false);
                        } else {
                            intent = new Intent(AutoScanMaterial.this, mTargetClass);
                        }
                    }

                    // For as.arc.aivideos this listener never launches anything itself; the
                    // launch, if any, comes from mAdmServiceListener once the ADM record resolves.
                    if (getPackageName()
                            .equalsIgnoreCase("as.arc.aivideos")) {
                        boolean isADM = false;
                        // mAdmEventList stays empty until mAdmServiceListener has seen at least one
                        // ADM service.
                        for (ServiceEvent ev : mAdmEventList) {
                            // Only the first character of the resolved name is dropped before a
                            // case-insensitive compare, so a tapped Xserver matches an ADM event
                            // named SERVER; on a match the ADM record is requested and this
                            // listener stops listening for mScanType.
                            if (ev.getName().equalsIgnoreCase(event.getName().substring(1))) {
                                jmdns.requestServiceInfo(SERVICE_TYPE_ADM, ev.getName(), 10000);
                                jmdns.removeServiceListener(mScanType, this);
                                isADM = true;
                                break;
                            }
                        }
                        // Without an ADM match nothing resolves further, so the spinner is closed
                        // and the user stays on the list.
                        if (!isADM && loading != null && loading.isShowing())
                            loading.dismiss();
                        return;
                    } else {
                        // For packages other than as.arc.aicontrol no intent was built above, so
                        // mTargetClass is used.
                        if (intent == null) {
                            intent = new Intent(AutoScanMaterial.this, mTargetClass);
                        }

                        /** Bundle extras for login information. **/
                        Bundle bundle = new Bundle();
                        bundle.putString("loginType", BundleKey.loginType.AUTO.name());
                        bundle.putString("ip", event.getInfo().getHostAddresses()[0]);
                        bundle.putString("port", String.valueOf(event.getInfo().getPort()));
                        bundle.putString("name", event.getInfo().getName());
                        bundle.putString("showName", event.getInfo().getName());
                        bundle.putString("actionType", BundleKey.actionType.AUTO.name());

                        bundle.putString("httpsenabled", event.getInfo().getPropertyString("httpsenabled"));
                        bundle.putString("httpenabled", event.getInfo().getPropertyString("httpenabled"));
                        bundle.putString("httpport", event.getInfo().getPropertyString("httpport"));
                        bundle.putString("httpsport", event.getInfo().getPropertyString("httpsport"));

                        bundle.putString("version", event.getInfo().getPropertyString("version"));


                        bundle.putString("serialnumber", event.getInfo().getPropertyString("serialnumber"));
                        bundle.putString("model", event.getInfo().getPropertyString("model"));
                        bundle.putInt("login_type", 2);
                        intent.putExtras(bundle);

                        loading.dismiss();
                        new Thread(clearJmdnsRun).start();
                        startActivity(intent);
                        jmdns.removeServiceListener(mScanType, this);
                        finish();
                    }
                }
            }
        }

        @Override
        public void serviceAdded(final ServiceEvent event) {
            // A JmDNS thread calls this, and scanList backs the list shown, so it changes on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // as.arc.aicontrol keeps scanList without headers; notifyUser() adds them when
                    // it splits the rows.
                    if (getPackageName()
                            .equalsIgnoreCase("as.arc.aicontrol")) {
                        BonjourItem item;
                        boolean exist = false;
                        for (int i = 0; i < scanList.size(); i++) {
                            item = scanList.get(i);
                            if (item.getName().equalsIgnoreCase(event.getName())) {
                                // A server found under both types stays one row: a later INIT
                                // sighting marks it as needing initialization, but a later normal
                                // sighting never clears the mark.
                                if (event.getType().contains("INIT"))
                                    item.setInit(true);
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            item = new BonjourItem(event.getName(), "", "", event.getType().contains("INIT"));
                            scanList.add(item);
                        }

                    } else {
                        /** add Section item. **/
                        if (scanList.size() == 0) {
                            BonjourItem item = new BonjourItem();
                            item.setName(getString(R.string.SERVER_LIST));
                            item.setIsSection(1);
                            scanList.add(item);
                        }
                        boolean exist = false;
                        for (int i = 0; i < scanList.size(); i++) {
                            BonjourItem item = scanList.get(i);
                            if (item.getName().equalsIgnoreCase(event.getName())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            BonjourItem item =
                                    new BonjourItem(event.getName(), "", "", false);
                            scanList.add(item);

                            // adapter exists only after notifyUser() has built the list, and
                            // servers found later are pushed to it. The as.arc.aicontrol branch
                            // above never updates the adapter, so rows it adds after that call are
                            // not shown.
                            if (adapter != null) {
                                adapter.setItems(scanList);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * For packages other than as.arc.aicontrol, the one section header row is taken off the count;
     * 5 rows show as 4. The as.arc.aicontrol caller passes a count that already excludes its
     * headers.
     */
    private void showPopupHint(int size) {
        if (size >= 2) // scan_list has a section item
        {
            if (!getPackageName()
                    .equalsIgnoreCase("as.arc.aicontrol")) {
                size = size - 1;
            }
        }
        Typeface font =
                Typeface.createFromAsset(
                        this.getAssets(), "fonts/roboto/Roboto-Medium.ttf");
        llShowInfo.setVisibility(View.VISIBLE);
        tvServerCount.setText(
                getResources()
                        .getString(R.string.FIND_SERVER_MSG, size + "")); // Find %d servers.
        tvServerCount.setTypeface(font);
        llShowInfo.setVisibility(View.VISIBLE);
        tvServerCount.setText(
                getResources().getString(R.string.FIND_SERVER_MSG, size + ""));

        Runnable hideHint = new Runnable() {
            @Override
            public void run() {
                llShowInfo.setVisibility(View.GONE);
            }
        };
        // The hint hides after 2000 ms; it is posted to a new Handler on the calling thread's
        // looper rather than to handler, so onDestroy() and the cancel button do not remove it.
        new Handler().postDelayed(hideHint, 2000);
    }

    /**
     * Run on a new thread because closing JmDNS sends network traffic. After the first block,
     * service_listener is null, so the jmdns_initial block does not remove it again. The multicast
     * lock is released last.
     */
    Runnable clearJmdnsRun = new Runnable() {
        // synchronized on this runnable, so runs started by the cancel button, a launch and
        // onDestroy() do not close the same instance at once; a later run finds the fields null
        // and skips those blocks.
        @Override
        public synchronized void run() {
            if (jmdns != null) {
                if (service_listener != null) {
                    jmdns.removeServiceListener(mScanType, service_listener);
                    service_listener = null;
                }
                jmdns.unregisterAllServices();
                try {
                    jmdns.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                jmdns = null;
            }

            if (jmdns != null) {
                if (jmdns.getName() != null)
                    Log.v(TAG, "jmdns is not null" + jmdns.getName());
                else
                    Log.v(TAG, "jmdns is null");
            }

            if (jmdns_initial != null) {
                if (service_listener != null) {
                    jmdns_initial.removeServiceListener(mScanType, service_listener);
                    service_listener = null;
                }
                jmdns_initial.unregisterAllServices();
                try {
                    jmdns_initial.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                jmdns_initial = null;
            }

            if (jmdns_initial != null) {
                if (jmdns_initial.getName() != null)
                    Log.v(TAG, "jmdns_initial is not null" + jmdns_initial.getName());
                else
                    Log.v(TAG, "jmdns_initial is null");
            }

            // Released only if still held; setUp() may have made a new lock since, and that newest
            // one is the one released here.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    };

    private void notifyUser() {
        // The first call, 3 s after the scan starts, only triggers checkInitial(); the second, 3 s
        // later, dismisses the spinner and shows what was found.
        if (!check_uninitial) {
            checkInitial();
        } else {

            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }

            if (getPackageName()
                    .equalsIgnoreCase("as.arc.aicontrol")) {
                // Rows are rebuilt in the order INIT header, servers needing initialization,
                // normal header, initialized servers, all ending up in scan_list_init.
                ArrayList<BonjourItem> scan_list_sec = new ArrayList<>();
                ArrayList<BonjourItem> scan_list_init = new ArrayList<>();
                BonjourItem item = new BonjourItem();
                item.setName(getString(R.string.FAVORITE_LIST_NORMAL)); // "Normal";
                item.setIsSection(1);

                BonjourItem item_init = new BonjourItem();
                item_init.setName(getString(R.string.FAVORITE_LIST_WITHOUT_INITIALIZED)); // "Need to be initialized";
                item_init.setIsSection(1);
                scan_list_init.add(item_init);

                for (int i = 0; i < scanList.size(); i++) {
                    BonjourItem scanItem = scanList.get(i);
                    // Every scanned row is marked as a server; only the two headers made here are
                    // sections.
                    scanItem.setIsSection(0);
                    if (scanItem.getInit())
                        scan_list_init.add(scanItem);
                    else
                        scan_list_sec.add(scanItem);
                }
                scan_list_init.add(item);
                scan_list_init.addAll(scan_list_sec);
                // With no servers needing initialization, index 1 is the normal header, so the
                // empty INIT header is dropped: [INIT header, normal header, A, B] becomes [normal
                // header, A, B]. With no servers at all the list is just the normal header.
                if
                        (scan_list_init.get(1).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_NORMAL))) {
                    scan_list_init.remove(0);
                }
                // The adapter gets the rebuilt list, and the click handler below indexes into that
                // same list, not scanList.
                adapter = new BonjourItemAdapter(this, scan_list_init);

                if (showList) {
                    // Headers are found by name and taken off: 2 servers needing initialization
                    // and 3 initialized give 7 rows and a count of 5, which showPopupHint() shows
                    // unchanged for this package.
                    int size = scan_list_init.size();
                    System.out.println("size : " + size);
                    for (int i = 0; i < scan_list_init.size(); i++) {
                        if (scan_list_init.get(i).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_NORMAL)))
                            size--;
                        if (scan_list_init.get(i).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_WITHOUT_INITIALIZED)))
                            size--;
                    }
                    showPopupHint(size);
                    System.out.println("size : " + size);
                    itemListView.setAdapter(adapter);
                    itemListView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override // click item.
                                public void onItemClick(
                                        AdapterView<?> parent, View view, int position, long id) {

                                    /**
                                     * Judge Section item then return.
                                     */
                                    if (scan_list_init.get(position).getIsSection() == 1) return;
                                    // The tap resolves the chosen row with a 10000 ms timeout.
                                    // Initialized servers are resolved through jmdns under
                                    // mScanType; servers that need initialization are resolved
                                    // through jmdns_initial under the INIT type. goInitial chooses
                                    // the target class.
                                    loading = ProgressDialog.show(AutoScanMaterial.this, "", getString(R.string.LOADING));
                                    // Cancelable here, unlike the scan dialog, so back dismisses
                                    // the wait; goResolvedService stays set, so a later resolution
                                    // can still launch the target.
                                    loading.setCancelable(true);
                                    if (!scan_list_init.get(position).getInit()) {
                                        goInitial = false;
                                        service_name = scan_list_init.get(position).getName();
                                        goResolvedService = true;
                                        resolveService(jmdns, mScanType);
                                    } else {
                                        goInitial = true;
                                        service_name = scan_list_init.get(position).getName();
                                        goResolvedService = true;
                                        resolveService(jmdns_initial, "_VELVEZA_INIT._tcp.local.");

                                    }
                                }
                            });
                }
            } else {
                // Other packages show scanList itself, so serviceAdded can keep adding rows to
                // this adapter after the list appears.
                adapter = new BonjourItemAdapter(this, scanList);

                itemListView.setAdapter(adapter);
                showPopupHint(scanList.size());
                itemListView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override // click item.
                            public void onItemClick(
                                    AdapterView<?> parent, View view, int position, long id) {

                                /**
                                 * Judge Section item then return.
                                 */
                                if (scanList.get(position).getIsSection() == 1)
                                    return;

                                loading =
                                        ProgressDialog.show(
                                                AutoScanMaterial.this, "", getString(R.string.LOADING));
                                loading.setCancelable(true);
                                // service_name is set before resolveService() so the listener's
                                // name check uses this tap's row.
                                service_name = scanList.get(position).getName();
                                goResolvedService = true;
                                resolveService(jmdns, mScanType);
                            }
                        });
            }
        }
    }

    /**
     * checkInitialed must be true before setUp runs again so the second pass creates jmdns on
     * mScanType; initialScanRun only schedules the second notifyUser().
     */
    private void checkInitial() {
        new Thread(initialScanRun).start();
        check_uninitial = true;
        checkInitialed = true;
        new Thread(setUp).start();
    }

    /**
     * Runs on a worker thread but posts to handler, which belongs to the main thread, so
     * notifyUser() still runs on the UI thread 3000 ms later.
     */
    Runnable initialScanRun = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            notifyUser();
                        }
                    },
                    3000);
        }
    };
}
