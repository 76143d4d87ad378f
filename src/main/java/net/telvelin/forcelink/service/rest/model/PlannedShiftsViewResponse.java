package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// The user's planned shifts (or planned leave).
public class PlannedShiftsViewResponse {

    public List<PlannedShift> plannedShifts = new ArrayList<>();

    public List<PlannedShift> getPlannedShifts() {
        return plannedShifts;
    }
}
