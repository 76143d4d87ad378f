package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// The resources a manager can allocate work to.
public class MobileManagerResources {

    public List<MobileManagerResource> resources = new ArrayList<>();

    public List<MobileManagerResource> getResources() {
        return resources;
    }
}
