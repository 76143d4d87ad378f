package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// Sets the resources allocated to a work doc (the complete set, not changes).
public class MobileManagerAssignResourcesRequest {

    public int workDocType;
    public long workDocId;
    public List<Long> resourceIds = new ArrayList<>();

    public MobileManagerAssignResourcesRequest() {
    }

    public MobileManagerAssignResourcesRequest(int workDocType, long workDocId, List<Long> resourceIds) {
        this.workDocType = workDocType;
        this.workDocId = workDocId;
        this.resourceIds = resourceIds;
    }
}
