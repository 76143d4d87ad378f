package net.telvelin.forcelink.service.rest.model;

// A planned shift or leave period of the user (also the body of a leave request).
public class PlannedShift {

    public long id;
    public long shiftTypeId;
    public String description;
    public long startDate;
    public long endDate;
    public String notes;

    public PlannedShift() {
    }

    public PlannedShift(long shiftTypeId, long startDate, long endDate, String notes) {
        this.shiftTypeId = shiftTypeId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.notes = notes;
    }

    @Override
    public String toString() {
        return description;
    }
}
