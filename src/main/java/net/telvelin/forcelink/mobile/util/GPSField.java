/*
 * Holds a latitude and longitude, shows them to six decimals, and refreshes them from the GPS
 * provider when the refresh button is tapped. performRefreshCoordinates registers the field as a
 * LocationListener. Each fix reaching onLocationChanged is recorded in the raw data and replaces
 * the shown position only when its accuracy beats the best so far in this refresh. Updates stop
 * after the first fix, or, when an accurate coordinate is required, once the best accuracy reaches
 * ACCURATE_METRES; they are also removed when the view leaves its window.
 */
package net.telvelin.forcelink.mobile.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

// A GPS position with a refresh button that takes a fix from the device. When an accurate
// coordinate is required, fixes are taken until one is within ACCURATE_METRES; every fix taken is
// kept in the raw data ("lat,lng,accuracy,time;" each).
public class GPSField extends Item implements LocationListener {

    private static final String TAG = "GPSField";
    static final float ACCURATE_METRES = 10;

    private final TextView valueView;
    private double latitude;
    private double longitude;
    private boolean requiresAccurateCoord;
    private float bestAccuracy = Float.MAX_VALUE;
    private final StringBuilder rawData = new StringBuilder();

    // gpsString: "latitude,longitude", blank for none.
    public GPSField(Context context, String gpsString) {
        this(context, coordinate(gpsString, 0), coordinate(gpsString, 1));
    }

    public GPSField(Context context, double latitude, double longitude) {
        this(context, latitude, longitude, false);
    }

    public GPSField(Context context, double latitude, double longitude, boolean requiresAccurateCoord) {
        super(context, null);
        this.latitude = latitude;
        this.longitude = longitude;
        this.requiresAccurateCoord = requiresAccurateCoord;
        setOrientation(HORIZONTAL);
        valueView = new TextView(context);
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button refresh = new Button(context, Labels.get("REFRESH"));
        refresh.setOnClickListener(v -> performRefreshCoordinates());
        addView(refresh);
        show();
    }

    /**
     * Only a value with exactly two comma-separated parts is read, so " 51.5, -0.12" gives 51.5
     * and -0.12. Anything else gives 0, and a part that is not a number throws
     * NumberFormatException.
     */
    private static double coordinate(String gpsString, int index) {
        String[] parts = MobileStringUtils.isBlank(gpsString) ? new String[0] : gpsString.split(",");
        return parts.length == 2 ? Double.parseDouble(parts[index].trim()) : 0;
    }

    private void show() {
        valueView.setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // "latitude,longitude", or "" while there is no position.
    public String getGpsString() {
        // 0,0 counts as no position, so a fix at exactly that point also reports "".
        return latitude == 0 && longitude == 0 ? "" : latitude + "," + longitude;
    }

    public String getRawAccurateGPSData() {
        return rawData.toString();
    }

    public void setRequiresAccurateCoord(boolean requiresAccurateCoord) {
        this.requiresAccurateCoord = requiresAccurateCoord;
    }

    public void performRefreshCoordinates() {
        // Fixes of this refresh are compared only with each other, not with an earlier refresh's
        // best.
        bestAccuracy = Float.MAX_VALUE;
        try {
            // Fixes are requested at least a second apart, with no minimum distance, and are
            // delivered on the main thread, so onLocationChanged can update the views directly.
            // Without permission or a GPS provider the error is logged and the position stays as
            // it was.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "no GPS fix possible", e);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE - 1;
        // Entries are added across refreshes and include fixes that are not kept; nothing here
        // clears them.
        rawData.append(location.getLatitude()).append(',').append(location.getLongitude()).append(',')
                .append(accuracy).append(',').append(location.getTime()).append(';');
        if (accuracy < bestAccuracy) {
            bestAccuracy = accuracy;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            show();
        }
        // With accuracy required, fixes of 25 m and then 12 m keep updates running, and a 9 m fix
        // is kept and stops them. Without the requirement, the first fix stops them.
        if (!requiresAccurateCoord || bestAccuracy <= ACCURATE_METRES) locationManager().removeUpdates(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps the location manager from calling a view that has left its window.
        locationManager().removeUpdates(this);
        super.onDetachedFromWindow();
    }
}
