/*
 * Shows one name field, prefilled with the name the parent group suggests from the standard
 * group's description, and on submit clones the standard group under the parent with the trimmed
 * name. Success returns RESULT_OK and closes the screen; a duplicate name keeps the form open with
 * an alert that quotes the name.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;

import net.telvelin.forcelink.mobile.model.MobileInspectionListGroup;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.TextField;

/**
 * Adds a copy of a standard inspection group (inspectionGroupIdToClone), with its child groups,
 * under the current group (inspectionGroupId), named as the user confirms.
 */
public class AddInspectionGroupController extends AbstractFormController {

    private static final String TAG = "AddInspectionGroupContr";

    MobileInspectionListGroup standardGroup;
    MobileInspectionListGroup parentGroup;
    TextField name;

    @Override
    public void initialize(Bundle savedInstanceState) {
        // Both groups are looked up from intent ids that default to 0 and are used below without a
        // null check, so callers must pass ids of existing groups.
        standardGroup = MobileInspectionListGroup.get(getIntent().getLongExtra("inspectionGroupIdToClone", 0));
        parentGroup = MobileInspectionListGroup.get(getIntent().getLongExtra("inspectionGroupId", 0));
        debug("standardGroup=" + standardGroup + ",parentGroup=" + parentGroup);
        blueBlockTitle.setText(getLabel("title"));
        blueBlockSubtitle.setText(parentGroup.getDescription());
        name = new TextField(this, getLabel("name"), parentGroup.getSuggestedName(standardGroup.getDescription()), 255, 0);
        append(name);
        addSubmitButton(false);
    }

    @Override
    public void onSubmit() {
        // A null field value is read as "", so it fails the blank check below.
        String newName = name.getString() == null ? "" : name.getString().trim();
        if (MobileStringUtils.isBlank(newName)) {
            showAlert(getLabel("nameRequired"));
            return;
        }
        try {
            MobileInspectionListGroup newGroup = parentGroup.addStandardGroup(standardGroup, newName, false, true);
            debug("added group " + newGroup.getId() + " " + newName);
            setResult(RESULT_OK);
            finish();
        } catch (MobileInspectionListGroup.GroupNameNotUniqueException e) {
            // The form stays open so the user can choose a different name.
            showAlert(getLabel("nameNotUnique", new String[]{newName}));
        }
    }
}
