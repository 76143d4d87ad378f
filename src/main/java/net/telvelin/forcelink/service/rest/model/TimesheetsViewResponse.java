/*
 * Wraps the user's timesheets in a list that starts empty, so the getter returns an empty list
 * when none are set.
 */
package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// The user's timesheets.
public class TimesheetsViewResponse {

    public List<Timesheet> timesheets = new ArrayList<>();

    public List<Timesheet> getTimesheets() {
        return timesheets;
    }
}
