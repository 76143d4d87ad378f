package net.telvelin.forcelink.service.rest.model;

// Marks resources available from dateFrom to dateTo (epoch ms); value1 is the shift type.
public class MobileManagerSetAvailableRequest {

    public long[] resourceIds;
    public long dateFrom;
    public long dateTo;
    public long value1;

    public MobileManagerSetAvailableRequest() {
    }

    public MobileManagerSetAvailableRequest(long[] resourceIds, long dateFrom, long dateTo, long value1) {
        this.resourceIds = resourceIds;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.value1 = value1;
    }
}
