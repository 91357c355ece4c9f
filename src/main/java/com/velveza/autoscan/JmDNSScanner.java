/*
 * Finds services of one mDNS type on the local Wi-Fi network and reports them to a
 * ServiceListener. Each startScan variant sets the service type and/or listener, then calls setUp.
 * setUp first tears down any earlier scan, then takes a multicast lock and binds JmDNS to the
 * device's Wi-Fi IPv4 address. The type and listener persist across calls, and requestServiceInfo
 * works only while a JmDNS instance is live.
 */
package com.velveza.autoscan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Browses mDNS for the service type on the Wi-Fi address and keeps the JmDNS instance until
 * stopScan or the next startScan.
 */
public class JmDNSScanner {
	private static final String TAG = "JmDNSScanner";
	/**
	 * Double-checked locking on a volatile field; only the context from the first getInstance call
	 * is kept, and later contexts are ignored.
	 */
	private static volatile JmDNSScanner instance = null;

	private String mServiceType = "_VELVEZA_ADM._tcp.local.";
	private Context context = null;
	private JmDNS mJmDNS = null;
	private ServiceListener mServiceListener;
	private WifiManager.MulticastLock mMulticastLock;

	public JmDNSScanner(Context context) {
		this.context = context;
	}

	public static JmDNSScanner getInstance(Context context) {
		if (instance == null) {
			synchronized (JmDNSScanner.class) {
				if (instance == null) {
					instance = new JmDNSScanner(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces any listener set earlier with the logging-only default.
	 */
	public void startScan() {
		initiateServiceListener();
		setUp();
	}

	public void startScan(String serviceType) {
		this.mServiceType = serviceType;
		initiateServiceListener();
		setUp();
	}

	/**
	 * Uses the given listener with whatever service type was set last, or the default type.
	 */
	public void startScan(ServiceListener listener) {
		this.mServiceListener = listener;
		setUp();
	}

	public void startScan(String serviceType, ServiceListener listener) {
		this.mServiceType = serviceType;
		this.mServiceListener = listener;
		setUp();
	}

	public void requestServiceInfo(String serviceType, String serviceName) {
		// mJmDNS is null before a successful setUp and after stopScan, so calling then throws
		// NullPointerException.
		mJmDNS.requestServiceInfo(serviceType, serviceName, 1L);
	}

	private void setUp() {
		// Stopping first closes the previous JmDNS and releases the previous lock, so repeated
		// startScan calls never hold more than one lock.
		stopScan();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mMulticastLock = wifi.createMulticastLock("mylockthereturn");
		// Reference counted, so each acquire needs one release; setUp acquires once and
		// releaseLock releases once.
		mMulticastLock.setReferenceCounted(true);
		mMulticastLock.acquire();
		try {
			// getIpAddress puts the first octet in the low byte, so bytes are taken from low to
			// high: 0x0501A8C0 gives C0 A8 01 05, i.e. 192.168.1.5.
			int intaddr = wifi.getConnectionInfo().getIpAddress();
			byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
			InetAddress addr = InetAddress.getByAddress(byteaddr);
			Log.i("ADDRESS", "addr:" + addr);
			this.mJmDNS = JmDNS.create(addr);
			mJmDNS.addServiceListener(this.mServiceType, this.mServiceListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initiateServiceListener() {
		// The default listener only logs events and collects nothing.
		this.mServiceListener = new ServiceListener() {
			@Override
			public void serviceResolved(ServiceEvent event) {
				Log.i(TAG, "serviceResolved");

			}

			@Override
			public void serviceRemoved(ServiceEvent event) {
				Log.i(TAG, "serviceRemoved");

			}

			@Override
			public void serviceAdded(ServiceEvent event) {
				Log.i(TAG, "serviceAdded");
			}
		};
	}

	private void releaseLock() {
		if (mMulticastLock != null) {
			Log.i(TAG, "Releasing Mutlicast Lock...");
			mMulticastLock.release();
			mMulticastLock = null;
		}
	}

	/**
	 * Does nothing when no scan is running, because both fields are null-checked.
	 */
	public void stopScan() {
		try {
			if (mJmDNS != null) {
				mJmDNS.close();
				mJmDNS = null;
			}
			releaseLock();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);

		}
	}
}
