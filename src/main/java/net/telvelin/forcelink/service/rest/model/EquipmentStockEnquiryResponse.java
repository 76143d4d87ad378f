package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// The equipment of one asset type held in a store.
public class EquipmentStockEnquiryResponse {

    public List<EquipmentInStock> equipmentResults = new ArrayList<>();

    public List<EquipmentInStock> getEquipmentResults() {
        return equipmentResults;
    }
}
