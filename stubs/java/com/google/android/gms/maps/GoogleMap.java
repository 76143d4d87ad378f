// Stand-in for Google Maps' GoogleMap (not served): keeps markers, polygons, camera and listeners; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnPolygonClickListener polygonClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only stores the flag; the Maps library throws SecurityException when location permission is
     * missing, and this stub never checks.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, fragment.getView());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    /**
     * Applies the move at once, so getCameraPosition shows the new target straight away; the Maps
     * library animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    // A touch on the map, as the renderer would hand it on.
    public void longClick(LatLng latLng) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(latLng);
    }

    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markers.contains(marker) && markerClickListener.onMarkerClick(marker);
    }

    public void clickPolygon(Polygon polygon) {
        if (polygonClickListener != null && polygon.isClickable() && polygons.contains(polygon)) {
            polygonClickListener.onPolygonClick(polygon);
        }
    }
}
