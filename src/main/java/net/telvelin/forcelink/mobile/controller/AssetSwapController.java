/*
 * Drives a screen that swaps one field asset for another on a work document. The user enters a
 * code for the asset to install and one for the asset to remove, and submitting starts a chain of
 * two background searches. SearchForAssetsToSwap resolves the install code against local store
 * assets, assets issued on the work document and then the server. A single hit feeds
 * SearchEquipmentToRemove, which matches the remove code against equipment linked to the work
 * document. A confirmed match goes to doAssetSwap; no match leads, after the user types details,
 * to doAssetSwapWithoutEquipmentToRemove. Both end in assetSwapCompleted, whose dialog reads the
 * shared equipmentToInstall and equipmentToRemove fields.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileBillOfMaterialsItem;
import net.telvelin.forcelink.mobile.model.MobileReferenceListSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.service.MobileService;
import net.telvelin.forcelink.mobile.util.BarcodeEntryScreen;
import net.telvelin.forcelink.mobile.util.BarcodeField;
import net.telvelin.forcelink.mobile.util.Button;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * Form screen that also implements BarcodeEntryScreen, so either code field can be filled from a
 * scan.
 */
public class AssetSwapController extends AbstractFormController implements BarcodeEntryScreen
        {
    private static final String TAG = "AssetSwapController";
    private BarcodeField assetCodeToInstall;
    private BarcodeField assetCodeToRemove;
    /**
     * Loaded once in initialize from the workDocId extra; later steps add notes and
     * bill-of-materials entries to this object.
     */
    private MobileWorkDoc currentWorkDoc;
    /**
     * Set only when the install search resolves to exactly one asset; the completion dialog's view
     * button opens this asset.
     */
    private MobileAsset equipmentToInstall;
    /**
     * Read by the completion dialog's close handler to decide whether the chosen in-stock status
     * has an asset to go to.
     */
    private MobileAsset equipmentToRemove;

    @Override
    public void initialize(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // The intent extras must hold workDocId, and the document type comes from the application
        // manager's current type.
        currentWorkDoc = MobileWorkDoc.get(applicationManager.currentDocType, extras.getLong("workDocId"));
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(getLabel("subtitle", currentWorkDoc.getCode()));

        assetCodeToInstall = new BarcodeField(this, getLabel("assetCodeToInstall"), "", 250, InputType.TYPE_CLASS_NUMBER);
        // Recording the tapped field in currentBarcodeField before barcodeFieldSelected runs tells
        // the shared scan handling which of the two fields to use.
        assetCodeToInstall.setOnClickListener(l -> {
            currentBarcodeField = assetCodeToInstall;
            barcodeFieldSelected(AssetSwapController.this);
        });
        append(assetCodeToInstall);

        assetCodeToRemove = new BarcodeField(this, getLabel("assetCodeToRemove"), "", 250, InputType.TYPE_CLASS_NUMBER);
        assetCodeToRemove.setOnClickListener(l -> {
            currentBarcodeField = assetCodeToRemove;
            barcodeFieldSelected(AssetSwapController.this);
        });
        append(assetCodeToRemove);

        addSubmitButton(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void searchForAssetsToSwap() {
        SearchForAssetsToSwap task = new SearchForAssetsToSwap(this);
        task.execute();
    }

    private void searchEquipmentToRemove(String assetToRemoveCode) {
        // The task keeps its own references to the install asset and the work document, taken now,
        // so it must be created after equipmentToInstall is set.
        SearchEquipmentToRemove task = new SearchEquipmentToRemove(equipmentToInstall,
                currentWorkDoc, this);
        // Null becomes empty, and an empty code partially matches every linked equipment item in
        // the task's loop, because indexOf of an empty string returns 0.
        if (assetToRemoveCode == null) {
            assetToRemoveCode = "";
        }
        // Example: " ab12 " becomes "AB12", the form that is compared against upper-cased codes
        // and serial numbers.
        assetToRemoveCode = assetToRemoveCode.toUpperCase().trim();
        task.execute(assetToRemoveCode);
    }

    @Override
    public void onSubmit() {
        // The busy state is shown here and again in the task's onPreExecute; onPostExecute clears
        // it with ready().
        loading();
        searchForAssetsToSwap();
    }

    /**
     * Puts the install asset in the remove asset's place and moves the remove asset to the install
     * asset's former parent. It then records both assets on the bill of materials and in a note,
     * and opens the completion dialog. Each check below returns with an alert before any asset is
     * changed.
     */
    private void doAssetSwap(MobileAsset equipmentToInstall, MobileAsset equipmentToRemove) {
        this.equipmentToRemove = equipmentToRemove;
        ApplicationManager.debug("doAssetSwap");
        ApplicationManager.debug("equipmentToInstall=" + equipmentToInstall);
        ApplicationManager.debug("equipmentToRemove=" + equipmentToRemove);

        // 1. issue equipmentToInstall to equipmentToRemove's current func. loc
        // 2. remove equipmentToRemove:
        // - issue it to previous func. loc. of equipmentToInstall
        // - set equipmentToInstall's current func. loc. to previous func. loc. of equipmentToRemove
        // - update workdoc with new and old equipment

        //before setting the new parent, get original parents of both assets
        MobileAsset originalParentOfInstalledEquipment = equipmentToInstall.getParentAsset();
        MobileAsset originalParentOfRemovedEquipment = equipmentToRemove.getParentAsset();
        // If the parent object is not loaded, it is looked up by the stored parent id.
        if(originalParentOfRemovedEquipment == null) originalParentOfRemovedEquipment = MobileAsset.get(equipmentToRemove.getParentAssetId());
        //use old child's parent as new child's parent
        if(originalParentOfRemovedEquipment == null){
            showAlert("Asset swap failed, because parent asset for " + equipmentToRemove.getCode() + " was not found.");
            return;
        }
        // Stops the swap when the install asset is itself the remove asset's parent, because the
        // install asset would then become its own parent.
        if(originalParentOfRemovedEquipment.getId() == equipmentToInstall.getId()){
            showAlert("destinationFuncLocIsEquipmentToInstall");
            return;
        }
        // Only an asset whose type is equipment can be removed on this path.
        if (!equipmentToRemove.getAssetType().isEquipment()) {
            showAlert("equipmentToRemoveIsNotEquipment");
            return;
        }

        // The install asset takes the parent found above, and installedBy links it to this work
        // document.
        equipmentToInstall.setParentAsset(originalParentOfRemovedEquipment);
        equipmentToInstall.setInstalledByWorkOrderId(currentWorkDoc.getId());
        if (currentWorkDoc != null) {
            equipmentToInstall.setMovementNotes(currentWorkDoc.getCode());
            // Two bill-of-materials lines are added: the installed asset as INSTALLED_IN_FIELD and
            // the removed one as RETURNED.
            currentWorkDoc.getBillOfMaterialsGroup().addMaterial(equipmentToInstall, MobileBillOfMaterialsItem.TransactionType.INSTALLED_IN_FIELD);
            currentWorkDoc.getBillOfMaterialsGroup().addMaterial(equipmentToRemove, MobileBillOfMaterialsItem.TransactionType.RETURNED);
        }
        equipmentToInstall.update();

        if (currentWorkDoc != null) {
            equipmentToRemove.setMovementNotes(currentWorkDoc.getCode());
        }
        // The remove asset goes to where the install asset sat before the swap. Unlike the other
        // parent, this value has no id fallback and is used as getParentAsset returned it.
        equipmentToRemove.setParentAsset(originalParentOfInstalledEquipment);
        equipmentToRemove.setRemovedByWorkOrderId(currentWorkDoc.getId());
        equipmentToRemove.update();

        //add asset swap message to workdoc
        String message = getLabel("swapWorkDocNote", new String[]{equipmentToRemove.getAssetType().getDescription(),
                equipmentToRemove.getCode(),
                equipmentToInstall.getAssetType().getDescription(),
                equipmentToInstall.getCode(),
                equipmentToRemove.getSerialNo(),
                equipmentToInstall.getSerialNo()});
        // The label gets six values in this order: removed type, removed code, installed type,
        // installed code, removed serial, installed serial. The note is filed as feedback from the
        // field.
        currentWorkDoc.addWorkDocNote(message, MobileReferenceListSetting.Setting.NOTE_TYPE_FEEDBACK_FROM_FIELD);

        assetSwapCompleted();
    }

    /**
     * Install-only path, used when no linked equipment matches the remove code. The install asset
     * goes into the work document's first asset, and the typed details are kept as a missing-asset
     * note.
     */
    private void doAssetSwapWithoutEquipmentToRemove(MobileAsset equipmentToInstall, String assetToRemoveCode, String assetToRemoveDetails) {
        // None is removed on this path, so the completion dialog's status goes to no earlier asset.
        this.equipmentToRemove = null;
        ApplicationManager.debug("doAssetSwapWithoutEquipmentToRemove");
        ApplicationManager.debug("equipmentToInstall=" + equipmentToInstall);

        // - add equipmentToInstall to workdoc's installed assets
        // - insert into workdoc notes the assetToRemoveDetails

        //before setting the new parent, get original parent
        MobileAsset originalParentOfInstalledEquipment = equipmentToInstall.getParentAsset();

        //install into the workdoc's first asset, which must be a functional location
        MobileAsset destinationFunctionalLocation = null;
        // Only the first id in getAssetIds is considered; a null or empty array leaves the
        // destination null, which fails the check below.
        if (currentWorkDoc.getAssetIds() != null && currentWorkDoc.getAssetIds().length != 0) {
            destinationFunctionalLocation = MobileAsset.get(currentWorkDoc.getAssetIds()[0]);
        }
        if(destinationFunctionalLocation == null || !destinationFunctionalLocation.getAssetType().isFunctionalLocation()){
            showAlert("No valid Functional Location available for equipment installation", "Error");
            return;
        }
        else if(!equipmentToInstall.getAssetType().canBeChildOfParentTypeId(destinationFunctionalLocation.getAssetTypeId())) {
            showAlert("Equipment of type '" + equipmentToInstall.getAssetType().getDescription() +"' cannot be a child of type '"
                    +destinationFunctionalLocation.getAssetType().getDescription()+"'", "Error");
            return;
        }

        equipmentToInstall.setParentAsset(destinationFunctionalLocation);
        equipmentToInstall.setInstalledByWorkOrderId(currentWorkDoc.getId());
        if (currentWorkDoc != null) {
            equipmentToInstall.setMovementNotes(currentWorkDoc.getCode());
            // The note text is the searched code and the typed details joined by ": ", e.g. "AB12:
            // meter broken".
            currentWorkDoc.addWorkDocNote(assetToRemoveCode + ": " + assetToRemoveDetails, MobileReferenceListSetting.Setting.NOTE_TYPE_MISSING_ASSET);
            if (equipmentToInstall.getAssetType().getMaterial() != null) {
                // Here the asset type's material is added with quantity 1, and only when the type
                // has one, rather than the asset itself as in doAssetSwap.
                currentWorkDoc.getBillOfMaterialsGroup().addMaterial(equipmentToInstall.getAssetType().getMaterial(), 1D);
            }
        }
        equipmentToInstall.update();
        assetSwapCompleted();
    }

    /**
     * Builds the completion dialog in code: a message, buttons to open the installed asset or add
     * materials, a choice of in-stock statuses for the removed asset, and a close button. It
     * relies on the swap method that called it having already set equipmentToInstall and
     * equipmentToRemove.
     */
    private void assetSwapCompleted() {
        ApplicationManager.debug("assetSwapCompleted()");
        final int padding;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Labels.get("Alert.info"));
        builder.setCancelable(true);
        Container c = new Container(this);
        builder.setView(c);
        padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);
        final AlertDialog dialog = builder.create();
        try {
            // If the window is missing, only the entry animation is skipped; the exception is
            // logged and the dialog still shows.
            dialog.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
        } catch (NullPointerException e) {
            Log.e(TAG, "showAlert: ", e);
        }
        c.append(getLabel("assetSwapCompleted"));
        Button viewInstalledEquipment = new Button(this, Labels.get("Button.viewInstalledEquipment"));
        viewInstalledEquipment.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
        viewInstalledEquipment.setPadding(padding, padding, padding, 0);
        c.append(viewInstalledEquipment);
        // These listeners read the fields when tapped, not when the dialog is built.
        viewInstalledEquipment.setOnClickListener(v -> startController(AssetOptionsController.class, equipmentToInstall.getId(), 0));
        Button addMaterials = new Button(this, Labels.get("Button.addMaterials"));
        addMaterials.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
        addMaterials.setPadding(padding, padding, padding, 0);
        c.append(addMaterials);
        // Opens material addition for this work document's bill-of-materials group.
        addMaterials.setOnClickListener(v -> startController(MaterialAdditionController.class, currentWorkDoc.getBillOfMaterialsGroupId()));
        ChoiceGroup assetStatuses = new ChoiceGroup(this, getLabel("assetToRemoveStatus"));
        // The choices come from MobileStatus.getInStockStatuses.
        assetStatuses.appendAll(MobileStatus.getInStockStatuses());
        c.append(assetStatuses);
        final Button close = new Button(this, Labels.get("Button.close"));
        close.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
        close.setPadding(padding, padding, padding, 0);
        c.append(close);
        close.setOnClickListener(v -> {
            // The status is applied to the removed equipment (none on the install-only path) if one
            // was picked. Closing always returns to the work document options and finishes this screen.
            if (equipmentToRemove != null && assetStatuses.getSelectedItem() != null) {
                equipmentToRemove.setAssetStatusId(((MobileStatus) assetStatuses.getSelectedItem()).getId());
                equipmentToRemove.update();
            }
            // Goes to WorkDocOptionsController with no extras, then finishes this screen so that
            // Back does not return to the finished swap.
            Intent intent = new Intent(AssetSwapController.this, WorkDocOptionsController.class);
            startActivity(intent);
            dialog.dismiss();
            AssetSwapController.this.finish();
        });
        dialog.show();
    }

    /**
     * Required by BarcodeEntryScreen; this screen does nothing when a scan is left.
     */
    @Override
    public void exitFromScan() {
        
    }

    /**
     * First stage of the chain: resolves the install code to one asset. Its results are kept in
     * fields so that doInBackground can hand them to onPostExecute.
     */
    class SearchForAssetsToSwap extends AsyncTask<Void, Void, Void> {
        AssetSwapController context;
        String assetCodeToInstall;
        List<MobileAsset> equipmentList = null;
        /**
         * Cleared only when the server lookup throws, which turns an empty result into a
         * comms-failure alert instead of a not-found alert.
         */
        boolean commsOK = true;

        public SearchForAssetsToSwap(AssetSwapController context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The field text is read on the UI thread before the work starts, since doInBackground
            // runs off it.
            this.assetCodeToInstall = AssetSwapController.this.assetCodeToInstall.getString();
            context.loading();
        }

        @Override
        protected Void doInBackground(Void... args) {
            MobileService ms = applicationManager.getMobileService();
            ApplicationManager.debug("1");
            // search local assets table
            equipmentList = MobileAsset.searchStoreAssets(assetCodeToInstall);
            // Local store assets and assets already issued on this work document are merged into
            // one list, so one code can give several candidates.
            equipmentList.addAll(currentWorkDoc.getBillOfMaterialsGroup().searchIssuedAssets(assetCodeToInstall));
            // search server store asset
            if (equipmentList.isEmpty()) {
                try {
                    ms.searchStoreAssetByCode(assetCodeToInstall);
                    equipmentList = MobileAsset.searchStoreAssets(assetCodeToInstall);
                    ApplicationManager.debug("1a");
                }
                catch (Exception e) {
                    commsOK = false;
                    Log.e(TAG, "doInBackground: searchForAssetsToSwap", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            context.ready();

            context.debug("equipmentList=" + equipmentList);
            ApplicationManager.debug("2");
            // Exactly one asset continues to the remove search, using the remove field's current
            // text.
            if (equipmentList.size() == 1) {
                equipmentToInstall = equipmentList.get(0);
                ApplicationManager.debug("equipmentToInstall=" + equipmentToInstall.getCode());
                // success!
                searchEquipmentToRemove(assetCodeToRemove.getString());
            } else if (equipmentList.size() > 1) {
                // With several hits the user picks one in a dialog, and picking writes its code
                // into the install field. Close only dismisses, so Submit must be pressed again to
                // search with the chosen code.
                ApplicationManager.debug("multipleAssetsFound:");
                final ChoiceGroup equipmentChoice = new ChoiceGroup(context, "Select An Asset");
                equipmentChoice.appendAll(equipmentList);
                equipmentChoice.setItemStateListener((item, index) -> context.assetCodeToInstall.setString(((MobileAsset) item).getCode()));
                AlertDialog.Builder equipmentDialog = new AlertDialog.Builder(AssetSwapController.this);
                equipmentDialog.setTitle("Forcelink Mobile");
                equipmentDialog.setMessage(context.getLabel("multipleAssetsFound"));
                equipmentDialog.setCancelable(false);
                equipmentDialog.setPositiveButton("Close", (dialog, which) -> dialog.dismiss());
                Container c = new Container(context);
                int padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);
                c.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
                c.setPadding(padding, 0, padding, 0);
                equipmentDialog.setView(c);
                // Appends the choice group only when the container has no children yet.
                if (c.getChildCount() < 1) {
                    c.append(equipmentChoice);
                }
                context.alert = equipmentDialog.create();
                try {
                    context.alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
                } catch (NullPointerException e) {
                    Log.e(TAG, "showAlert: ", e);
                }
                context.alert.show();
            } else {
                // With zero hits, the alert separates a failed server call from a code that was
                // not found.
                if (commsOK)
                    context.showAlert(context.getLabel("assetToInstallNotFound"));
                else
                    context.showAlert(context.getLabel("commsFailure"));
            }
        }
    }


    /**
     * Second stage: matches the remove code against equipment linked to the work document that has
     * the install asset's type. It then confirms one match, lets the user choose among several, or
     * falls back to the install-only swap.
     */
    class SearchEquipmentToRemove extends AsyncTask<String, Void, List<MobileAsset>> {
        private static final String TAG = "SearchEquipmentToRemove";
        private MobileAsset equipmentToInstall;
        private MobileWorkDoc currentWorkDoc;
        private AssetSwapController context;
        /**
         * Keeps the searched code for the not-found message and for the install-only note.
         */
        private String equipmentToRemoveCd;

        public SearchEquipmentToRemove(MobileAsset equipmentToInstall, MobileWorkDoc currentWorkDoc, AssetSwapController context) {
            this.equipmentToInstall = equipmentToInstall;
            this.currentWorkDoc = currentWorkDoc;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            context.loading();
        }

        @Override
        protected List<MobileAsset> doInBackground(String... assetCodes) {
            String assetToRemoveCode = assetCodes[0];
            equipmentToRemoveCd = assetToRemoveCode;
            Log.d(TAG, "doInBackground: doAssetSwapAndCreateAssetToRemove");
            Log.d(TAG, "doInBackground: equipmentToInstall=" + equipmentToInstall);
            Log.d(TAG, "doInBackground: assetToRemoveCode=" + assetToRemoveCode);
            List<MobileAsset> equipmentToRemoveList = new ArrayList();

            // search local assets on current workdoc
            List<MobileAsset> targetEquipment = MobileWorkDoc.getAllLinkedEquipment(currentWorkDoc, equipmentToInstall.getAssetType());
            context.debug("targetEquipment.size()=" + targetEquipment.size());
            for (MobileAsset aTargetEquipment : targetEquipment) {
                context.debug("equipment=" + aTargetEquipment.getCode());
                // An exact match on the upper-cased, trimmed code or serial wins: earlier partial
                // matches are cleared and the loop stops. For example, searching "AB12" against
                // AB123 and then AB12 leaves only AB12.
                if (aTargetEquipment.getCode().toUpperCase().trim().equals(assetToRemoveCode) ||
                        (aTargetEquipment.getSerialNo() != null && aTargetEquipment.getSerialNo().toUpperCase().trim().equals(assetToRemoveCode))) {
                    context.debug("exact match=" + aTargetEquipment.getCode() + "," + aTargetEquipment.getSerialNo());
                    // exact match
                    equipmentToRemoveList.clear();
                    equipmentToRemoveList.add(aTargetEquipment);
                    break;
                } else if (aTargetEquipment.getCode().toUpperCase().indexOf(assetToRemoveCode) > -1 ||
                        (aTargetEquipment.getSerialNo() != null && aTargetEquipment.getSerialNo().toUpperCase().indexOf(assetToRemoveCode) > -1)) {
                    // A partial match tests contains on the upper-cased but untrimmed code or
                    // serial, and every partial match is kept. For example, "AB1" collects both
                    // AB12 and AB123.
                    context.debug("partial match=" + aTargetEquipment.getCode() + "," + aTargetEquipment.getSerialNo());
                    equipmentToRemoveList.add(aTargetEquipment);
                }
            }// for


            return equipmentToRemoveList;
        }

        @Override
        protected void onPostExecute(List<MobileAsset> equipmentToRemove) {
            context.ready();
            ApplicationManager.debug("equipmentToRemove.size()=" + equipmentToRemove.size());
            // A single match goes straight to confirmation.
            if (equipmentToRemove.size() == 1) {
                validateAssetSwap(equipmentToRemove.get(0));
            } else if (equipmentToRemove.size() > 1) {
                final ChoiceGroup equipmentChoice = new ChoiceGroup(context, "Select An Asset");
                equipmentChoice.appendAll(equipmentToRemove);
                // Picking an item copies its code into the remove field; Submit confirms the item
                // at the selected index of the same list.
                equipmentChoice.setItemStateListener((item, index) -> assetCodeToRemove.setString(((MobileAsset) item).getCode()));
                AlertDialog.Builder equipmentDialog = new AlertDialog.Builder(AssetSwapController.this);
                equipmentDialog.setTitle("Forcelink Mobile");
                equipmentDialog.setMessage(context.getLabel("multipleEquipmentToRemoveFound"));
                equipmentDialog.setCancelable(false);
                equipmentDialog.setPositiveButton("Submit", (dialog, which) -> validateAssetSwap(equipmentToRemove.get(equipmentChoice.getSelectedIndex())));
                equipmentDialog.setNegativeButton("Close", (dialog, which) -> dialog.dismiss());
                Container c = new Container(context);
                int padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);
                c.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
                c.setPadding(padding, 0, padding, 0);
                equipmentDialog.setView(c);
                if (c.getChildCount() < 1) {
                    c.append(equipmentChoice);
                }
                context.alert = equipmentDialog.create();
                try {
                    context.alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
                } catch (NullPointerException e) {
                    Log.e(TAG, "showAlert: ", e);
                }
                context.alert.show();
            } else {
                // With no match, the alert shows the install asset's type and the searched code.
                // Its first handler opens a second dialog for free-text details of the removed
                // asset.
                context.showAlert(
                        context.getLabel("assetToRemoveNotFound", new String[]{equipmentToInstall.getAssetType().getDescription(), equipmentToRemoveCd}),
                        context.getLabel("assetToRemoveNotFoundTitle"),
                        (dialog, which) -> {
                            AlertDialog.Builder equipmentDialog = new AlertDialog.Builder(context);
                            equipmentDialog.setTitle("Removed Equipment Details");
                            equipmentDialog.setCancelable(false);
                            Container c = new Container(context);
                            equipmentDialog.setView(c);
                            final AlertDialog alert = equipmentDialog.create();
                            try {
                                alert.getWindow().getAttributes().windowAnimations = R.style.ForcelinkTheme_DialogAnimations_EnterLeftToRight;
                            } catch (NullPointerException e) {
                                Log.e(TAG, "showAlert: ", e);
                            }
                            final TextField details = new TextField(context, context.getLabel("assetDetails"), "", 250, 0);
                            int padding = (int) context.getResources().getDimension(R.dimen.alertDialogPadding);
                            details.setPadding(padding, padding, padding, 0);
                            details.setMinimumWidth((int) getResources().getDimension(R.dimen.alertDialogContentViewWidth));
                            c.append(details);
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, Labels.get("SUBMIT"), (dialog1, which1) -> {
                                // Submit installs without a removed asset, passing the searched
                                // code and the typed details for the work document note.
                                context.doAssetSwapWithoutEquipmentToRemove(equipmentToInstall, equipmentToRemoveCd, details.getString());
                                alert.dismiss();
                            });
                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, Labels.get("CANCEL"), (dialog12, which12) -> {
                                alert.dismiss();
                            });
                            alert.show();
                        },
                        (dialog, which) -> {
                            // The second handler only dismisses, and no asset is changed.
                            if (dialog != null)
                                dialog.dismiss();
                        });
            }
        }

        /**
         * Asks for confirmation before any asset is changed; only Yes calls doAssetSwap, with the
         * install asset this task was built with.
         */
        private void validateAssetSwap(MobileAsset equipmentToRemove) {
            String equipmentToRemoveCode = equipmentToRemove.getCode();
            String equipmentToInstallCode = equipmentToInstall.getCode();
            showAlert("You are about to swap " + equipmentToRemoveCode + " with "
                            + equipmentToInstallCode + ". Would you like to perform the swap?",
                    "Confirm Asset Swap",
                    "Yes", (dialog, which) -> {
                        dialog.dismiss();
                        context.doAssetSwap(equipmentToInstall, equipmentToRemove);
                    },
                    "No", (dialog, which) -> dialog.dismiss());
        }
    }// SearchEquipmentToRemove
}
