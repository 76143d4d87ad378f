/*
 * Keeps the geometry being captured as one list of map points, which is the only source for what
 * the map shows. Each change (a long press, a marker tap or Clear) edits that list and then calls
 * redraw, which rebuilds every marker, the optional polygon and the subtitle count from it. Points
 * come in and go out as util.LatLng: initialize converts them on the way in and wayPoints converts
 * them on the way out, and the same list is saved when the screen is recreated. The map arrives
 * asynchronously, so redraw leaves the map alone until gMap is set, and onMapReady or onMapCleared
 * draws it once it exists.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;

/**
 * Captures the points of a geometry (geometryType: a point, a line or a polygon) for a work doc or
 * an asset. It starts with the wayPoints given; a long press adds a point (a point geometry keeps
 * only the last), a tap on a point removes it, Clear removes all. Save returns RESULT_OK with
 * wayPoints (ArrayList of util.LatLng) and overwriteActualWorkWaypoints: false only when a work doc
 * that already has a geometry gets this one as an extra geometry.
 */
public class CaptureWaypointsController extends AbstractMapController {

    private static final String TAG = "CaptureWaypointsController";

    /**
     * Map-type copies of the points, in capture order; point i is drawn as a marker titled i+1 and
     * tagged i, so the marker tags must always follow this order.
     */
    private final ArrayList<LatLng> points = new ArrayList<>();
    /**
     * The markers now on the map, one per point, kept so that redraw can remove them before adding
     * new ones.
     */
    private final List<Marker> markers = new ArrayList<>();
    private Polygon polygon;
    private String geometryType;
    /**
     * Set once the camera has moved to the first point, so that later redraws never move it again.
     */
    private boolean centred;

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        geometryType = getIntent().getStringExtra("geometryType");
        if (geometryType == null) geometryType = "";
        // After a recreation the saved list is used instead of the intent's, so points added or
        // removed before the restart are kept.
        ArrayList<net.telvelin.forcelink.mobile.util.LatLng> given = (ArrayList<net.telvelin.forcelink.mobile.util.LatLng>)
                (savedInstanceState != null ? savedInstanceState.getSerializable("wayPoints") : getIntent().getSerializableExtra("wayPoints"));
        points.clear();
        if (given != null) {
            for (net.telvelin.forcelink.mobile.util.LatLng p : given) points.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        // Clear only empties the list; nothing is returned until Save, and an empty list passes
        // the minimum check in save.
        findViewById(R.id.clearButton).setOnClickListener(v -> {
            points.clear();
            redraw();
        });
        findViewById(R.id.submitButton).setOnClickListener(v -> save());
        updateSubtitle();
    }

    /**
     * Matches case-insensitively, so "Point" counts and "MultiPoint" does not; only a single-point
     * geometry is limited to one point.
     */
    private boolean isPoint() {
        String t = geometryType.toLowerCase(Locale.US);
        return t.contains("point") && !t.contains("multi");
    }

    private boolean isPolygon() {
        return geometryType.toLowerCase(Locale.US).contains("polygon");
    }

    /** Fewest points the geometry needs: 1 for points, 2 for a line, 3 for a polygon. */
    private int minimumPoints() {
        String t = geometryType.toLowerCase(Locale.US);
        // Polygon is checked first, so "MultiPolygon" gives 3, "LineString" gives 2, and any other
        // type, including an empty one, gives 1.
        return isPolygon() ? 3 : t.contains("line") ? 2 : 1;
    }

    @Override
    public List<MenuEnum> getAdditionalLayers() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Without a current location the points are drawn at once; the camera move in onMapCleared
        // also needs currentLatLng to be null.
        if (currentLatLng == null) onMapCleared();
    }

    @Override
    public void onMapCleared() {
        redraw();
        // Centres on the first point once, and only when there is no current location to show
        // instead; with no points the camera is left where it is.
        if (!centred && currentLatLng == null && !points.isEmpty()) {
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 16));
            centred = true;
        }
    }

    private void redraw() {
        updateSubtitle();
        // Before the map is ready only the subtitle changes; a later onMapCleared draws the list.
        if (gMap == null) return;
        // All markers and the polygon are rebuilt, so after a removal shifts later points down,
        // each tag again equals its point's current index.
        for (Marker marker : markers) marker.remove();
        markers.clear();
        if (polygon != null) polygon.remove();
        polygon = null;
        for (int i = 0; i < points.size(); i++) {
            Marker marker = gMap.addMarker(new MarkerOptions()
                    .position(points.get(i)).title(String.valueOf(i + 1)));
            marker.setTag(i);
            markers.add(marker);
        }
        // The polygon is drawn only from three points upward; with fewer points, or for a line,
        // only the markers show.
        if (isPolygon() && points.size() >= 3) {
            PolygonOptions options = new PolygonOptions().strokeColor(Color.BLUE).strokeWidth(4).fillColor(0x330000FF);
            for (LatLng p : points) options.add(p);
            polygon = gMap.addPolygon(options);
        }
    }

    private void updateSubtitle() {
        blueBlockSubtitle.setText(getLabel("subtitle", new String[]{geometryType, String.valueOf(points.size())}));
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // A point geometry keeps only the newest press; any other type appends the point in press
        // order.
        if (isPoint()) points.clear();
        points.add(latLng);
        redraw();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!(marker.getTag() instanceof Integer)) return false;
        // The int cast makes this remove(index) and not remove(Object); for example, tapping
        // marker "3" removes points.get(2).
        points.remove((int) (Integer) marker.getTag());
        redraw();
        // Returning true consumes the tap, so the map's default marker handling does not run for
        // the removed marker.
        return true;
    }

    private void save() {
        // An empty list is let through, so Save can clear a geometry; a polygon with 2 points, for
        // example, is refused with a notice naming the minimum of 3.
        if (!points.isEmpty() && points.size() < minimumPoints()) {
            showAlert(getLabel("notEnoughPoints", new String[]{geometryType, String.valueOf(minimumPoints())}));
            return;
        }
        // Only a work-doc caller whose doc already has a geometry, and only with points present,
        // is asked; Yes returns overwrite true and No returns false.
        if ("workDocOptions".equals(getIntent().getStringExtra("callingClass")) && getIntent().getIntExtra("geometryCount", 0) > 0
                && !points.isEmpty()) {
            showAlert(getLabel("overwriteQuestion"), getLabel("title"), Labels.get("YES"), (dialog, which) -> returnPoints(true),
                    Labels.get("NO"), (dialog, which) -> returnPoints(false));
        } else {
            returnPoints(true);
        }
    }

    private void returnPoints(boolean overwrite) {
        Intent data = new Intent();
        data.putExtra("wayPoints", wayPoints());
        data.putExtra("overwriteActualWorkWaypoints", overwrite);
        setResult(RESULT_OK, data);
        finish();
    }

    private ArrayList<net.telvelin.forcelink.mobile.util.LatLng> wayPoints() {
        ArrayList<net.telvelin.forcelink.mobile.util.LatLng> list = new ArrayList<>();
        for (LatLng p : points) list.add(new net.telvelin.forcelink.mobile.util.LatLng(p.latitude, p.longitude));
        return list;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that initialize reads first, so the captured points survive a
        // recreation.
        outState.putSerializable("wayPoints", wayPoints());
    }
}
