/*
 * The save is split across AsyncTask's threads: onPreExecute copies the widget values into plain
 * fields on the UI thread, doInBackground checks those copies and writes them to the
 * MobileWorkDoc, and onPostExecute reports the outcome or navigates on the UI thread. The fields
 * filled in onPreExecute are the state passed between the steps, so they must be set before
 * doInBackground reads them. A failed check leaves its message in problem for onPostExecute to
 * show.
 */
package net.telvelin.forcelink.mobile.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import net.telvelin.forcelink.mobile.controller.WorkDocFormController;
import net.telvelin.forcelink.mobile.controller.WorkDocOptionsController;
import net.telvelin.forcelink.mobile.model.MobileAsset;
import net.telvelin.forcelink.mobile.model.MobileCreateWorkDocInfo;
import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileOrgStructure;
import net.telvelin.forcelink.mobile.model.MobileReferenceList;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileStatus;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.CalendarField;
import net.telvelin.forcelink.mobile.util.CheckBox;
import net.telvelin.forcelink.mobile.util.ChoiceGroup;
import net.telvelin.forcelink.mobile.util.GPSField;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * Saves the work doc form: reads the fields (any of which the form may not have built), checks
 * them, then creates the new doc (work type, its create status, code, customer or asset, contact,
 * planned start, location, custom values, org unit, allocation) or updates the edited one. It is
 * queued for upload. A new doc's options screen opens; an edited doc goes back to its caller.
 */
public class CreateWorkOrderTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "CreateWorkOrderTask";

    /**
     * Held weakly so the task does not keep a closed form alive; each callback checks it for null.
     */
    private final WeakReference<WorkDocFormController> controller;
    private final MobileWorkDoc workDoc;
    private final MobileAsset asset;
    private final boolean isNew;
    private final int docType;
    private final List<MobileCreateWorkDocInfo> types;
    private final GPSField gpsField;
    private final StringItem codeField;
    private final CheckBox assignToSelf;
    private final TextField descriptionField;
    private final TextField[] custom;
    private final CalendarField plannedStartDate;
    private final ChoiceGroup<MobileCustomer> customerItem;
    private final ChoiceGroup<MobileReferenceList> typeGroup;
    private final ChoiceGroup<MobileReferenceList>[] customLookup;
    private final TextField contactName;
    private final TextField contactNumber;
    private final ChoiceGroup<MobileOrgStructure> orgUnitItem;
    /**
     * Not final: it starts as the passed customer and onPreExecute replaces it with the customer
     * picked in customerItem, if any.
     */
    private MobileCustomer customer;

    // the form's values, read on the UI thread
    private String description, code, contactNameValue, contactNumberValue, problem;
    private MobileCreateWorkDocInfo typeInfo;
    private long plannedStart, orgUnitId;
    private double latitude, longitude;
    private boolean hasLocation, allocateToMe;
    private String[] customValues;
    private long[] lookupIds;

    public CreateWorkOrderTask(WorkDocFormController controller, MobileWorkDoc workDoc, MobileCustomer customer, MobileAsset asset,
                               boolean isNew, int docType, List<MobileCustomer> customers, List<MobileCreateWorkDocInfo> types,
                               GPSField gpsField, StringItem codeField, CheckBox assignToSelf, TextField descriptionField,
                               TextField[] custom, CalendarField plannedStartDate, ChoiceGroup<MobileCustomer> customerItem,
                               ChoiceGroup<MobileReferenceList> typeGroup, ChoiceGroup<MobileReferenceList>[] customLookup,
                               TextField contactName, TextField contactNumber, ChoiceGroup<MobileOrgStructure> orgUnitItem) {
        this.controller = new WeakReference<>(controller);
        this.workDoc = workDoc;
        this.customer = customer;
        this.asset = asset;
        this.isNew = isNew;
        this.docType = docType;
        this.types = types;
        this.gpsField = gpsField;
        this.codeField = codeField;
        this.assignToSelf = assignToSelf;
        this.descriptionField = descriptionField;
        this.custom = custom;
        this.plannedStartDate = plannedStartDate;
        this.customerItem = customerItem;
        this.typeGroup = typeGroup;
        this.customLookup = customLookup;
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.orgUnitItem = orgUnitItem;
    }

    @Override
    protected void onPreExecute() {
        WorkDocFormController c = controller.get();
        if (c != null) c.loading();
        // With no description field, the doc's stored description is carried over, and the blank
        // check in doInBackground does not apply.
        description = descriptionField != null ? descriptionField.getString() : workDoc.getDescription();
        // typeInfo stays null when nothing is selected, which fails the work-type check for a new
        // doc.
        if (typeGroup != null && types != null && typeGroup.getSelectedIndex() >= 0) typeInfo = types.get(typeGroup.getSelectedIndex());
        if (customerItem != null && customerItem.getSelectedItem() != null) customer = customerItem.getSelectedItem();
        contactNameValue = contactName != null ? contactName.getString() : null;
        contactNumberValue = contactNumber != null ? contactNumber.getString() : null;
        // 0 means no planned start; doInBackground sets the date only when the value is above 0.
        plannedStart = plannedStartDate != null && plannedStartDate.getDate() != null ? plannedStartDate.getDate().getTime() : 0;
        code = codeField != null ? codeField.getText() : null;
        // Location counts as present whenever the GPS field exists, whatever coordinates it holds.
        hasLocation = gpsField != null;
        if (hasLocation) {
            latitude = gpsField.getLatitude();
            longitude = gpsField.getLongitude();
        }
        customValues = new String[custom == null ? 0 : custom.length];
        for (int i = 1; i < customValues.length; i++) {
            if (custom[i] != null) customValues[i] = custom[i].getString();
        }
        // -1 marks a lookup with no selection; three lookups with only the second chosen give {-1,
        // id, -1}.
        lookupIds = new long[customLookup == null ? 0 : customLookup.length];
        for (int i = 0; i < lookupIds.length; i++) {
            MobileReferenceList ref = customLookup[i] != null ? customLookup[i].getSelectedItem() : null;
            lookupIds[i] = ref != null ? ref.getId() : -1;
        }
        MobileOrgStructure orgUnit = orgUnitItem != null ? orgUnitItem.getSelectedItem() : null;
        // 0 stands for no org unit and is never written to the doc.
        orgUnitId = orgUnit != null ? orgUnit.getId() : 0;
        // False when the form has no assign-to-self box.
        allocateToMe = assignToSelf != null && assignToSelf.isChecked();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A hidden description field is not required, so an empty value passes.
        if (descriptionField != null && !descriptionField.isHidden() && MobileStringUtils.isBlank(description)) {
            problem = "Please enter a description.";
            return false;
        }
        // An edited doc keeps its existing type, so only a new doc needs one.
        if (isNew && typeInfo == null) {
            problem = "Please choose a work type.";
            return false;
        }
        // Both checks run before any setter, so a failed check leaves workDoc unchanged.
        workDoc.setDescription(description);
        if (contactNameValue != null) workDoc.setContactName(contactNameValue);
        if (contactNumberValue != null) workDoc.setContactNumber(contactNumberValue);
        if (plannedStart > 0) workDoc.setPlannedStartDate(plannedStart);
        if (hasLocation) {
            workDoc.setLatitude(latitude);
            workDoc.setLongitude(longitude);
        }
        for (int i = 1; i < customValues.length && i <= workDoc.getCustom().length; i++) {
            // the form shows custom fields empty: a value left empty keeps the stored one
            if (!MobileStringUtils.isBlank(customValues[i])) workDoc.setCustom(i, customValues[i]);
        }
        // The doc's lookup slots are 1-based: the form's lookup i goes to slot i + 1, and -1
        // entries keep the stored value.
        for (int i = 0; i < lookupIds.length && workDoc.getCustomLookups() != null && i < workDoc.getCustomLookups().length; i++) {
            if (lookupIds[i] >= 0) workDoc.setCustomLookup(i + 1, lookupIds[i]);
        }
        if (isNew) {
            // Worked out before insert and before the sequence moves on: the code counts as
            // generated only if it still equals prefix plus current sequence, so prefix P with
            // sequence 41 matches only P41. A typed-in code that differs does not advance the
            // sequence.
            boolean autoCode = !MobileStringUtils.isBlank(code) && code.equals(nextCode());
            workDoc.setDocType(docType);
            if (!MobileStringUtils.isBlank(code)) workDoc.setCode(code);
            workDoc.setTypeId(typeInfo.getOrderTypeId());
            // When the create status is not in the local status table, only its id is stored.
            MobileStatus createStatus = MobileStatus.get(typeInfo.getWorkDocCreateStatusId());
            if (createStatus != null) workDoc.setStatus(createStatus);
            else workDoc.setStatusId(typeInfo.getWorkDocCreateStatusId());
            if (customer != null) {
                workDoc.setCustomerId(customer.getId());
                workDoc.setCustomerCode(customer.getCode());
            }
            // A doc created from an asset is linked to that one asset.
            if (asset != null) workDoc.setAssetIds(new long[]{asset.getId()});
            if (orgUnitId > 0) workDoc.setOrgUnitId(orgUnitId);
            workDoc.setAllocatedToMe(allocateToMe);
            workDoc.setCreatedDate(System.currentTimeMillis());
            workDoc.insert();
            if (autoCode) {
                // docType 0 uses the work order sequence and any other value the work request
                // sequence, matching nextCode.
                String seq = docType == 0 ? "WORKORDER_SEQ" : "WORK_REQUEST_SEQ";
                // Bumped only after insert, so 41 becomes 42 and the next form offers the
                // following code.
                MobileSetting.saveSetting(seq, "" + (MobileSetting.getIntValue(seq) + 1));
            }
        } else {
            // An edit skips the type, status, code, customer, asset, org unit and allocation
            // steps; only the field values set above change.
            workDoc.update();
        }
        Log.d(TAG, (isNew ? "created " : "updated ") + workDoc.getCode() + " id=" + workDoc.getId());
        return true;
    }

    // The code the form offers when it numbers new docs itself (WorkDocFormController.getNextCode).
    private String nextCode() {
        // Prefix and current sequence setting joined as text; doInBackground compares the entered
        // code against this.
        return docType == 0 ? MobileSetting.getSettingValue("WORKORDER_PREFIX") + MobileSetting.getSettingValue("WORKORDER_SEQ")
                : MobileSetting.getSettingValue("WORK_REQUEST_PREFIX") + MobileSetting.getSettingValue("WORK_REQUEST_SEQ");
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        WorkDocFormController c = controller.get();
        // Nothing is shown if the screen has gone away while the save ran.
        if (c == null || c.isFinishing()) return;
        c.ready();
        if (!saved) {
            // problem holds the message from the check that failed in doInBackground.
            c.showAlert(problem, MobileWorkDoc.getCurrentLongTitle(docType));
            return;
        }
        // The saved doc becomes the current one on the shared ApplicationManager, for new and
        // edited docs alike.
        c.getApplicationManager().currentDocType = docType;
        c.getApplicationManager().currentWorkDocId = workDoc.getId();
        if (isNew) {
            Intent intent = new Intent(c, WorkDocOptionsController.class);
            intent.putExtra("docTypeId", docType);
            intent.putExtra("workDocId", workDoc.getId());
            c.startActivity(intent);
        }
        // The form finishes in both cases; for a new doc the options screen has already been
        // started, and the caller still gets RESULT_OK with the doc id.
        c.setResult(android.app.Activity.RESULT_OK, new Intent().putExtra("workDocId", workDoc.getId()));
        c.finish();
    }
}
