/*
 * Request body for a work doc search, built empty for a mapper or filled in one call by the full
 * constructor, which keeps the list reference it is given.
 */
package net.telvelin.forcelink.service.rest.model;

import java.util.List;

// Work doc search by type, code, transmission assets and a radius around a point.
public class AdvancedWorkDocSearchRequest {

    /**
     * A primitive int, so a request built with the empty constructor carries 0 here rather than
     * null.
     */
    public int docType;
    public String docCode;
    public List<Long> transmissionAssetIds;
    public double longitude;
    public double latitude;
    public double radius;
    public boolean highlightWorkOrders;

    public AdvancedWorkDocSearchRequest() {
    }

    public AdvancedWorkDocSearchRequest(int docType, String docCode, List<Long> transmissionAssetIds, double longitude, double latitude, double radius,
                                        boolean highlightWorkOrders) {
        this.docType = docType;
        this.docCode = docCode;
        this.transmissionAssetIds = transmissionAssetIds;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.highlightWorkOrders = highlightWorkOrders;
    }
}
