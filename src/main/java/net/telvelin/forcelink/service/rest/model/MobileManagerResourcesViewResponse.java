package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// A manager resources view level: counts to drill into, or the resources at the bottom level.
public class MobileManagerResourcesViewResponse {

    public long viewId;
    public String viewName;
    public List<MobileManagerViewCount> viewCountResults = new ArrayList<>();
    public List<MobileManagerResource> resources = new ArrayList<>();
}
