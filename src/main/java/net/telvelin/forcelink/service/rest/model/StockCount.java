/*
 * One material's count in one store, with getters for its ids and its serialisable flag, and
 * compareTo sorting by description without regard to case. materialType holds the type's name,
 * which StockEnquiryResponse copies into each GroupedStockCount's description.
 */
package net.telvelin.forcelink.service.rest.model;

import net.telvelin.forcelink.mobile.model.DescriptionCount;

// Stock held of one material in one store, with the material's type.
public class StockCount implements DescriptionCount, Comparable<StockCount> {

    public long materialId;
    public long storeId;
    public long materialTypeId;
    public String materialType;
    public boolean serialisable;
    public int count;
    public String description;

    public long getMaterialId() {
        return materialId;
    }

    public long getStoreId() {
        return storeId;
    }

    public long getMaterialTypeId() {
        return materialTypeId;
    }

    public boolean isSerialisable() {
        return serialisable;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(StockCount o) {
        // A null description compares as the text "null", so such rows sort among the entries that
        // start with n.
        return String.valueOf(description).compareToIgnoreCase(String.valueOf(o.description));
    }
}
