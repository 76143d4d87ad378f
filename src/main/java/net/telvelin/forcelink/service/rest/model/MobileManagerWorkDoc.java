/*
 * A manager's work doc as a list row: the ListDisplayModel getters expose code, description,
 * status and type, and toString gives the code. notes and allocatedResources start as empty lists
 * rather than null, and allocatedResources holds MobileManagerResource objects, which compare by
 * id.
 */
package net.telvelin.forcelink.service.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.ListDisplayModel;

// A work doc as the manager sees it (docTypeId 0 work order, 1 work request), with its notes and allocated resources.
public class MobileManagerWorkDoc implements ListDisplayModel, Serializable {

    public long id;
    public int docTypeId;
    public String code;
    public String description;
    public String listText;
    public String status;
    public String type;
    /**
     * Read through isGroupedToWorkOrder, the bean-style name for a boolean getter.
     */
    public boolean groupedToWorkOrder;
    public List<String> notes = new ArrayList<>();
    public List<MobileManagerResource> allocatedResources = new ArrayList<>();

    public long getId() {
        return id;
    }

    public int getDocTypeId() {
        return docTypeId;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getListText() {
        return listText;
    }

    @Override
    public Object getStatus() {
        return status;
    }

    @Override
    public Object getType() {
        return type;
    }

    @Override
    @JsonIgnore
    public String getSortCriteria() {
        return "";
    }

    public boolean isGroupedToWorkOrder() {
        return groupedToWorkOrder;
    }

    public List<String> getNotes() {
        return notes;
    }

    public List<MobileManagerResource> getAllocatedResources() {
        return allocatedResources;
    }

    /**
     * Returns code alone, so text built from this object shows only the code, and it is null while
     * code is unset.
     */
    @Override
    public String toString() {
        return code;
    }
}
