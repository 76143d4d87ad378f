package net.telvelin.forcelink.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;

// Flight mode: switched on, the app works offline at once; switched off, the sync runs as soon as a network is up.
public class FlightModeReceiver extends BroadcastReceiver {
    private static final String TAG = "FlightModeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean flightMode = intent.getBooleanExtra("state", false);
        Log.d(TAG, "flight mode=" + flightMode);
        if (flightMode) {
            DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_OFFLINE);
        } else if (ApplicationManager.getInstance().isOnline()) {
            DataSynchronisationManager.forceRefreshNow();
        }
    }
}
