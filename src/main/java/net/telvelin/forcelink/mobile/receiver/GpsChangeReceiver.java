package net.telvelin.forcelink.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.LocationService;
import net.telvelin.forcelink.mobile.model.MobileUser;

/**
 * Location providers switched on or off: shift tracking moves to the providers now enabled, and
 * when GPS comes back during a shift, tracking is started again if it had stopped.
 */
public class GpsChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "GpsChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationManager am = ApplicationManager.getInstance();
        boolean gpsOn = am.isGpsOn();
        Log.d(TAG, "providers changed, gps=" + gpsOn);
        if (LocationService.isTracking()) LocationService.startTracking();
        MobileUser user = MobileUser.getCurrentUser();
        if (gpsOn && user.isAvailable()) am.ensureLocationTrackingIsRunning();
    }
}
