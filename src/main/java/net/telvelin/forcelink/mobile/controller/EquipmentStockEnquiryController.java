/*
 * Runs in two modes, chosen by the assetTypeId extra. With no type (0), it lists the equipment
 * asset types from local data, and picking one starts another instance of this screen with that
 * type's id. With a type, a background task asks the server for that type's stock across all
 * stores. The results are sorted by store and then in their own order, and a header row is added
 * whenever the store changes. Header rows and stock rows share one list.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileAssetType;
import net.telvelin.forcelink.service.rest.model.EquipmentInStock;
import net.telvelin.forcelink.service.rest.model.EquipmentStockEnquiryResponse;

/**
 * Equipment stock across the stores, from the server. Without extra assetTypeId it lists the
 * equipment types; picking one opens the equipment of that type held in each store.
 */
public class EquipmentStockEnquiryController extends AbstractListController {

    private static final String TAG = "EquipmentStockEnquiryCo";

    /**
     * Zero means the type-selection mode; any other value is the type whose stock is shown.
     */
    private long assetTypeId;

    @Override
    public void initialize(Bundle savedInstanceState) {
        assetTypeId = getIntent().getLongExtra("assetTypeId", 0);
        blueBlockTitle.setText(getLabel("title"));
        if (assetTypeId == 0) {
            blueBlockSubtitle.setText(getLabel("selectType"));
            setListObjects(MobileAssetType.getEquipmentAssetTypes());
        } else {
            MobileAssetType type = MobileAssetType.get(assetTypeId);
            // If the type is not cached locally, the subtitle starts empty, and the store count is
            // later appended to that empty text.
            blueBlockSubtitle.setText(type == null ? "" : type.getDescription());
            // The list stays empty until the task's onPostExecute fills it.
            new GetEquipmentStock().execute();
        }
    }

    @Override
    public void onSubmit(int index) {
        Object entry = listObjects.get(index);
        // Only type rows react to a tap; in stock mode the rows are EquipmentInStock or headers,
        // so taps do nothing.
        if (entry instanceof MobileAssetType) {
            Intent intent = new Intent(this, EquipmentStockEnquiryController.class);
            intent.putExtra("assetTypeId", ((MobileAssetType) entry).getId());
            startActivity(intent);
        }
    }

    /** The equipment of the type in every store (storeId 0), grouped under each store. */
    private class GetEquipmentStock extends AsyncTask<Void, Void, EquipmentStockEnquiryResponse> {
        @Override
        protected void onPreExecute() {
            loading();
        }

        @Override
        protected EquipmentStockEnquiryResponse doInBackground(Void... params) {
            try {
                return applicationManager.getMobileService().getEquipmentStock(assetTypeId, 0);
            } catch (Exception e) {
                Log.e(TAG, "getEquipmentStock", e);
                // A null response is how onPostExecute learns that the call failed.
                return null;
            }
        }

        @Override
        protected void onPostExecute(EquipmentStockEnquiryResponse response) {
            ready();
            if (response == null) {
                showAlert(getLabel("serverUnavailable"));
                return;
            }
            // The list is copied so that the sort below does not reorder the response's own list.
            List<EquipmentInStock> equipment = new ArrayList<>(response.getEquipmentResults());
            // Orders by storeId first, so each store's items are next to each other, and then by
            // EquipmentInStock's natural order. For example, store 7 / B, store 3 / A, store 7 / A
            // becomes 3/A, 7/A, 7/B.
            Collections.sort(equipment, (a, b) -> a.storeId != b.storeId ? Long.compare(a.storeId, b.storeId) : a.compareTo(b));
            List<Object> rows = new ArrayList<>();
            // -1 does not match the first item's storeId unless that id is itself -1, so the first
            // item opens a group.
            long storeId = -1;
            for (EquipmentInStock item : equipment) {
                if (item.storeId != storeId) {
                    storeId = item.storeId;
                    MobileAsset store = MobileAsset.get(storeId);
                    // If the store is not cached locally, the header falls back to the "store"
                    // label with its raw id.
                    rows.add(new GroupSeparator(store == null ? getLabel("store", "" + storeId) : store.getDescription()));
                }
                rows.add(item);
            }
            setListObjects(rows);
            // Reads back the type description set in initialize and adds the total, for example
            // "Router" with "5" becomes the subtitle label filled with those two values.
            blueBlockSubtitle.setText(getLabel("subtitle", new String[]{blueBlockSubtitle.getText().toString(), "" + equipment.size()}));
        }
    }
}
