/*
 * Shows the equipment issued to a work doc's bill of materials and not yet installed, and installs
 * the one the user picks under a parent asset. initialize resolves the parent, the optional asset
 * to remove and the work doc from the extras, and closes the screen if the parent or the work doc
 * is missing. onSubmit checks the picked item's type against the parent and, for a swap, that the
 * asset to remove is equipment; it then asks for confirmation. install moves the picked equipment,
 * records an INSTALLED_IN_FIELD line and, for a swap, sends the removed asset to where the
 * installed one was and records RETURNED. It then adds a field note and refreshes the affected
 * assets.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsGroup;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem.TransactionType;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.Labels;

/**
 * The equipment issued to the work doc (extras workDocId, workDocCode) and not yet installed, from
 * its bill of materials. Picking one installs it under the asset of extra id; with extra
 * assetToRemoveId it replaces that asset, which goes back where the installed one came from.
 */
public class InstallAssetFromBOMController extends AbstractListController {

    private static final String TAG = "InstallAssetFromBOMCont";

    private MobileAsset parent;
    /**
     * Null unless the assetToRemoveId extra is positive and that asset exists locally; a non-null
     * value turns the screen into a swap.
     */
    private MobileAsset assetToRemove;
    private MobileWorkDoc workDoc;

    @Override
    public void initialize(Bundle savedInstanceState) {
        parent = MobileAsset.get(getIntent().getLongExtra("id", 0));
        long removeId = getIntent().getLongExtra("assetToRemoveId", 0);
        assetToRemove = removeId > 0 ? MobileAsset.get(removeId) : null;
        // The doc type comes from applicationManager.currentDocType rather than from an extra, so
        // the caller must have set it to match workDocId.
        workDoc = MobileWorkDoc.get(applicationManager.currentDocType, getIntent().getLongExtra("workDocId", 0));
        blueBlockTitle.setText(getLabel(assetToRemove == null ? "title" : "swapTitle"));
        // Both parent and workDoc are used without checks later, so the screen closes as soon as
        // the alert is dismissed.
        if (parent == null || workDoc == null) {
            blueBlockSubtitle.setText("");
            showAlert(getLabel(parent == null ? "assetNotFound" : "workDocNotFound"), null, (dialog, which) -> finish());
            return;
        }
        blueBlockSubtitle.setText(assetToRemove == null ? getLabel("subtitle", parent.getListText())
                : getLabel("swapSubtitle", new String[]{assetToRemove.getListText(), parent.getListText()}));
        MobileBillOfMaterialsGroup bom = workDoc.getBillOfMaterialsGroup();
        // With no bill of materials the list is empty, so onSubmit, and therefore install, can
        // only run when bom is non-null.
        List<MobileAsset> issued = bom == null ? new ArrayList<>() : bom.getAvailableIssuedAssets();
        setListObjects(issued);
    }

    @Override
    public void onSubmit(int index) {
        // The list holds only the assets from getAvailableIssuedAssets, so the cast holds.
        final MobileAsset equipment = (MobileAsset) listObjects.get(index);
        // The picked equipment must have a type, and that type must allow the parent's type as its
        // parent.
        if (equipment.getAssetType() == null || !equipment.getAssetType().canBeChildOfParentTypeId(parent.getAssetTypeId())) {
            showAlert(getLabel("invalidParentType", new String[]{typeOf(equipment), typeOf(parent)}));
            return;
        }
        // A swap is refused when the asset to remove has no type or its type is not equipment.
        if (assetToRemove != null && (assetToRemove.getAssetType() == null || !assetToRemove.getAssetType().isEquipment())) {
            showAlert(getLabel("assetToRemoveNotEquipment", assetToRemove.getCode()));
            return;
        }
        String message = assetToRemove == null ? getLabel("confirmInstall", new String[]{equipment.getListText(), parent.getListText()})
                : getLabel("confirmSwap", new String[]{assetToRemove.getListText(), equipment.getListText()});
        // Nothing changes unless the user chooses YES; NO only closes the dialog.
        showAlert(message, blueBlockTitle.getText().toString(), Labels.get("YES"), (dialog, which) -> install(equipment),
                Labels.get("NO"), (dialog, which) -> dialog.dismiss());
    }

    private void install(MobileAsset equipment) {
        // Read before setParentAsset below changes it; this is where the removed asset is sent in
        // a swap and which asset gets reset afterwards.
        MobileAsset cameFrom = equipment.getParentAsset();
        MobileBillOfMaterialsGroup bom = workDoc.getBillOfMaterialsGroup();
        equipment.setParentAsset(parent);
        equipment.setMovementNotes(workDoc.getCode());
        equipment.setInstalledByWorkOrderId(workDoc.getId());
        bom.addMaterial(equipment, TransactionType.INSTALLED_IN_FIELD);
        // update runs after every field change and the material line, so the saved asset carries
        // the new parent and the work-doc links.
        equipment.update();
        String note;
        if (assetToRemove == null) {
            note = getLabel("installWorkDocNote", new String[]{equipment.getType(), equipment.getCode(), equipment.getSerialNo(),
                    parent.getCode(), parent.getDescription()});
        } else {
            // The removed asset takes the installed one's old place, for example the store or
            // vehicle it was issued from.
            assetToRemove.setParentAsset(cameFrom);
            assetToRemove.setMovementNotes(workDoc.getCode());
            assetToRemove.setRemovedByWorkOrderId(workDoc.getId());
            bom.addMaterial(assetToRemove, TransactionType.RETURNED);
            assetToRemove.update();
            note = getLabel("swapWorkDocNote", new String[]{assetToRemove.getType(), assetToRemove.getCode(), equipment.getType(),
                    equipment.getCode(), assetToRemove.getSerialNo(), equipment.getSerialNo()});
        }
        workDoc.addWorkDocNote(note, MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD);
        // Both the new parent and the old location have changed children, so both are reset.
        parent.reset();
        if (cameFrom != null) cameFrom.reset();
        // Sends the "Asset" update notification after the local changes are saved.
        updateNotification("Asset");
        // The parent's options now list the installed equipment; a swap leaves from the removed
        // asset's options, so the parent's are opened.
        if (assetToRemove != null) {
            Intent intent = new Intent(this, AssetOptionsController.class);
            intent.putExtra("id", parent.getId());
            intent.putExtra("currentDocTypeId", applicationManager.currentDocType);
            intent.putExtra("currentWorkDocId", workDoc.getId());
            startActivity(intent);
        }
        // The screen always closes after an install; a swap also opens the parent's options first.
        finish();
    }

    /**
     * Gives an empty string for an asset without a type, so the invalidParentType message can
     * still be built.
     */
    private static String typeOf(MobileAsset asset) {
        return asset.getAssetType() == null ? "" : asset.getAssetType().getDescription();
    }
}
