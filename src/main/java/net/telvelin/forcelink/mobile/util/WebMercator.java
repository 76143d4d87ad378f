/*
 * Converts degrees to projected metres by scaling both axes with HALF_EQUATOR.
 */
package net.telvelin.forcelink.mobile.util;

// Spherical (Web) Mercator projection, EPSG:3857 / wkid 102100, in metres.
public class WebMercator {

    private static final double HALF_EQUATOR = 20037508.342789244;

    public static double longitudeToX(double longitude) {
        return longitude * HALF_EQUATOR / 180;
    }

    /**
     * Latitude 0 gives log(tan(π/4)) = 0, so the equator maps to y 0; y grows without bound
     * towards ±90 degrees.
     */
    public static double latitudeToY(double latitude) {
        return Math.log(Math.tan((90 + latitude) * Math.PI / 360)) / Math.PI * HALF_EQUATOR;
    }
}
