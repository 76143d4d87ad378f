package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

// Work request (doc type 1); it keeps its own cache through the doc type.
public class MobileWorkRequest extends MobileWorkDoc {

    private static final long serialVersionUID = -2290145118824415742L;

    public MobileWorkRequest() {
        super(DOCTYPE_WORK_REQUEST);
    }

    public MobileWorkRequest(String record) {
        super(DOCTYPE_WORK_REQUEST);
        MobileWorkOrder.readRecord(this, record);
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return MobileWorkOrder.record(this);
    }
}
