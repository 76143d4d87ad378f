/*
 * Draws the open work docs of every doc type as coloured markers and keeps them in markers, so
 * each redraw first removes the old ones. onMapCleared does the drawing; onMapReady calls it
 * directly only while there is no location fix. The camera centres on the first marker once, and
 * only when there is no fix. Each marker's tag holds its doc. Tapping a marker sets the doc as the
 * current one on applicationManager and opens WorkDocOptionsController.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.MenuEnum;

/**
 * The user's open work docs as markers on the map (work orders red, requests azure, quotations
 * green). A tap on a marker opens the doc's menu; a long press offers what AbstractMapController
 * creates there.
 */
public class WorkDocMapController extends AbstractMapController {

    private static final String TAG = "WorkDocMapController";
    /**
     * The hue is HUES[docType % 3]: type 0 is red, 1 azure and 2 green, and a type of 4 would
     * reuse azure.
     */
    private static final float[] HUES = {BitmapDescriptorFactory.HUE_RED, BitmapDescriptorFactory.HUE_AZURE, BitmapDescriptorFactory.HUE_GREEN};

    private final List<Marker> markers = new ArrayList<>();
    /**
     * Set after the first centring, so later redraws never move the camera.
     */
    private boolean centred;

    @Override
    public List<MenuEnum> getAdditionalLayers() {
        // This map adds no extra layers.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws the docs before (or without) a location fix, and again after a doc has changed.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Without a location fix, the docs are drawn here at once.
        if (currentLatLng == null) onMapCleared();
    }

    /** (Re)draws one marker per open work doc that has a position. */
    @Override
    public void onMapCleared() {
        for (Marker marker : markers) marker.remove();
        markers.clear();
        for (int docType : MobileWorkDoc.ALL_DOCTYPEIDS) {
            for (MobileWorkDoc doc : MobileWorkDoc.getWorkDocs(docType)) {
                // A position of 0,0 counts as none. Such docs get no marker and are not counted in
                // the subtitle.
                if (doc.getLatitude() == 0 && doc.getLongitude() == 0) continue;
                Marker marker = gMap.addMarker(new MarkerOptions()
                        .position(new LatLng(doc.getLatitude(), doc.getLongitude()))
                        .title(doc.getListText())
                        .snippet(doc.getStatus() == null ? "" : doc.getStatus().getDescription())
                        .icon(BitmapDescriptorFactory.defaultMarker(HUES[docType % HUES.length])));
                marker.setTag(doc);
                markers.add(marker);
            }
        }
        blueBlockSubtitle.setText(getLabel("subtitle", String.valueOf(markers.size())));
        if (!centred && currentLatLng == null && !markers.isEmpty()) {
            // Zooms to level 12 on the first marker drawn.
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 12));
            centred = true;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker whose tag is not a doc returns false, leaving the map's default marker
        // handling.
        if (!(marker.getTag() instanceof MobileWorkDoc)) return false;
        MobileWorkDoc doc = (MobileWorkDoc) marker.getTag();
        // Other screens read the current doc from these fields; WorkDocDetailsController uses them
        // for its lookup.
        applicationManager.currentDocType = doc.getDocType();
        applicationManager.currentWorkDocId = doc.getId();
        Intent intent = new Intent(this, WorkDocOptionsController.class);
        intent.putExtra("docTypeId", doc.getDocType());
        intent.putExtra("workDocId", doc.getId());
        startActivity(intent);
        return true;
    }
}
