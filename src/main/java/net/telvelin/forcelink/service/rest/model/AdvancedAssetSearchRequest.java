/*
 * Request body for an asset search: the no-argument constructor leaves every field at its default,
 * and the other sets all nine in declaration order. The fields are public, so a JSON mapper can
 * read and fill them directly, and the lists are stored as given rather than copied.
 */
package net.telvelin.forcelink.service.rest.model;

import java.util.List;

// Asset search by text, type, special locations, customers and a radius around a point.
public class AdvancedAssetSearchRequest {

    public String searchString;
    public String searchBy;
    public Long assetTypeId;
    public List<Long> specialLocationIds;
    public List<Long> customerIds;
    /**
     * These three are primitives, so an unset request holds 0 for each, unlike the Long and list
     * fields, which hold null.
     */
    public double longitude;
    public double latitude;
    public double radius;
    public String selectedRadios;

    public AdvancedAssetSearchRequest() {
    }

    public AdvancedAssetSearchRequest(String searchString, String searchBy, Long assetTypeId, List<Long> specialLocationIds, List<Long> customerIds,
                                      double longitude, double latitude, double radius, String selectedRadios) {
        this.searchString = searchString;
        this.searchBy = searchBy;
        this.assetTypeId = assetTypeId;
        this.specialLocationIds = specialLocationIds;
        this.customerIds = customerIds;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radius = radius;
        this.selectedRadios = selectedRadios;
    }
}
