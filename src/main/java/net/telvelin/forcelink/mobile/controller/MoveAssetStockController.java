/*
 * Moves store-held equipment between stores through a form with a code field, a target-store
 * choice and a running count. The target list holds the default store first, then each transfer-in
 * store not already listed. Submitting hands the code to SearchStoreAssets, which calls move with
 * the single match or with the item picked from several. move rejects an unknown target, an item
 * already in the target, and a store locked for stock take. Otherwise it re-parents the equipment,
 * saves it, resets both stores' asset records, and bumps the count.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileStore;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.StringItem;

/**
 * Moves equipment held in a store to another store the user may transfer into. The equipment is
 * found by code or serial number (typed or scanned) among the cached store assets, else on the
 * server. The form stays open for the next item and counts the items moved.
 */
public class MoveAssetStockController extends AbstractFormController {

    private BarcodeField assetCode;
    private ChoiceGroup<MobileStore> toStore;
    private StringItem movedCount;
    /**
     * Counts the moves made while this screen instance lives; it starts at 0 and is not restored
     * from the bundle.
     */
    private int moved = 0;

    @Override
    public void initialize(Bundle savedInstanceState) {
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle"));
        List<MobileStore> stores = new ArrayList<>();
        if (MobileStore.getDefaultStore() != null) stores.add(MobileStore.getDefaultStore());
        long[] transferIn = MobileUser.getCurrentUser().getStoreIdsCanTransferIn();
        if (transferIn != null) {
            for (long id : transferIn) {
                MobileStore store = MobileStore.get(id);
                // contains() stops the default store from being listed twice when it is also a
                // transfer-in store.
                if (store != null && !stores.contains(store)) stores.add(store);
            }
        }
        // With no stores, only a message is shown and no form fields are created.
        if (stores.isEmpty()) {
            append(getLabel("noStores"));
            return;
        }
        assetCode = new BarcodeField(this, getLabel("assetCode"), "", 250, 0);
        // Tapping the field makes it the scan target before scanning starts.
        assetCode.setOnClickListener(v -> {
            currentBarcodeField = assetCode;
            barcodeFieldSelected(this);
        });
        // Also set up front, so a scan done without tapping the field still fills it.
        currentBarcodeField = assetCode;
        append(assetCode);
        toStore = new ChoiceGroup<>(this, getLabel("toStore"));
        toStore.appendAll(stores);
        append(toStore);
        addSubmitButton(false);
        movedCount = new StringItem(this, getLabel("movedCount"), "" + moved);
        append(movedCount);
    }

    @Override
    public void onSubmit() {
        String code = assetCode.getString().trim();
        if (code.isEmpty()) {
            showAlert(getLabel("enterAssetCode"));
            return;
        }
        new SearchStoreAssets(this, this::move).execute(code);
    }

    private void move(MobileAsset equipment) {
        MobileStore to = toStore.getSelectedItem();
        // A store's asset record is looked up with the store's own id, so both share one id; the
        // same holds for the source store below.
        MobileAsset toAsset = to == null ? null : MobileAsset.get(to.getId());
        MobileAsset fromAsset = equipment.getParentAsset();
        MobileStore from = fromAsset == null ? null : MobileStore.get(fromAsset.getId());
        if (toAsset == null) {
            showAlert(getLabel("storeNotFound"));
        } else if (fromAsset != null && fromAsset.getId() == toAsset.getId()) {
            // Source and target are compared by id; the alert names the equipment code and the
            // target store.
            showAlert(getLabel("alreadyInStore", new String[]{equipment.getCode(), to.getDescription()}));
        } else if (to.isBlockStockMovementForStockTake() || (from != null && from.isBlockStockMovementForStockTake())) {
            // A stock-take lock on either end blocks the move. The alert names the target if it is
            // locked, otherwise the source.
            showAlert(getLabel("storeLocked", to.isBlockStockMovementForStockTake() ? to.getDescription() : from.getDescription()));
        } else {
            equipment.setParentAsset(toAsset);
            // The notes name the source store, or an empty string when the equipment had no
            // parent, followed by the target store.
            equipment.setMovementNotes(getLabel("movementNotes", new String[]{fromAsset == null ? "" : fromAsset.getDescription(), to.getDescription()}));
            equipment.update();
            if (fromAsset != null) fromAsset.reset();
            toAsset.reset();
            // Pre-increment, so the first move shows 1.
            movedCount.setText("" + (++moved));
            // The code field is emptied so the form is ready for the next item; the chosen target
            // store is kept.
            assetCode.setString("");
            snackbar(getLabel("moved", new String[]{equipment.getCode(), to.getDescription()}));
        }
    }
}
