package net.telvelin.forcelink.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.LocationService;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Battery saver switched on or off. Saver mode can hold back location fixes, so the change is
 * audited to the server (as the app audits denied permissions), and when saver mode ends during
 * a shift, tracking is taken up again.
 */
public class PowerSaveReceiver extends BroadcastReceiver {
    private static final String TAG = "PowerSaveReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean powerSave = pm != null && pm.isPowerSaveMode();
        Log.d(TAG, "power save mode=" + powerSave);
        MobileUser user = MobileUser.getCurrentUser();
        if (MobileStringUtils.isBlank(user.getUsername())) return; // nobody logged in
        new MobileSetting("AuditPowerSaveMode", System.currentTimeMillis() + String.valueOf(powerSave)).insert();
        if (!powerSave && user.isAvailable()) {
            if (LocationService.isTracking()) LocationService.startTracking();
            ApplicationManager.getInstance().ensureLocationTrackingIsRunning();
        }
    }
}
