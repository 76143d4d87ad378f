/*
 * A form that installs one piece of store equipment under a parent asset. The user types or scans
 * a code; on submit, SearchStoreAssets looks it up and passes the asset it finds to
 * confirmInstall. After the user confirms, install checks the type rule and any stock-take lock on
 * the source store, then moves the asset, and records the move on the work doc if one was given.
 * The parent and the source store are reset so they show their new children.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting;
import net.telvelin.forcelink.mobile.model.MobileStore;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.StringItem;

/**
 * Installs equipment taken from the user's store under the asset of extra id. The equipment is
 * found by code or serial number (typed or scanned) among the cached store assets, else on the
 * server. With a work doc (extras workDocId, workDocCode) the move is recorded on it: movement
 * notes, installed-by, a field note and an INSTALLED_IN_FIELD line on its bill of materials.
 */
public class InstallAssetFromStoreFormController extends AbstractFormController {

    private MobileAsset parent;
    private MobileWorkDoc workDoc;
    private String workDocCode;
    private BarcodeField assetCode;

    @Override
    public void initialize(Bundle savedInstanceState) {
        parent = MobileAsset.get(getIntent().getLongExtra("id", 0));
        long workDocId = getIntent().getLongExtra("workDocId", 0);
        // A work doc is loaded only for a positive id, and under
        // applicationManager.currentDocType.
        workDoc = workDocId > 0 ? MobileWorkDoc.get(applicationManager.currentDocType, workDocId) : null;
        // Kept separately from workDoc: the code alone is enough to set movement notes even if the
        // doc itself did not load.
        workDocCode = getIntent().getStringExtra("workDocCode");
        blueBlockTitle.setText(getLabel("title"));
        // Everything else needs the parent, so a missing one ends the screen once the alert is
        // dismissed.
        if (parent == null) {
            blueBlockSubtitle.setText("");
            showAlert(getLabel("assetNotFound"), null, (dialog, which) -> finish());
            return;
        }
        blueBlockSubtitle.setText(getLabel("subtitle", parent.getListText()));
        if (workDoc != null) append(new StringItem(this, getLabel("workDoc"), MobileWorkDoc.getLongTitle(workDoc.getDocType()) + " " + workDoc.getCode()));
        assetCode = new BarcodeField(this, getLabel("assetCode"), "", 250, 0);
        assetCode.setOnClickListener(v -> {
            // Pointing currentBarcodeField at this field decides where a scanned value is written.
            currentBarcodeField = assetCode;
            barcodeFieldSelected(this);
        });
        currentBarcodeField = assetCode;
        append(assetCode);
        addSubmitButton(false);
    }

    @Override
    public void onSubmit() {
        // Surrounding spaces are removed, so input made only of spaces is treated as empty.
        String code = assetCode.getString().trim();
        if (code.isEmpty()) {
            showAlert(getLabel("enterAssetCode"));
            return;
        }
        // The search runs asynchronously and calls confirmInstall with the asset it finds.
        new SearchStoreAssets(this, this::confirmInstall).execute(code);
    }

    private void confirmInstall(final MobileAsset equipment) {
        showAlert(getLabel("confirmInstall", new String[]{equipment.getListText(), storeOf(equipment), parent.getListText()}),
                getLabel("title"), Labels.get("YES"), (dialog, which) -> install(equipment), Labels.get("NO"), (dialog, which) -> dialog.dismiss());
    }

    private String storeOf(MobileAsset equipment) {
        return equipment.getParentAsset() == null ? "" : equipment.getParentAsset().getDescription();
    }

    private void install(MobileAsset equipment) {
        // Captured before the parent changes, for the store lock check, the note text and the
        // reset at the end.
        MobileAsset store = equipment.getParentAsset();
        if (equipment.getAssetType() == null || !equipment.getAssetType().canBeChildOfParentTypeId(parent.getAssetTypeId())) {
            showAlert(getLabel("invalidParentType", new String[]{typeOf(equipment), typeOf(parent)}));
            return;
        }
        // The store asset's id is also used to look up its MobileStore settings; with no parent or
        // no cached store, the lock check is skipped.
        MobileStore fromStore = store == null ? null : MobileStore.get(store.getId());
        // A store blocked for a stock take allows no movement, so nothing is changed.
        if (fromStore != null && fromStore.isBlockStockMovementForStockTake()) {
            showAlert(getLabel("storeLocked", fromStore.getDescription()));
            return;
        }
        equipment.setParentAsset(parent);
        // Movement notes are set only when the workDocCode extra is not blank.
        if (!MobileStringUtils.isBlank(workDocCode)) equipment.setMovementNotes(workDocCode);
        if (workDoc != null) {
            equipment.setInstalledByWorkOrderId(workDoc.getId());
            workDoc.addWorkDocNote(getLabel("installWorkDocNote", new String[]{equipment.getType(), equipment.getCode(), equipment.getSerialNo(),
                    store == null ? "" : store.getDescription(), parent.getCode(), parent.getDescription()}),
                    MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD);
            // The material line is added only when the doc has a bill of materials; the note is
            // added either way.
            if (workDoc.getBillOfMaterialsGroup() != null) {
                workDoc.getBillOfMaterialsGroup().addMaterial(equipment, MobileBillOfMaterialsItem.TransactionType.INSTALLED_IN_FIELD);
            }
        }
        // Saved after the parent, notes and installed-by id are set, so all of them go out in one
        // update.
        equipment.update();
        parent.reset();
        if (store != null) store.reset();
        // The form closes only after the user dismisses the success alert.
        showAlert(getLabel("installed", new String[]{equipment.getCode(), parent.getListText()}), getLabel("title"), (dialog, which) -> finish());
    }

    private static String typeOf(MobileAsset asset) {
        return asset.getAssetType() == null ? "" : asset.getAssetType().getDescription();
    }
}
