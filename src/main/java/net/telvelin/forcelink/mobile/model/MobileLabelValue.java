/*
 * Describes a serialisable list entry that pairs an id with a label, a value and a distance. It
 * shows itself through the ListDisplayModel methods, with the label as the code and the value as
 * the description. It has no cache or record format of its own. Ordering comes from compareTo,
 * which puts the nearest entry first once callers have set the distances.
 */
package net.telvelin.forcelink.mobile.model;

import java.io.Serializable;

// A server-sent list entry (e.g. a store holding stock): id, label, value and the distance (metres) from the resource.
public class MobileLabelValue implements ListDisplayModel, Comparable<MobileLabelValue>, Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String label;
    private String value;
    /**
     * Only compareTo reads this field; it stays 0.0 until setDistanceFromResource is called.
     */
    private double distanceFromResource;

    public MobileLabelValue() {
    }

    public MobileLabelValue(long id, String label, String value) {
        this.id = id;
        this.label = label;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public double getDistanceFromResource() {
        return distanceFromResource;
    }

    public void setDistanceFromResource(double distanceFromResource) {
        this.distanceFromResource = distanceFromResource;
    }

    @Override
    public String getCode() {
        return label;
    }

    @Override
    public String getDescription() {
        return value;
    }

    @Override
    public String getSortCriteria() {
        // Returns the same empty string for every entry, so it cannot tell entries apart.
        return "";
    }

    @Override
    public Object getStatus() {
        return null;
    }

    @Override
    public Object getType() {
        return null;
    }

    // Nearest first, then by label.
    @Override
    public int compareTo(MobileLabelValue o) {
        // Distance decides first; Double.compare also puts NaN after every number and -0.0 before
        // 0.0.
        int d = Double.compare(distanceFromResource, o.distanceFromResource);
        if (d != 0) return d;
        // A null label counts as "", so at equal distance it sorts before any non-empty label;
        // e.g. three entries at 120.0 m with labels null, "B", "A" order as null, "A", "B".
        String l1 = label == null ? "" : label;
        String l2 = o.label == null ? "" : o.label;
        return l1.compareTo(l2);
    }

    @Override
    public String toString() {
        return label;
    }
}
