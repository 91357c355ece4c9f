/*
 * Activity that finds servers on the local Wi-Fi through mDNS (JmDNS), lists them, and on a tap
 * resolves the chosen service and starts the target activity with its address, port and TXT
 * properties. startScan shows a progress dialog and runs setUp on a worker thread, and notifyUser
 * runs on the main handler 3 s later. The first notifyUser call only starts a second pass through
 * checkInitial, which runs setUp again; the second call builds the list. In the as.arc.aicontrol
 * package the first pass looks for the INIT service type and the second for mScanType, so each
 * item records whether it was seen as uninitialized. clearJmdnsRun closes the scanners and
 * releases the multicast lock when the user cancels, resolves a service or leaves the screen.
 */
package com.velveza.autoscan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.velveza.library.login.BundleKey;
import com.velveza.library.login.R;
import com.velveza.library.login.User;
import com.hb.views.PinnedSectionListView;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;


/**
 * AutoScan use jmDNS to scan server which start Bonjour service. And analyze
 * the scan information into a BonjourItem list for shown.
 *
 */
public class AutoScan extends AppCompatActivity {

	private static final String TAG = "AutoScan";
	private ProgressDialog loading;
    /**
     * This handler is created when the activity is constructed on the main thread, so the delayed
     * notifyUser runs there. onDestroy and the cancel button clear its queue.
     */
    Handler handler = new Handler();
	WifiManager.MulticastLock lock;
	/**
	 * jmdns listens for mScanType. jmdns_initial is created only in the as.arc.aicontrol package,
	 * for the INIT type, and stays open so uninitialized servers can be resolved through it.
	 */
	private JmDNS jmdns = null;
    private JmDNS jmdns_initial = null;
    private String mScanType;
    private Class mTargetClass;
    private Class mInitialTargetClass;
    private Class mBackClass;


    BonjourItemAdapter adapter;
    private PinnedSectionListView itemListView;

 	/**
 	 * This is set only when an item is tapped, so serviceResolved ignores resolutions that arrive
 	 * during the scan itself.
 	 */
 	private boolean goResolvedService = false;
    /**
     * This is false until the first notifyUser call starts the second pass. After that, notifyUser
     * builds the list.
     */
    private boolean check_uninitial = false;
    /**
     * setUp reads this to choose the second-pass branch in the as.arc.aicontrol package.
     */
    private boolean checkInitialed = false;
    /**
     * serviceResolved reads this to choose mInitialTargetClass, used for tapped uninitialized
     * servers, over mTargetClass.
     */
    private boolean goInitial = false;
	/**
	 * This holds the name of the tapped item. serviceResolved matches it against the event name
	 * with contains, not equality.
	 */
	private String service_name;

	private PopupWindow scan_size_window;
	private LinearLayout llShowInfo;
	private TextView tvServerCount;
	/**
	 * This is assigned only here. It guards building the list in the as.arc.aicontrol branch of
	 * notifyUser.
	 */
	boolean showList = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.menu_refresh, menu);

		// Refresh restarts this activity through goRefresh rather than rescanning in place.
		final MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				goRefresh(null);
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The up arrow in the action bar leads to the same path as the back key.
		if(item.getItemId() == android.R.id.home){
			goBack(null);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autoscan);
		// The order matters here: init reads the required extras and findViews binds the views
		// before startScan, which uses both.
		init();
		findViews();
		startScan();
	}

	private void init(){
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
        // This replaces the initial list from the field declaration, so each activity instance
        // starts with an empty list.
        scanList = new ArrayList();
		// The intent must carry extras, because getExtras() is dereferenced directly. mScanType is
		// the service type passed to JmDNS.
		mScanType = getIntent().getExtras().getString("mScanType");
		mTargetClass = (Class)getIntent().getExtras().getSerializable("mTargetClass");
		mBackClass = (Class)getIntent().getExtras().getSerializable("back_class");

        // The initial target class is read and forwarded only in the as.arc.aicontrol package,
        // because only that package lists uninitialized servers.
        if(getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
            mInitialTargetClass = (Class)getIntent().getExtras().getSerializable("mInitialTargetClass");
	}

	private void findViews(){
		tvServerCount = (TextView) findViewById(R.id.tvServerCount);
		llShowInfo = (LinearLayout) findViewById(R.id.llShowInfo);

		itemListView = (PinnedSectionListView) findViewById(R.id.itemListView);
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = mLayoutInflater.inflate(R.layout.activity_autoscan_popwindow, null);
		scan_size_window = new PopupWindow(this);
		scan_size_window.setFocusable(true);
		scan_size_window.setOutsideTouchable(true);
		scan_size_window.setContentView(convertView);
	}

	@Override
	public void onBackPressed() {
		goBack(null);
    }

	/**
	 * This rescans by launching a fresh copy with the same extras and no animation. finish then
	 * triggers onDestroy, which tears down the old JmDNS instances.
	 */
	public void goRefresh(View v){
		Intent intent = new Intent();
		intent.setClass(this, AutoScan.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("mScanType", mScanType);
		intent.putExtra("mTargetClass", mTargetClass);
		intent.putExtra("back_class", mBackClass);
		if(getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
			intent.putExtra("mInitialTargetClass", mInitialTargetClass);
		startActivity(intent);
		finish();

		overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
	}
	
	/**
	 * When no back_class extra was given, this only finishes the screen.
	 */
	public void goBack(View v) {
		if(mBackClass != null){
			Intent intent = new Intent(this, mBackClass);
			startActivity(intent);
		}
		finish();
    }

	@Override
	protected void onDestroy() {
		// Pending callbacks are removed first so a delayed notifyUser cannot touch views after
		// destroy. JmDNS teardown works with the network, which Android forbids on the main
		// thread, so it runs on its own thread.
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
		loading = new ProgressDialog(AutoScan.this);
		loading.setMessage(getString(R.string.LOADING));
		loading.setCancelable(false);
		// Cancel stops the pending notifyUser and tears the scan down, but leaves the activity
		// open with an empty list.
		loading.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				if(loading.isShowing()){
					loading.dismiss();
					handler.removeCallbacksAndMessages(null);
					new Thread(clearJmdnsRun).start();
				}
			}
		});	

		loading.show();

        // scan runs on the main thread. It schedules notifyUser there and starts setUp off it.
        handler.post(scan);
	}
	
	Runnable scan = new Runnable() {
		// show the results after 3 s while setUp scans on its own thread
		public void run() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyUser();
				}
			}, 3000);
			new Thread(setUp).start();
		}
    };
    
    Runnable setUp = new Runnable() {
    	public void run()
    	{
    		setUp();
    	}
    };
  
    private void setUp()
    {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        // Wi-Fi drops multicast without this lock, and mDNS needs it; it is reference counted, so
        // the hold of an earlier setUp call is released before a new lock replaces it, and
        // clearJmdnsRun releases the last one.
        if(lock != null && lock.isHeld())
            lock.release();
        // A newly created lock starts unheld. Because the lock is reference counted, each acquire
        // needs a matching release, which this method and clearJmdnsRun provide.
        lock=wifi.createMulticastLock("mylockthereturn");
        lock.setReferenceCounted(true);
        lock.acquire();
        try {
            
            InetAddress addr;
            // Android returns the IPv4 address as an int with the first octet in the low byte. For
            // example, 0x0101A8C0 splits into C0, A8, 01, 01, which is 192.168.1.1.
            int addressBuf = wifi.getConnectionInfo().getIpAddress();
            byte[] quads = new byte[4];
            quads[0] = (byte) (addressBuf & 0xFF); 
            quads[1] = (byte) ((addressBuf >> 8) & 0xFF); 
            quads[2] = (byte) ((addressBuf >> 16) & 0xFF); 
            quads[3] = (byte) ((addressBuf >> 24) & 0xFF);
            // The address binds JmDNS to the Wi-Fi interface rather than letting it pick one.
            addr = InetAddress.getByAddress(quads);
            Log.i("ADDRESS", "addr:"+addr);

			// In as.arc.aicontrol the first pass listens only for _VELVEZA_INIT; the second pass,
			// after checkInitial sets checkInitialed, listens for mScanType.
			if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
				if (checkInitialed) {
					// In the second pass jmdns_initial is left open, so taps on uninitialized
					// items can still resolve through it.
					jmdns = JmDNS.create(addr);
					jmdns.addServiceListener(mScanType, service_listener);
				} else {
					jmdns_initial = JmDNS.create(addr);
					jmdns_initial.addServiceListener("_VELVEZA_INIT._tcp.local.", service_listener);
				}
			}else{
				// Outside the as.arc.aicontrol package, both passes use jmdns, so the instance
				// from the first pass is closed before it is replaced.
				if(jmdns != null)
					jmdns.close();
				jmdns = JmDNS.create(addr);
				jmdns.addServiceListener(mScanType, service_listener);
			}


        } catch (Exception e) {
            // If creating the address or JmDNS fails, only the loading dialog is dismissed. The
            // delayed notifyUser still runs and shows whatever was found.
            e.printStackTrace();
            loading.dismiss();
        }
    }
    
    /**
     * serviceAdded changes this list only on the UI thread. Outside the as.arc.aicontrol package
     * its first entry is the section header.
     */
    ArrayList<BonjourItem> scanList = new ArrayList<BonjourItem>();
    ServiceListener service_listener = new ServiceListener() {
		@Override
		public void serviceRemoved(ServiceEvent event) {}

		@Override
		public void serviceResolved(ServiceEvent event) {
			// The name check uses contains. For example, a tapped "Box" also matches a resolved
			// "Box (2)", and whichever resolves first wins.
			if(goResolvedService && event.getName().contains(service_name)){

                Intent intent = null;

				if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
					if(goInitial){
                        intent = new Intent(AutoScan.this, mInitialTargetClass);
						intent.putExtra("fwupdate", false);
					}else{
                        intent = new Intent(AutoScan.this, mTargetClass);
					}
				}else{
					intent = new Intent(AutoScan.this, mTargetClass);
				}

				Log.v(TAG, event.toString());
				String IP = "";
				String port = "";

				Log.d(TAG, "port : " + String.valueOf(event.getInfo().getPort()));
				// The first host address and the port come from the resolved service info. Both
				// are passed on as strings.
				IP = event.getInfo().getHostAddresses()[0];
				port = String.valueOf(event.getInfo().getPort());
				
				Bundle bundle = new Bundle();
				bundle.putString("loginType", BundleKey.loginType.AUTO.name());
				bundle.putString("ip", IP);
				bundle.putString("port", port);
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
				// login_type 2 goes with the AUTO loginType and actionType above, so the target
				// knows the server came from the scan.
				bundle.putInt("login_type", 2);

				intent.putExtras(bundle);
				User.setHostId("");
				loading.dismiss();
				// The scanners are shut down before the target starts, and this activity finishes,
				// so the user cannot come back to a stale scan.
				new Thread(clearJmdnsRun).start();
				startActivity(intent);
				finish();
			}
			
		}

		@Override
		public void serviceAdded(final ServiceEvent event) {
			// A jmDNS thread calls this, and scanList backs the list shown, so it changes on the UI
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
                    boolean find = false;

					if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
						for(int i=0; i<scanList.size(); i++){
							BonjourItem mBonjourItem = scanList.get(i);
							// Names are compared without case, so a server seen in both passes
							// becomes one item. It is marked as uninitialized if either sighting
							// was of the INIT type.
							if(mBonjourItem.getName().equalsIgnoreCase(event.getName())){
								find = true;

								if(event.getType().contains("INIT")){
									mBonjourItem.setInit(true);
								}
								break;
							}
						}

						boolean insert_initial = false;

						if(event.getType().contains("INIT")){
							insert_initial = true;
						}

						// In this branch the adapter is not refreshed here. The list is built
						// later, in the second notifyUser call.
						if(!find){
							BonjourItem data = new BonjourItem(event.getName(), "", "",insert_initial);
							scanList.add(data);
						}
					}else{
                        // The section header goes in before the first server, which is why
                        // showPopupHint subtracts one from the size.
                        if(scanList.size() ==0){
                            BonjourItem bonjourItem = new BonjourItem();
                            bonjourItem.setName(getString(R.string.SERVER_LIST));
                            bonjourItem.setIsSection(1);
                            scanList.add(bonjourItem);
                        }

                        for(int i=0; i<scanList.size(); i++){
                            if(scanList.get(i).getName().equalsIgnoreCase(event.getName())){
                                find = true;
                                break;
                            }
                        }

                        if(!find){
                            BonjourItem bonjourItem = new BonjourItem(event.getName(), "", "",false);
                            scanList.add(bonjourItem);
                            // The adapter exists only after notifyUser has built it, so servers
                            // found before then appear when the list is first shown.
                            if(adapter != null){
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
     * Closes both jmDNS instances, nulls the fields and releases the multicast lock, so running
     * this again does nothing.
     */
    Runnable clearJmdnsRun = new Runnable() {
        // The method is synchronized on this Runnable, so teardown threads started from onDestroy,
        // the cancel button and serviceResolved run one at a time.
        public synchronized void run() {
            if(jmdns != null)
            {
                if(service_listener!=null)
                {
                    jmdns.removeServiceListener(mScanType, service_listener);
                    // With service_listener null, the jmdns_initial block below skips its listener
                    // removal, but it still unregisters and closes that instance.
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

            if(jmdns !=null) {
                if (jmdns.getName() != null) {
                    Log.v(TAG, "jmdns is not null" + jmdns.getName());
                } else {
                    Log.v(TAG, "jmdns is null");
                }

            }

            if(jmdns_initial != null)
            {
                if(service_listener!=null)
                {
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

            if(jmdns_initial != null)
                if(jmdns_initial.getName() != null)
                    Log.v(TAG, "jmdns_initial is not null" + jmdns_initial.getName());
                else
                    Log.v(TAG, "jmdns_initial is null");

            // This releases the hold taken in setUp. The isHeld check keeps a second run from
            // releasing it again.
            if(lock != null && lock.isHeld())
                lock.release();

        }
    };

    /**
     * The count drops one for the header only outside the as.arc.aicontrol package and only when
     * size is at least 2. For example, 3 (header plus two servers) shows 2.
     */
    private void showPopupHint(int size)
	{

        System.out.println("showPopupHint : " + size);

        if(size >= 2 && !getPackageName().equalsIgnoreCase("as.arc.aicontrol"))
            size = size-1;


        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Medium.ttf");
		llShowInfo.setVisibility(View.VISIBLE);
		tvServerCount.setText(this.getResources().getString(R.string.FIND_SERVER_MSG, "" + size));
		tvServerCount.setTypeface(font);

        llShowInfo.setVisibility(View.VISIBLE);
        tvServerCount.setText(this.getResources().getString(R.string.FIND_SERVER_MSG, "" + size));



		Runnable hidePopWindow = new Runnable() {
			@Override
			public void run() {
				llShowInfo.setVisibility(View.GONE);
			}
		};
		// This handler is created on the main thread, because notifyUser runs there, and it hides
		// the count banner after 2 s.
		new Handler().postDelayed(hidePopWindow, 2000);
	}


	private void notifyUser()
	{
        // The first call returns at this point with the loading dialog still showing. checkInitial
        // schedules the second call, which builds the list.
        if(!check_uninitial){
            checkInitial();
        }else{
            if(loading != null)
                if(loading.isShowing())
                    loading.dismiss();

            if(getPackageName().equalsIgnoreCase("as.arc.aicontrol")){
                ArrayList<BonjourItem> bonjourItems = new ArrayList<>();
                ArrayList<BonjourItem> unInitialList = new ArrayList<>();

                BonjourItem bonjourItem = new BonjourItem();
                bonjourItem.setName(getString(R.string.FAVORITE_LIST_NORMAL));
                bonjourItem.setIsSection(1);


                BonjourItem bonjourItem_uninitial = new BonjourItem();
                bonjourItem_uninitial.setName(getString(R.string.FAVORITE_LIST_WITHOUT_INITIALIZED));
                bonjourItem_uninitial.setIsSection(1);
                unInitialList.add(bonjourItem_uninitial);

                for(int i=0; i< scanList.size(); i++){
                    BonjourItem mBonjourItem = scanList.get(i);
                    // Scanned items are forced to be non-section rows. Items marked as init go
                    // under the uninitialized header, and all other items go under the normal
                    // header.
                    mBonjourItem.setIsSection(0);
                    if(mBonjourItem.getInit()){
                        unInitialList.add(mBonjourItem);
                    }else{
                        bonjourItems.add(mBonjourItem);
                    }
                }

                // The final order is the uninitialized header, uninitialized servers, the normal
                // header, then normal servers.
                unInitialList.add(bonjourItem);
                unInitialList.addAll(bonjourItems);


                // no uninitialized servers: drop their section header
                if(unInitialList.get(1).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_NORMAL)))
                    unInitialList.remove(0);

                adapter = new BonjourItemAdapter(this, unInitialList);

                if(showList){

                    // Headers are not counted. For example, [uninitialized header, A, normal
                    // header, B, C] has size 5, which gives 3 servers.
                    int size = unInitialList.size();

                    System.out.println("size : " + size);
                    for(int i=0; i<unInitialList.size(); i++){
                        if(unInitialList.get(i).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_NORMAL)))
                            size--;

                        if(unInitialList.get(i).getName().equalsIgnoreCase(getString(R.string.FAVORITE_LIST_WITHOUT_INITIALIZED)))
                            size--;
                    }


                    showPopupHint(size);




                    System.out.println("size : " + size);

                    itemListView.setAdapter(adapter);
                    itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                        public void onItemClick(AdapterView<?> parent, View v, int posotion, long id) {


                            // Taps on header rows are ignored, because headers have no service to
                            // resolve.
                            if(unInitialList.get(posotion).getIsSection() == 1){
                                return;
                            }

                            loading = ProgressDialog.show(AutoScan.this, "", getString(R.string.LOADING));
                            loading.setCancelable(true);

                            // The flags must be set before requestServiceInfo, because
                            // serviceResolved reads them. goInitial picks the target class;
                            // uninitialized servers resolve through jmdns_initial, the rest as
                            // mScanType, both with a 10 s timeout.
                            if(!unInitialList.get(posotion).getInit()){
                                goInitial = false;
                                service_name = unInitialList.get(posotion).getName();
                                goResolvedService = true;
                                resolveService(jmdns, mScanType);
                            }else{
                                goInitial = true;
                                service_name = unInitialList.get(posotion).getName();
                                goResolvedService = true;
                                resolveService(jmdns_initial, "_VELVEZA_INIT._tcp.local.");
                            }
                        }
                    });
                }
            }else{
                // The adapter wraps scanList itself, so later serviceAdded calls show up through
                // setItems and notifyDataSetChanged.
                adapter = new BonjourItemAdapter(this, scanList);
                itemListView.setAdapter(adapter);


                // The size passed here includes the header row, which showPopupHint removes.
                showPopupHint(scanList.size());

                System.out.println("scanList.size() : " + scanList.size());
                itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    public void onItemClick(AdapterView<?> parent, View v, int posotion, long id) {
                        // The new dialog can be cancelled, but cancelling it does not clear
                        // goResolvedService, so a later resolution still opens the target.
                        if(scanList.get(posotion).getIsSection() == 1){
                            return;
                        }
                        loading = ProgressDialog.show(AutoScan.this, "", getString(R.string.LOADING));
                        loading.setCancelable(true);
                        service_name = scanList.get(posotion).getName();
                        goResolvedService = true;
                        // Every server here resolves through jmdns as mScanType, and
                        // serviceResolved always opens mTargetClass.
                        resolveService(jmdns, mScanType);
                    }
                });
            }

        }
	}


    /**
     * The thread only posts to the main handler, so the second notifyUser runs on the main thread
     * 3 s later.
     */
    Runnable initialScanRun = new Runnable() {
		public void run() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyUser();
				}
			}, 3000);
		}
	};


	/**
	 * The flags are set before setUp's thread starts, so setUp takes the second-pass branch. They
	 * are also set before the delayed notifyUser fires, so that call builds the list instead of
	 * starting another pass.
	 */
	private void checkInitial(){

		new Thread(initialScanRun).start();

		check_uninitial = true;
		checkInitialed = true;
		new Thread(setUp).start();
	}
}
