/*
 * One summed row per material type: StockEnquiryResponse.getStockCountResultsByMaterial creates
 * these and adds each matching StockCount's count into count.
 */
package net.telvelin.forcelink.service.rest.model;

import net.telvelin.forcelink.mobile.model.DescriptionCount;

// Stock counts summed over one material type.
public class GroupedStockCount implements DescriptionCount {

    public long materialTypeId;
    public String description;
    public int count;

    public long getMaterialTypeId() {
        return materialTypeId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * count starts at 0, so the grouping code can add into it without first setting it.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
