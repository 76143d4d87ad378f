/*
 * Holds one latitude and longitude pair as a mutable bean with a no-argument constructor and
 * getters and setters, so it can be filled by property and serialized.
 */
package net.telvelin.forcelink.mobile.util;

import java.io.Serializable;

// A position (degrees) of a work doc's waypoints; a JSON bean that also travels in Intents.
public class LatLng implements Serializable {

    /**
     * Fixed so that serialized instances keep matching the class.
     */
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;

    public LatLng() {
    }

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Latitude first, no space, e.g. "52.5,13.4".
        return latitude + "," + longitude;
    }
}
