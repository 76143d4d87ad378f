package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileLabelValue;

// The documents attached to a record: id, file name (label) and description (value).
public class DocumentsViewResponse {

    public List<MobileLabelValue> documents = new ArrayList<>();

    public List<MobileLabelValue> getDocuments() {
        return documents;
    }
}
