/*
 * Builds a grouped list of the equipment held in stores, all from local data. For each store it
 * collects the equipment whose parent id is that store's id, sorts it alphabetically, and adds a
 * header row followed by those items. The list mixes header rows and assets, so a tap checks the
 * row type before it opens the chosen asset's options.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileAsset;

/**
 * The equipment held in the user's stores (fetched by getAllStoreAssets before this opens),
 * listed under each store. A tap opens the equipment's options.
 */
public class EquipmentInStockController extends AbstractListController {

    private static final String TAG = "EquipmentInStockControl";

    @Override
    public void initialize(Bundle savedInstanceState) {
        blueBlockTitle.setText(getLabel("title"));
        List<MobileAsset> equipment = MobileAsset.getAllStoreEquipment();
        List<Object> rows = new ArrayList<>();
        for (MobileAsset store : MobileAsset.getAllStores()) {
            List<MobileAsset> held = new ArrayList<>();
            for (MobileAsset item : equipment) {
                // An item is listed under a store only when its parent id matches that store's id;
                // items whose parent is not in getAllStores appear under no store.
                if (item.getParentAssetId() == store.getId()) held.add(item);
            }
            // A store with no equipment gets no header, so empty groups never show.
            if (held.isEmpty()) continue;
            AbstractMobileModel.sortAlphabetically(held);
            // The header shows the store's description and how many items follow it, for example
            // "Main store" and "3".
            rows.add(new GroupSeparator(getLabel("store", new String[]{store.getDescription(), "" + held.size()})));
            rows.addAll(held);
        }
        // This count is every item from getAllStoreEquipment, so it can be higher than the number
        // of rows listed under stores.
        blueBlockSubtitle.setText(getLabel("subtitle", "" + equipment.size()));
        setListObjects(rows);
    }

    @Override
    public void onSubmit(int index) {
        Object entry = listObjects.get(index);
        // Header rows share the index space with assets, so a tap on a header does nothing.
        if (entry instanceof MobileAsset) {
            startController(AssetOptionsController.class, ((MobileAsset) entry).getId());
        }
    }
}
