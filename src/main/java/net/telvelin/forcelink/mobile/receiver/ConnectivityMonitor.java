package net.telvelin.forcelink.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;

// Network changes: back online, the sync runs at once (pending uploads go up); offline, the sync status shows offline.
public class ConnectivityMonitor extends BroadcastReceiver {
    private static final String TAG = "ConnectivityMonitor";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = ApplicationManager.getInstance().isOnline();
        Log.d(TAG, "connectivity changed, online=" + online);
        if (online) {
            DataSynchronisationManager.forceRefreshNow();
        } else {
            DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_OFFLINE);
        }
    }
}
