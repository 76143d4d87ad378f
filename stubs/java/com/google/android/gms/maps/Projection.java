// Stand-in for Google Maps' Projection (not served): the visible region from the camera and the map view's size (Web Mercator, 256dp tiles).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
    }

    /**
     * Works the region out from the camera's target and zoom and the view's size, or the screen's
     * size before layout; the Maps library reports what its renderer drew.
     */
    public VisibleRegion getVisibleRegion() {
        DisplayMetrics dm = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
        double w = view != null && view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
        double h = view != null && view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
        double world = 256 * Math.pow(2, camera.zoom) * dm.density;
        double cx = (camera.target.longitude + 180) / 360 * world;
        double cy = mercatorY(camera.target.latitude) * world;
        double west = -180, east = 179.9999999;
        if (w < world) {
            west = (cx - w / 2) / world * 360 - 180;
            east = (cx + w / 2) / world * 360 - 180;
        }
        double north = latitude(Math.max(0, (cy - h / 2) / world));
        double south = latitude(Math.min(1, (cy + h / 2) / world));
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }
}
