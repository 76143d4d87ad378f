package net.telvelin.forcelink.mobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

// Quotation (doc type 2); it keeps its own cache through the doc type.
public class MobileQuotation extends MobileWorkDoc {

    private static final long serialVersionUID = 7351905268822641190L;

    public MobileQuotation() {
        super(DOCTYPE_QUOTATION);
    }

    public MobileQuotation(String record) {
        super(DOCTYPE_QUOTATION);
        MobileWorkOrder.readRecord(this, record);
    }

    @JsonIgnore
    public String getAsStringRecord() {
        return MobileWorkOrder.record(this);
    }
}
