/*
 * A user's timesheet as a ListDisplayModel row: code, description and status come from the fields,
 * getSortCriteria is always empty and getType always null, and @JsonIgnore keeps both of these out
 * of written JSON. startDate and endDate have no getters and are read through the public fields.
 */
package net.telvelin.forcelink.service.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import net.telvelin.forcelink.mobile.model.ListDisplayModel;

// One timesheet of the user: its period and approval status.
public class Timesheet implements ListDisplayModel, Serializable {

    public long id;
    public String code;
    public String description;
    public String status;
    public long startDate;
    public long endDate;

    public long getId() {
        return id;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object getStatus() {
        return status;
    }

    @Override
    @JsonIgnore
    public String getSortCriteria() {
        return "";
    }

    @Override
    @JsonIgnore
    public Object getType() {
        return null;
    }
}
