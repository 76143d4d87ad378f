package net.telvelin.forcelink.service.rest.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;

// Online search results: the models found (assets, and work docs linked to them when asked), each typed by className.
public class SearchResponse implements Serializable {

    public List<AbstractMobileModel> results = new ArrayList<>();

    public List<AbstractMobileModel> getResults() {
        return results;
    }
}
