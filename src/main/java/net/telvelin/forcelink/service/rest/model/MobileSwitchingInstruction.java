package net.telvelin.forcelink.service.rest.model;

import java.io.Serializable;

// One switching step of an outage work order; reportTime is set once it has been reported done.
public class MobileSwitchingInstruction implements Serializable {

    public long id;
    public long workOrderId;
    public long timeStamp;
    public String instruction;
    public Long reportTime;
    public String permitNo;

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getInstruction() {
        return instruction;
    }

    public Long getReportTime() {
        return reportTime;
    }

    public String getPermitNo() {
        return permitNo;
    }
}
