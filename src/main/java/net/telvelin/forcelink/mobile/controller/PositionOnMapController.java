/*
 * Lets the user pick a location for the current work doc on a map. initialize seeds picked from
 * the doc's coordinates, and each resume asks for the map. onMapReady, and any later call to
 * onMapCleared, redraws the one marker, centring on it the first time only. A long press moves
 * picked, redraws the marker and asks for confirmation. Yes finishes with the coordinates.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;

/**
 * Picks a point on the map for the current work doc's location: the doc's present position is
 * marked, a long press moves the mark and, once confirmed, returns RESULT_OK with latitude and
 * longitude.
 */
public class PositionOnMapController extends AbstractMapController {

    private static final String TAG = "PositionOnMapController";

    /**
     * Null until the doc has coordinates or the user long-presses.
     */
    private LatLng picked;
    private Marker marker;
    /**
     * Makes the camera jump to the pick only once, so later redraws keep the user's view.
     */
    private boolean centred;

    // The work map's layout serves: header, map and layers button.
    @Override
    protected void getLayout() {
        layoutId = R.layout.workdocmapcontroller;
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        blueBlockSubtitle.setText(getLabel("subtitle"));
        MobileWorkDoc doc = MobileWorkDoc.get(applicationManager.currentDocType, applicationManager.currentWorkDocId);
        // A position of exactly 0, 0 counts as none, so no marker is placed and the map is not
        // centred.
        if (doc != null && (doc.getLatitude() != 0 || doc.getLongitude() != 0)) {
            picked = new LatLng(doc.getLatitude(), doc.getLongitude());
        }
    }

    @Override
    public List<MenuEnum> getAdditionalLayers() {
        // Null: this screen adds no extra map layers.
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
        // The marker is drawn here only while currentLatLng is null.
        if (currentLatLng == null) onMapCleared();
    }

    @Override
    public void onMapCleared() {
        // The previous marker is removed first, so at most one is ever shown.
        if (marker != null) marker.remove();
        marker = picked == null ? null : gMap.addMarker(new MarkerOptions().position(picked).title(getLabel("marker")));
        if (!centred && currentLatLng == null && picked != null) {
            // Zoom level 15 is used for this one-off centring on the picked point.
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(picked, 15));
            centred = true;
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        picked = latLng;
        onMapCleared();
        // Locale.US keeps a decimal point on any device locale: -33.9249, 18.4241 gives
        // "-33.924900, 18.424100".
        String position = String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
        // "No" keeps the moved marker but returns nothing; another long press asks again.
        showAlert(getLabel("confirmMessage", position), getLabel("title"), Labels.get("YES"), (dialog, which) -> {
            Intent data = new Intent();
            data.putExtra("latitude", latLng.latitude);
            data.putExtra("longitude", latLng.longitude);
            setResult(RESULT_OK, data);
            finish();
        }, Labels.get("NO"), (dialog, which) -> dialog.dismiss());
    }
}
