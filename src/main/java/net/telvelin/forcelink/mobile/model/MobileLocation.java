package net.telvelin.forcelink.mobile.model;

// A model with a position, sortable by its distance (metres) from the resource.
public interface MobileLocation {

    double getLatitude();

    double getLongitude();

    double getDistanceFromResource();

    void setDistanceFromResource(double distanceFromResource);

    String getLandmarkName();

    MobileAddress getAddress();
}
