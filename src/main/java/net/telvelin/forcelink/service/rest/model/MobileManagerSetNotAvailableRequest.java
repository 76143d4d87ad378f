/*
 * Request body naming the resources and the date; the full constructor stores the list reference
 * it is given, not a copy.
 */
package net.telvelin.forcelink.service.rest.model;

import java.util.List;

// Marks resources not available from date (epoch ms).
public class MobileManagerSetNotAvailableRequest {

    public List<Long> resourceIds;
    public long date;

    public MobileManagerSetNotAvailableRequest() {
    }

    public MobileManagerSetNotAvailableRequest(List<Long> resourceIds, long date) {
        this.resourceIds = resourceIds;
        this.date = date;
    }
}
