// Stand-in for Google Maps' OnMapReadyCallback (not served): called back by SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
