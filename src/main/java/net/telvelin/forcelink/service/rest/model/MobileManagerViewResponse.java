package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// A manager view level: either counts to drill into or the work docs at the bottom level.
public class MobileManagerViewResponse {

    public long viewId;
    public String viewName;
    public List<MobileManagerViewCount> viewCountResults = new ArrayList<>();
    public List<MobileManagerWorkDoc> workDocs = new ArrayList<>();

    public long getViewId() {
        return viewId;
    }

    public String getViewName() {
        return viewName;
    }

    public List<MobileManagerViewCount> getViewCountResults() {
        return viewCountResults;
    }

    public List<MobileManagerWorkDoc> getWorkDocs() {
        return workDocs;
    }
}
