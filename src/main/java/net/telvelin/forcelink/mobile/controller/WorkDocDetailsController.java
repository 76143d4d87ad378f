/*
 * Shows read-only details of one work doc, looked up by the current doc type and an id. It fills
 * the header, then adds fixed labelled rows through row(), then the custom strings, then the
 * server's detail lines. row() skips any field whose label or value is blank, so each row only
 * shows where it has both. When no doc is found, the subtitle shows the no-results label and no
 * rows are added.
 */
package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;
import android.text.InputType;

import net.telvelin.forcelink.mobile.model.MobileCustomer;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.DateUtils;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;

/**
 * Read-only details of a work doc (extra id, doc type applicationManager.currentDocType). A row is
 * shown when both its label and its value are set; the server's detail lines ("label: value")
 * follow.
 */
public class WorkDocDetailsController extends AbstractDetailsController {

    private static final String TAG = "WorkDocDetailsController";

    @Override
    public void initialize(Bundle bundle) {
        // Without an "id" extra, applicationManager.currentWorkDocId is used.
        MobileWorkDoc doc = MobileWorkDoc.get(applicationManager.currentDocType, getIntent().getLongExtra("id", applicationManager.currentWorkDocId));
        blueBlockTitle.setText(getLabel("title", MobileWorkDoc.getCurrentLongTitle()));
        if (doc == null) {
            blueBlockSubtitle.setText(Labels.get("NO_RESULTS_FOUND"));
            return;
        }
        blueBlockSubtitle.setText(doc.getCode());
        row("description", doc.getDescription(), 0);
        row("type", doc.getType() == null ? null : doc.getType().getDescription(), 0);
        row("status", doc.getStatus() == null ? null : doc.getStatus().getDescription(), 0);
        MobileCustomer customer = doc.getCustomer();
        row("customer", customer == null ? null : customer.getDescription(), 0);
        row("contactName", doc.getContactName(), 0);
        // Only the contact number gets the phone input type; every other row passes 0.
        row("contactNumber", doc.getContactNumber(), InputType.TYPE_CLASS_PHONE);
        row("address", doc.getAddress() == null ? null : doc.getAddress().getDescription(), 0);
        row("plannedStart", date(doc.getPlannedStartDate()), 0);
        row("plannedFinish", date(doc.getPlannedFinishDate()), 0);
        row("eta", date(doc.getEtaLong()), 0);
        row("etc", date(doc.getEtcLong()), 0);
        row("resolution", doc.getResolution() == null ? null : doc.getResolution().getDescription(), 0);
        row("feedbackFromField", doc.getFeedbackFromField(), 0);
        row("completionComment", doc.getCompletionComment(), 0);
        // Custom fields are numbered from 1 to CUSTOM_FIELD_COUNT, and each key ends in its
        // number.
        for (int i = 1; i <= MobileWorkDoc.CUSTOM_FIELD_COUNT; i++) {
            row("customStrings" + i, doc.getCustom(i), 0);
        }
        if (doc.getDetailsText() != null) {
            for (String line : doc.getDetailsText()) {
                if (MobileStringUtils.isBlank(line)) continue;
                int colon = line.indexOf(':');
                // Splits at the first colon: "Meter: 12:30" gives the label "Meter" and the value
                // "12:30". A line with no colon, or one that starts with a colon, is shown whole
                // under an empty label.
                if (colon > 0) addDetail(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                else addDetail("", line);
            }
        }
    }

    private void row(String key, String value, int inputType) {
        // A blank label for a key hides that row for every doc.
        if (isLabelBlank(key) || MobileStringUtils.isBlank(value)) return;
        addDetail(getLabel(key), value, inputType);
    }

    private static String date(long millis) {
        // A time of 0 or less counts as unset. It gives null, so row() skips it.
        return millis > 0 ? DateUtils.formatDateTime(millis) : null;
    }
}
