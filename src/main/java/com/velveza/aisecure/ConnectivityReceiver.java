package com.velveza.aisecure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velveza.library.login.ConnectionDetector;

/**
 * Reports connectivity changes (android.net.conn.CONNECTIVITY_CHANGE) to the static listener,
 * with whether the device is connected now. The main screen registers it while it lives.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public static ConnectivityReceiverListener connectivityReceiverListener;

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(
                    new ConnectionDetector(context).isConnectingToInternet());
        }
    }
}
