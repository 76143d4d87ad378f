package net.telvelin.forcelink.mobile;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import net.telvelin.forcelink.mobile.model.MobilePositionRecord;

/**
 * Shift tracking. A foreground service (started by ApplicationManager.startLocationService) that
 * takes fixes from LocationManager, keeps the current location and, while tracking, records a
 * MobilePositionRecord (uploaded with the next sync) each time the resource has moved
 * TRACKING_DISTANCE_THRESHOLD metres. Movement and stops feed ApplicationManager's geofencing.
 */
public class LocationService extends Service implements LocationListener {
    private static final String TAG = "LocationService";
    private static final int NOTIFICATION_ID = 8273468;
    // Position type of a tracking fix (a geo code scanned on a barcode screen is recorded as 164).
    private static final long POSITION_TYPE_TRACKING = 165L;
    // How long the resource must stay within the threshold before it counts as stopped.
    private static final long STOPPED_AFTER_SECONDS = 120;

    // Seconds between fixes, and metres moved before a new position is recorded; set from settings.
    public static int LOCATION_TRACKING_INTERVAL = 60;
    public static int TRACKING_DISTANCE_THRESHOLD = 50;

    private static volatile LocationService instance;
    private static volatile boolean tracking;
    private static volatile Location currentLocation;

    private Location lastRecorded;
    private Location stoppedAt;
    private long stoppedSince;
    private volatile int requestedInterval;

    public static LocationService getInstance() {
        return instance;
    }

    public static boolean isRunning(Context context) {
        if (instance != null) return true;
        if (context == null) return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static boolean isTracking() {
        return tracking;
    }

    // The service may start after this call; it takes up tracking in onCreate.
    public static void startTracking() {
        tracking = true;
        if (instance != null) instance.requestUpdates();
    }

    public static void stopTracking() {
        tracking = false;
        if (instance != null) instance.removeUpdates();
    }

    // The latest fix, else the newest last-known location of the enabled providers, else null.
    public static Location getCurrentLocation() {
        if (currentLocation != null) return currentLocation;
        Context context = ApplicationManager.getInstance().getContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            Log.d(TAG, "getCurrentLocation: no location permission");
        }
        return best;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startInForeground();
        if (tracking) requestUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        if (tracking) requestUpdates();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeUpdates();
        tracking = false;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInForeground() {
        Notification notification = new NotificationCompat.Builder(this, "forcelinkLocationNotification")
                .setContentTitle("Forcelink Location Services")
                .setContentText("Your location is tracked while you are on shift.")
                .setSmallIcon(R.drawable.icon)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (RuntimeException e) {
            // API 34 refuses a location foreground service without the location permission.
            Log.e(TAG, "startForeground refused", e);
            stopSelf();
        }
    }

    // Registers for fixes on GPS, or on the network provider while GPS is off.
    private void requestUpdates() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        lm.removeUpdates(this);
        requestedInterval = LOCATION_TRACKING_INTERVAL;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "requestUpdates: no location permission");
            return;
        }
        String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            Log.d(TAG, "requestUpdates: no location provider enabled");
            return;
        }
        lm.requestLocationUpdates(provider, requestedInterval * 1000L, 0, this, Looper.getMainLooper());
        Log.d(TAG, "tracking on " + provider + " every " + requestedInterval + "s");
    }

    private void removeUpdates() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        currentLocation = location;
        if (!tracking) return;
        if (lastRecorded != null && lastRecorded.distanceTo(location) < TRACKING_DISTANCE_THRESHOLD) return;
        Log.d(TAG, "recording position " + location.getLatitude() + "," + location.getLongitude());
        new MobilePositionRecord(location.getLatitude(), location.getLongitude(), POSITION_TYPE_TRACKING).insert();
        Location previous = lastRecorded;
        lastRecorded = location;
        if (previous != null) ApplicationManager.getInstance().onResourceMoved(previous, location);
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        if (tracking) requestUpdates();
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        if (tracking) requestUpdates();
    }

    /**
     * Called every 10 s by the sync thread. Once the resource has stayed within
     * TRACKING_DISTANCE_THRESHOLD of one spot for STOPPED_AFTER_SECONDS, ApplicationManager is told
     * how long it has been stopped there. A changed tracking interval is applied here too.
     */
    public void checkStopped() {
        if (!tracking) return;
        if (requestedInterval != LOCATION_TRACKING_INTERVAL) {
            new Handler(Looper.getMainLooper()).post(this::requestUpdates);
        }
        Location location = currentLocation;
        if (location == null) return;
        long now = System.currentTimeMillis();
        if (stoppedAt == null || stoppedAt.distanceTo(location) > TRACKING_DISTANCE_THRESHOLD) {
            stoppedAt = location;
            stoppedSince = now;
            return;
        }
        long stoppedSeconds = (now - stoppedSince) / 1000;
        if (stoppedSeconds >= STOPPED_AFTER_SECONDS) {
            ApplicationManager.getInstance().onResourceStopped(location, stoppedSeconds);
        }
    }
}
