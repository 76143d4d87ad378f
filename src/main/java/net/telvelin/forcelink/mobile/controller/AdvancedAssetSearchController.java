/*
 * Builds an asset search form whose subtitle, type choices and parent field depend on an optional
 * parent asset and on a work doc being linked, then runs the search in a background task. Search
 * first turns the customer text into ids of cached customers, asks the server when online and
 * every filter can be sent there, and otherwise, or when the server call fails, filters and
 * distance-sorts the cached assets. Its result, either the server response or an ordered id array,
 * opens AssetsWorkDocsController together with currentWorkDocId.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telvelin.forcelink.mobile.LocationService;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileAssetType;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.TextField;
import net.telvelin.forcelink.service.rest.model.SearchResponse;

/**
 * Asset search by text (matched on code, description or serial number), asset type, parent,
 * customer and distance from the user; with extra parentId only among that asset's children.
 * Online the server searches (advancedSearchAssets), otherwise the cached assets
 * (MobileAsset.advancedSearch); the results open in AssetsWorkDocsController. When a work doc is
 * being linked (AssetOptionsController.linkWorkDocToAsset, extra currentWorkDocId), the doc is
 * passed on so the chosen asset's options offer the link.
 */
public class AdvancedAssetSearchController extends AbstractFormController {

    private static final String TAG = "AdvancedAssetSearchCont";
    /**
     * The order must match the searchBy choices appended in initialize, because onSubmit indexes
     * this array by the selected position.
     */
    private static final String[] SEARCH_BY = {"code", "description", "serialNo"};

    private long parentId;
    private long currentWorkDocId;
    private BarcodeField searchString;
    private ChoiceGroup<String> searchBy;
    private ChoiceGroup<Object> assetType;
    private TextField parentText;
    private TextField customer;
    private TextField radiusKm;

    @Override
    public void initialize(Bundle savedInstanceState) {
        parentId = getIntent().getLongExtra("parentId", 0);
        currentWorkDocId = getIntent().getLongExtra("currentWorkDocId", 0);
        MobileAsset parent = parentId > 0 ? MobileAsset.get(parentId) : null;
        // The work doc is looked up under applicationManager.currentDocType and is used only for
        // the link subtitle.
        MobileWorkDoc workDoc = currentWorkDocId > 0 ? MobileWorkDoc.get(applicationManager.currentDocType, currentWorkDocId) : null;
        blueBlockTitle.setText(getLabel("title"));
        // Subtitle priority: browsing a parent's children, then linking a work doc, then the plain
        // subtitle.
        if (parent != null) blueBlockSubtitle.setText(getLabel("subtitleChildren", parent.getListText()));
        else if (AssetOptionsController.linkWorkDocToAsset && workDoc != null) blueBlockSubtitle.setText(getLabel("subtitleLink", workDoc.getCode()));
        else blueBlockSubtitle.setText(getLabel("subtitle"));

        searchString = new BarcodeField(this, getLabel("searchString"), "", 250, 0);
        searchString.setOnClickListener(v -> {
            currentBarcodeField = searchString;
            barcodeFieldSelected(this);
        });
        // Also set before any tap, so the search text field is the current barcode field from the
        // moment the form opens.
        currentBarcodeField = searchString;
        append(searchString);
        searchBy = new ChoiceGroup<>(this, getLabel("searchBy"));
        for (String by : SEARCH_BY) searchBy.append(getLabel("searchBy." + by));
        append(searchBy);
        assetType = new ChoiceGroup<>(this, getLabel("assetType"));
        // The "any" entry comes first and is not a MobileAssetType, so choosing it sends a null
        // typeId.
        assetType.append(getLabel("anyAssetType"));
        assetType.appendAll(new ArrayList<>(parent != null && parent.getAssetType() != null
                ? MobileAssetType.assetTypesForParentType(parent.getAssetTypeId()) : MobileAssetType.getNonStoreAssetTypes()));
        append(assetType);
        // With a fixed parent there is no parent text field, and onSubmit passes "" in its place.
        if (parent == null) {
            parentText = new TextField(this, getLabel("parent"), "", 250, 0);
            append(parentText);
        }
        customer = new TextField(this, getLabel("customer"), "", 250, 0);
        append(customer);
        radiusKm = new TextField(this, getLabel("radiusKm"), "", 10, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        append(radiusKm);
        addSubmitButton(false);
    }

    @Override
    public void onSubmit() {
        double radius;
        try {
            // A blank radius counts as 0; for example "2.5" gives 2.5, while "abc" shows
            // invalidRadius and cancels the search.
            radius = radiusKm.getString().trim().isEmpty() ? 0 : Double.parseDouble(radiusKm.getString().trim());
        } catch (NumberFormatException e) {
            showAlert(getLabel("invalidRadius"));
            return;
        }
        Location location = LocationService.getCurrentLocation();
        // A location is required only when a radius is given.
        if (radius > 0 && location == null) {
            showAlert(getLabel("noLocation"));
            return;
        }
        Object type = assetType.getSelectedItem();
        // A negative selected index is clamped to 0, which means searching by code.
        new Search(searchString.getString().trim(), SEARCH_BY[Math.max(0, searchBy.getSelectedIndex())],
                type instanceof MobileAssetType ? ((MobileAssetType) type).getId() : null,
                parentText == null ? "" : parentText.getString().trim(), customer.getString().trim(), radius, location).execute();
    }

    private class Search extends AsyncTask<Void, Void, Object> {
        private final String text, by, parentFilter, customerFilter;
        private final Long typeId;
        private final double radius;
        private final Location location;

        Search(String text, String by, Long typeId, String parentFilter, String customerFilter, double radius, Location location) {
            this.text = text;
            this.by = by;
            this.typeId = typeId;
            this.parentFilter = parentFilter;
            this.customerFilter = customerFilter;
            this.radius = radius;
            // A missing location becomes an empty Location reading 0.0 latitude and longitude, so
            // the server and cached searches always have coordinates to read.
            this.location = location == null ? new Location("") : location;
        }

        @Override
        protected void onPreExecute() {
            // Paired with ready() in onPostExecute.
            loading();
        }

        /** The server's SearchResponse, else the ids of the matching cached assets (long[]). */
        @Override
        protected Object doInBackground(Void... params) {
            List<Long> customerIds = new ArrayList<>();
            // Case-insensitive substring match on the list text, description or code; for example
            // "acme" matches code "ACME01".
            if (!customerFilter.isEmpty()) {
                String filter = customerFilter.toUpperCase();
                for (MobileCustomer c : MobileCustomer.getAllCustomers()) {
                    if (contains(c.getListText(), filter) || contains(c.getDescription(), filter) || contains(c.getCode(), filter)) customerIds.add(c.getId());
                }
            }
            // The server filters neither by parent text nor by an unknown customer.
            boolean online = applicationManager.isOnline() && parentFilter.isEmpty() && (customerFilter.isEmpty() || !customerIds.isEmpty());
            if (online) {
                try {
                    List<Long> parentIds = parentId > 0 ? Collections.singletonList(parentId) : new ArrayList<>();
                    SearchResponse response = applicationManager.getMobileService().advancedSearchAssets(text, by, typeId, parentIds, customerIds,
                            radius, null, location.getLongitude(), location.getLatitude());
                    // A null response or an exception falls through to the cached search instead
                    // of failing.
                    if (response != null) return response;
                } catch (Exception e) {
                    Log.e(TAG, "advancedSearchAssets", e);
                }
            }
            List<MobileAsset> assets = MobileAsset.advancedSearch(text, parentFilter, parentId > 0 ? parentId : null,
                    typeId == null ? new ArrayList<>() : Collections.singletonList(typeId), new ArrayList<>(), radius, customerFilter, location);
            // The sort by the user's location sets the order the ids keep in the array below.
            MobileAsset.sort(assets, location);
            // A primitive long array is what putExtra accepts for the assetIdsArray extra.
            long[] ids = new long[assets.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = assets.get(i).getId();
            return ids;
        }

        @Override
        protected void onPostExecute(Object result) {
            ready();
            Intent intent = new Intent(AdvancedAssetSearchController.this, AssetsWorkDocsController.class);
            intent.putExtra("title", getLabel("resultsTitle", text));
            if (result instanceof SearchResponse) intent.putExtra("searchResults", (SearchResponse) result);
            else intent.putExtra("assetIdsArray", (long[]) result);
            intent.putExtra("currentWorkDocId", currentWorkDocId);
            startActivity(intent);
        }
    }

    /**
     * Null-safe: a missing value never matches.
     */
    private static boolean contains(String value, String filter) {
        return value != null && value.toUpperCase().contains(filter);
    }
}
