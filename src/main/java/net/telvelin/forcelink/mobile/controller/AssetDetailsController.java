/*
 * Builds a read-only detail screen from one cached asset. initialize looks the asset up once and
 * sets the header. It then feeds each field through add, which drops any row whose label is blank
 * or whose value is empty. The server's detail lines go straight to addDetail without that label
 * check. With no asset, an alert is shown instead and its button closes the screen.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Read-only details of the asset of extra id: one row per value whose label is set (custom
 * fields show when their label customN / customLookupN / customDateN is set), then the detail
 * lines the server gives the asset ("caption: value").
 */
public class AssetDetailsController extends AbstractDetailsController {

    private static final String TAG = "AssetDetailsController";

    @Override
    public void initialize(Bundle savedInstanceState) {
        // A missing extra reads as 0 and is looked up like any other id; the null check below
        // covers an id with no cached asset.
        MobileAsset asset = MobileAsset.get(getIntent().getLongExtra("id", 0));
        blueBlockTitle.setText(getLabel("title"));
        if (asset == null) {
            blueBlockSubtitle.setText("");
            // Returning here adds no rows; finish runs only when the alert's button is pressed.
            showAlert(getLabel("assetNotFound"), null, (dialog, which) -> finish());
            return;
        }
        blueBlockSubtitle.setText(asset.getListText());
        add("code", asset.getCode());
        add("description", asset.getDescription());
        // Related objects may be absent, so a null value is passed instead, and add then skips the
        // row.
        add("type", asset.getAssetType() == null ? null : asset.getAssetType().getDescription());
        add("status", asset.getAssetStatus() == null ? null : asset.getAssetStatus().getDescription());
        add("serialNo", asset.getSerialNo());
        add("modelNumber", asset.getModelNumber());
        add("parent", asset.getParentAsset() == null ? null : asset.getParentAsset().getListText());
        add("address", asset.getAddress() == null ? null : asset.getAddress().getDescription());
        // A position of exactly 0, 0 counts as no location; latitude -26.2 with longitude 0 still
        // shows "-26.2, 0.0".
        if (asset.getLatitude() != 0 || asset.getLongitude() != 0) {
            add("location", asset.getLatitude() + ", " + asset.getLongitude());
        }
        add("movementNotes", asset.getMovementNotes());
        for (int i = 1; i <= MobileAsset.CUSTOM_FIELD_COUNT; i++) add("custom" + i, asset.getCustom(i));
        for (int i = 1; i <= MobileAsset.CUSTOM_LOOKUP_FIELD_COUNT; i++) {
            // A lookup id of 0 or less means unset, so getCustomLookup is not called and the row
            // is skipped.
            MobileReferenceList lookup = asset.getCustomLookupId(i) > 0 ? asset.getCustomLookup(i) : null;
            add("customLookup" + i, lookup == null ? null : lookup.getDescription());
        }
        for (int i = 1; i <= MobileAsset.CUSTOM_DATE_FIELD_COUNT; i++) {
            long date = asset.getCustomDate(i);
            // A date of 0 or less means unset and gives no row.
            add("customDate" + i, date > 0 ? DateUtils.formatDateTime(date) : null);
        }
        if (asset.getDetailsText() != null) {
            for (String line : asset.getDetailsText()) {
                if (MobileStringUtils.isBlank(line)) continue;
                // Splits on the first colon only: "Time: 10:30" gives caption "Time" and value
                // "10:30". A line with no colon, or one starting with a colon, is shown whole
                // under an empty caption.
                int colon = line.indexOf(':');
                if (colon > 0) addDetail(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                else addDetail("", line);
            }
        }
    }

    /** A row when the label is set and there is a value. */
    private void add(String key, String value) {
        // Rows built here need a non-blank label for the key; the server's detail lines above are
        // not filtered this way.
        if (!isLabelBlank(key) && !MobileStringUtils.isBlank(value)) addDetail(getLabel(key), value);
    }
}
