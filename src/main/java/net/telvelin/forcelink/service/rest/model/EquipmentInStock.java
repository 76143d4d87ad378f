/*
 * A store's asset shown as a list row: the ListDisplayModel getters return the matching fields,
 * and compareTo orders rows by code without regard to case.
 */
package net.telvelin.forcelink.service.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.telvelin.forcelink.mobile.model.ListDisplayModel;

// One serialised item (an asset) held in a store.
public class EquipmentInStock implements ListDisplayModel, Comparable<EquipmentInStock> {

    public long id;
    public long storeId;
    public String code;
    public String description;
    public String type;
    public String status;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    @JsonIgnore
    public String getSortCriteria() {
        return "";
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
    public int compareTo(EquipmentInStock o) {
        // String.valueOf turns a null code into the text "null" instead of throwing; for example
        // "abc" sorts before "B12".
        return String.valueOf(code).compareToIgnoreCase(String.valueOf(o.code));
    }
}
