/*
 * An editable timesheet entry: setters let a form fill the id, timesheet, activity type,
 * description, times and notes field by field, and toString gives the description. Getters exist
 * for most fields, but description and endDate are read only through the public fields.
 */
package net.telvelin.forcelink.service.rest.model;

import java.io.Serializable;

// One activity on a timesheet: times in epoch ms. id 0 means not yet created.
public class TimesheetEntry implements Serializable {

    public long id;
    public long timesheetId;
    public long activityTypeId;
    public String description;
    public long startDate;
    public long endDate;
    public String notes;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimesheetId() {
        return timesheetId;
    }

    public void setTimesheetId(long timesheetId) {
        this.timesheetId = timesheetId;
    }

    public long getActivityTypeId() {
        return activityTypeId;
    }

    public void setActivityTypeId(long activityTypeId) {
        this.activityTypeId = activityTypeId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Returns description, which is null until set, so string concatenation then shows the text
     * "null".
     */
    @Override
    public String toString() {
        return description;
    }
}
