/*
 * Holds one polygon's points, attribute map, centroid, distance and source layer, exactly as its
 * creator passes them in. Only the distance can be changed afterwards.
 */
package net.telvelin.forcelink.mobile.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Map;

// One polygon ring of an ArcGIS layer feature, with its properties and its distance from the map centre.
public class PolygonInfoWithDistance {

    private List<LatLng> coordinates;
    private Map<String, String> attributes;
    private LatLng centroid;
    /**
     * The only field with a setter, so the distance can be updated in place, e.g. before
     * re-sorting, without building a new object.
     */
    private double distanceFromCentre;
    private MobileArcGISLayer layer;

    public PolygonInfoWithDistance(List<LatLng> coordinates, Map<String, String> attributes, LatLng centroid, double distanceFromCentre, MobileArcGISLayer layer) {
        // Keeps the given list and map themselves, not copies, so later changes made by the caller
        // show up here.
        this.coordinates = coordinates;
        this.attributes = attributes;
        this.centroid = centroid;
        this.distanceFromCentre = distanceFromCentre;
        this.layer = layer;
    }

    public List<LatLng> getCoordinates() {
        return coordinates;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public LatLng getCentroid() {
        return centroid;
    }

    public double getDistanceFromCentre() {
        return distanceFromCentre;
    }

    public void setDistanceFromCentre(double distanceFromCentre) {
        this.distanceFromCentre = distanceFromCentre;
    }

    public MobileArcGISLayer getLayer() {
        return layer;
    }
}
