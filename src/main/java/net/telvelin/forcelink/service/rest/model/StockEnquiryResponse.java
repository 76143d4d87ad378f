/*
 * One reply holding three lists, each starting empty, with getters for each. Two derived views
 * read viewCountResults: a filter to one material type, and a per-type sum that @JsonIgnore keeps
 * out of written JSON. toString reports only the list sizes.
 */
package net.telvelin.forcelink.service.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telvelin.forcelink.mobile.model.MobileLabelValue;

// Stock enquiry: the stores holding stock (global level), the equipment in a store, or the per-material counts.
public class StockEnquiryResponse {

    public List<MobileLabelValue> storesResults = new ArrayList<>();
    public List<EquipmentInStock> equipmentResults = new ArrayList<>();
    public List<StockCount> viewCountResults = new ArrayList<>();

    public List<MobileLabelValue> getStoresResults() {
        return storesResults;
    }

    public List<EquipmentInStock> getEquipmentResults() {
        return equipmentResults;
    }

    public List<StockCount> getViewCountResults() {
        return viewCountResults;
    }

    /**
     * Returns a new list, so callers can change it without touching viewCountResults; counts of
     * types 3, 5 and 3 asked for type 3 give the first and the third.
     */
    public List<StockCount> getViewCountResultsForMaterialType(long materialTypeId) {
        List<StockCount> list = new ArrayList<>();
        for (StockCount c : viewCountResults) {
            if (c.materialTypeId == materialTypeId) list.add(c);
        }
        return list;
    }

    // One row per material type, in the order the counts come, with the counts summed.
    @JsonIgnore
    public List<GroupedStockCount> getStockCountResultsByMaterial() {
        // LinkedHashMap keeps the types in first-seen order, keyed by materialTypeId so that a
        // type seen again reuses its group.
        Map<Long, GroupedStockCount> groups = new LinkedHashMap<>();
        for (StockCount c : viewCountResults) {
            GroupedStockCount g = groups.get(c.materialTypeId);
            if (g == null) {
                g = new GroupedStockCount();
                g.materialTypeId = c.materialTypeId;
                // A group takes its description from the first count of that type; the
                // materialType of later counts of the same type is not read.
                g.description = c.materialType;
                groups.put(c.materialTypeId, g);
            }
            // For example, counts 4 and 6 for type 7 and 2 for type 9 give rows (7, 10) then (9,
            // 2).
            g.count += c.count;
        }
        return new ArrayList<>(groups.values());
    }

    @Override
    public String toString() {
        return "StockEnquiryResponse{stores=" + storesResults.size() + ", equipment=" + equipmentResults.size() + ", counts=" + viewCountResults.size() + "}";
    }
}
