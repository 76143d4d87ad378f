/*
 * Holds the entries list, which starts empty so that getTimesheetEntries returns a list when
 * nothing was set.
 */
package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// The entries of one timesheet.
public class TimesheetEntriesViewResponse {

    public List<TimesheetEntry> timesheetEntries = new ArrayList<>();

    public List<TimesheetEntry> getTimesheetEntries() {
        return timesheetEntries;
    }
}
