/*
 * Identity is the id alone: two objects with the same id are equal and hash alike whatever their
 * descriptions, so lists and sets of them match by id.
 */
package net.telvelin.forcelink.service.rest.model;

import java.io.Serializable;

// A resource a manager can allocate work to; equal by id.
public class MobileManagerResource implements Serializable {

    public long id;
    public String description;

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobileManagerResource && ((MobileManagerResource) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
