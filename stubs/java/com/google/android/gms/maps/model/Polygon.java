// Stand-in for Google Maps' Polygon (not served): a polygon the stand-in GoogleMap keeps, with its tag and clickability.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    /**
     * Shares its options, so later changes to them show here; the real polygon keeps a copy.
     */
    private final PolygonOptions options;
    private final List<Polygon> owner;
    private Object tag;
    private boolean clickable;

    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.options = options;
        this.owner = owner;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        owner.remove(this);
    }
}
