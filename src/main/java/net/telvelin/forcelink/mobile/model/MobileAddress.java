/*
 * Holds the location data of a work doc or asset: a point, start and end coordinates, waypoints
 * and up to eight numbered address lines. The address lines sit in a plain array that the 1-based
 * accessors index and grow as needed. The waypoint list is created on first read and kept, so
 * additions through the getter persist. The class is Serializable, so an instance can be passed
 * whole.
 */
package net.telvelin.forcelink.mobile.model;

import java.io.Serializable;
import java.util.ArrayList;

import net.telvelin.forcelink.mobile.util.LatLng;

// The position and postal address of a work doc or asset (address lines numbered 1..8).
public class MobileAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is both the default number of address lines and the minimum size of the array when
     * setAddressField grows it.
     */
    public static final int ADDRESS_FIELD_COUNT = 8;

    private double latitude;
    private double longitude;
    private String description;
    /**
     * Starts as eight null lines, so getAddressField returns null for any line not yet set.
     */
    private String[] addressFields = new String[ADDRESS_FIELD_COUNT];
    private double startLat;
    private double startLong;
    private double endLat;
    private double endLong;
    private String rawAccurateGPSData;
    private ArrayList<LatLng> waypoints;

    public MobileAddress() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getAddressFields() {
        // Returns the array itself, so writes into it change this address directly.
        return addressFields;
    }

    public void setAddressFields(String[] addressFields) {
        this.addressFields = addressFields;
    }

    // 1-based; null past the end.
    public String getAddressField(int i) {
        // For example, i = 0 or i = 9 on an eight-line array returns null instead of throwing.
        if (addressFields == null || i < 1 || i > addressFields.length) return null;
        return addressFields[i - 1];
    }

    // 1-based; the array grows to hold line i.
    public void setAddressField(int i, String value) {
        // A null array is treated as empty, so the growth step below replaces it.
        if (addressFields == null) addressFields = new String[0];
        if (i > addressFields.length) {
            String[] a = new String[Math.max(i, ADDRESS_FIELD_COUNT)];
            System.arraycopy(addressFields, 0, a, 0, addressFields.length);
            addressFields = a;
        }
        // i must be at least 1, because i = 0 indexes -1 and throws.
        addressFields[i - 1] = value;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public double getStartLong() {
        return startLong;
    }

    public void setStartLong(double startLong) {
        this.startLong = startLong;
    }

    public double getEndLat() {
        return endLat;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public double getEndLong() {
        return endLong;
    }

    public void setEndLong(double endLong) {
        this.endLong = endLong;
    }

    public String getRawAccurateGPSData() {
        return rawAccurateGPSData;
    }

    public void setRawAccurateGPSData(String rawAccurateGPSData) {
        this.rawAccurateGPSData = rawAccurateGPSData;
    }

    public ArrayList<LatLng> getWaypoints() {
        // Creating and keeping the list means a caller can add waypoints through the returned
        // list.
        if (waypoints == null) waypoints = new ArrayList<LatLng>();
        return waypoints;
    }

    public void setWaypoints(ArrayList<LatLng> waypoints) {
        this.waypoints = waypoints;
    }
}
