package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// A manager view request: the view (0 = the list of views) and the group values drilled into so far.
public class MobileManagerViewRequest {

    public long viewId;
    public List<String> groupByFilters = new ArrayList<>();

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public void setGroupByFilters(List<String> groupByFilters) {
        this.groupByFilters = groupByFilters;
    }

    @Override
    public String toString() {
        return "MobileManagerViewRequest{viewId=" + viewId + ", groupByFilters=" + groupByFilters + "}";
    }
}
